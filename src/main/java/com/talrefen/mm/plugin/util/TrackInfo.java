package com.talrefen.mm.plugin.util;

/**
 * Holds all the information for different acquisition types
 * t = time RT
 * xy = xy MDA
 * ch = ch MDA
 * z = z MDA
 *
 */
public class TrackInfo {

	public int t;
	public int xy;
	public int ch;
	public int z;
	
	public TrackInfo(int _t, int _xy, int _ch, int _z)
	{
		t = _t;
		xy = _xy;
		ch = _ch;
		z = _z;
	}
	
	public int GetTotalNumberFrames()
	{
		// Any zero count gives 0 frames, e.g. 10*2*3*5 = 300 frames.
		return t*xy*ch*z;
	}
}
