/*
 * Stand-in for Micro-Manager's org.micromanager.utils.ImageUtils (not Micro-Manager's code): hands
 * the pixels to ImageJ.
 */
package org.micromanager.utils;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class ImageUtils
{
	/** Type 1 (16-bit grey) gives a ShortProcessor, any other type a ByteProcessor. */
	public static ImageProcessor makeProcessor(int type, int width, int height, Object pixels)
	{
		if (type == 1)
			return new ShortProcessor(width, height, (short[]) pixels, null);
		return new ByteProcessor(width, height, (byte[]) pixels);
	}
}
