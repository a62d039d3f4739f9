/*
 * Stand-in for Micro-Manager's org.micromanager.api.ImageCache (not Micro-Manager's code): holds
 * the processed images of one multi-dimensional acquisition, keyed by channel, slice, frame and
 * position, until it is closed.
 */
package org.micromanager.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mmcorej.TaggedImage;

import org.json.JSONObject;
import org.micromanager.utils.MDUtils;

public class ImageCache
{
	private final Map<String, TaggedImage> mImages = new ConcurrentHashMap<String, TaggedImage>();
	private final List<ImageCacheListener> mListeners = new CopyOnWriteArrayList<ImageCacheListener>();
	private volatile JSONObject mLastTags;
	private volatile boolean mOpen = true;

	private static String key(int channel, int slice, int frame, int position)
	{
		return channel + "_" + slice + "_" + frame + "_" + position;
	}

	public void addImageCacheListener(ImageCacheListener listener)
	{
		mListeners.add(listener);
	}

	public void putImage(TaggedImage image) throws Exception
	{
		mImages.put(key(MDUtils.getChannelIndex(image.tags), MDUtils.getSliceIndex(image.tags),
				MDUtils.getFrameIndex(image.tags), MDUtils.getPositionIndex(image.tags)), image);
		mLastTags = image.tags;
		for (ImageCacheListener listener : mListeners)
			listener.imageReceived(image);
	}

	/** Tells the listeners that the acquisition has stored its last image. */
	public void finished(String name)
	{
		for (ImageCacheListener listener : mListeners)
			listener.imagingFinished(name);
	}

	public TaggedImage getImage(int channel, int slice, int frame, int position)
	{
		return mImages.get(key(channel, slice, frame, position));
	}

	public JSONObject getLastImageTags()
	{
		return mLastTags;
	}

	public boolean getIsOpen()
	{
		return mOpen;
	}

	public void close()
	{
		mOpen = false;
	}
}
