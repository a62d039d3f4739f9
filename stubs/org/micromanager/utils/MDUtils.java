/*
 * Stand-in for Micro-Manager's org.micromanager.utils.MDUtils (not Micro-Manager's code): reads
 * the image tags the stand-in host writes.
 */
package org.micromanager.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MDUtils
{
	public static boolean hasExposureMs(JSONObject tags)
	{
		return tags.has("Exposure-ms");
	}

	public static double getExposureMs(JSONObject tags) throws JSONException
	{
		return tags.getDouble("Exposure-ms");
	}

	public static int getWidth(JSONObject tags) throws JSONException
	{
		return tags.getInt("Width");
	}

	public static int getHeight(JSONObject tags) throws JSONException
	{
		return tags.getInt("Height");
	}

	public static String getPixelType(JSONObject tags) throws JSONException
	{
		return tags.getString("PixelType");
	}

	public static int getFrameIndex(JSONObject tags) throws JSONException
	{
		return tags.getInt("FrameIndex");
	}

	public static int getChannelIndex(JSONObject tags) throws JSONException
	{
		return tags.getInt("ChannelIndex");
	}

	public static int getSliceIndex(JSONObject tags) throws JSONException
	{
		return tags.getInt("SliceIndex");
	}

	public static int getPositionIndex(JSONObject tags) throws JSONException
	{
		return tags.getInt("PositionIndex");
	}

	public static String getChannelName(JSONObject tags) throws JSONException
	{
		return tags.getString("Channel");
	}

	public static boolean hasXPositionUm(JSONObject tags)
	{
		return tags.has("XPositionUm");
	}

	public static boolean hasYPositionUm(JSONObject tags)
	{
		return tags.has("YPositionUm");
	}

	public static boolean hasZPositionUm(JSONObject tags)
	{
		return tags.has("ZPositionUm");
	}

	public static double getXPositionUm(JSONObject tags) throws JSONException
	{
		return tags.getDouble("XPositionUm");
	}

	public static double getYPositionUm(JSONObject tags) throws JSONException
	{
		return tags.getDouble("YPositionUm");
	}

	public static double getZPositionUm(JSONObject tags) throws JSONException
	{
		return tags.getDouble("ZPositionUm");
	}

	public static int getNumFrames(JSONObject tags) throws JSONException
	{
		return tags.getInt("Frames");
	}

	public static int getNumChannels(JSONObject tags) throws JSONException
	{
		return tags.getInt("Channels");
	}

	public static int getNumSlices(JSONObject tags) throws JSONException
	{
		return tags.getInt("Slices");
	}
}
