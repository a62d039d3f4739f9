package com.talrefen.mm.plugin.util;

/**
 * The order is time, xy, channel, z, the same order as TrackInfo's constructor.
 */
public interface MDAFields {

	/*
	 * Holds indexes of each of the acquisition types within the
	 * MDA Data Package String
	 */
	public static final int TIMEPOINT = 0; //RT track type
	public static final int XYPOS = 1; 
	public static final int CHANNEL = 2; 
	public static final int ZSLICE = 3;
}
