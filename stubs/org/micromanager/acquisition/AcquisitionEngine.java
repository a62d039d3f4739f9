/*
 * Stand-in for Micro-Manager's acquisition engine (not Micro-Manager's code). Frames enter a chain
 * of image processors, each on its own thread; the chain's output is discarded for snaps and live
 * frames and stored in the acquisition's ImageCache during a multi-dimensional acquisition.
 */
package org.micromanager.acquisition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import mmcorej.CMMCore;
import mmcorej.TaggedImage;

import org.micromanager.api.DataProcessor;
import org.micromanager.api.ImageCache;
import org.micromanager.utils.ReportingUtils;

public class AcquisitionEngine
{
	private final CMMCore mCore;
	private final List<DataProcessor<TaggedImage>> mProcessors = new ArrayList<DataProcessor<TaggedImage>>();
	private final BlockingQueue<TaggedImage> mSink = new LinkedBlockingQueue<TaggedImage>();
	private final Semaphore mPoisonOut = new Semaphore(0);
	private final List<String> mNames = new ArrayList<String>();
	private volatile ImageCache mCache;
	private volatile boolean mRunning;
	private volatile int mFrameCount;

	public AcquisitionEngine(CMMCore core)
	{
		mCore = core;
		Thread sink = new Thread("Acquisition output")
		{
			@Override
			public void run()
			{
				while (true)
					store();
			}
		};
		sink.setDaemon(true);
		sink.start();
	}

	private void store()
	{
		try
		{
			TaggedImage image = mSink.take();
			if (TaggedImageQueue.isPoison(image))
				mPoisonOut.release();
			else if (mRunning)
				mCache.putImage(image);
		}
		catch (Exception ex)
		{
			ReportingUtils.logError(ex);
		}
	}

	/** A processor added twice is kept once; its thread is started the first time only. */
	public synchronized void addImageProcessor(DataProcessor<TaggedImage> processor)
	{
		if (!mProcessors.contains(processor))
			mProcessors.add(processor);
		rewire();
		if (!processor.isAlive())
		{
			processor.setDaemon(true);
			processor.start();
		}
	}

	public synchronized void removeImageProcessor(DataProcessor<TaggedImage> processor)
	{
		mProcessors.remove(processor);
		rewire();
	}

	private void rewire()
	{
		for (int i = 0; i < mProcessors.size(); i++)
			mProcessors.get(i).setOutput(i + 1 < mProcessors.size() ? mProcessors.get(i + 1).getInput() : mSink);
	}

	/** Hands an image to the first processor, or straight to the output when there is none. */
	public synchronized void feed(TaggedImage image)
	{
		(mProcessors.isEmpty() ? mSink : mProcessors.get(0).getInput()).add(image);
	}

	/** Snaps the camera and hands the tagged frame on, without waiting for the processors. */
	public void snapAndFeed(int frame, int position, int channel, int slice, int[] counts) throws Exception
	{
		TaggedImage image;
		synchronized (mCore)
		{
			mCore.snapImage();
			image = mCore.getTaggedImage();
		}
		image.tags.put("FrameIndex", frame);
		image.tags.put("PositionIndex", position);
		image.tags.put("ChannelIndex", channel);
		image.tags.put("SliceIndex", slice);
		image.tags.put("Frames", counts[0]);
		image.tags.put("Channels", counts[2]);
		image.tags.put("Slices", counts[3]);
		feed(image);
	}

	/**
	 * Runs a multi-dimensional acquisition and returns its name once the cache's listeners have
	 * been told it finished. For each time point, XY position, Z slice and channel (in that
	 * nesting) the stage, focus and channel are moved and a frame is snapped into the processors.
	 * The XY positions lie 100 um apart in x, the slices 1 um apart.
	 */
	public String runAcquisition(int frames, int positions, int channels, int slices) throws Exception
	{
		String name;
		synchronized (this)
		{
			if (mRunning)
				throw new Exception("An acquisition is already running");
			name = "Acquisition_" + (mNames.size() + 1);
			mNames.add(name);
			mCache = new ImageCache();
			mFrameCount = 0;
			mRunning = true;
		}
		int[] counts = {frames, positions, channels, slices};
		try
		{
			for (int t = 0; t < frames; t++)
				for (int p = 0; p < positions; p++)
					for (int z = 0; z < slices; z++)
						for (int c = 0; c < channels; c++)
						{
							mCore.setXYPosition(100.0 * p, 0.0);
							mCore.setPosition(1.0 * z);
							mCore.setChannel(c);
							mFrameCount++;
							snapAndFeed(t, p, c, z, counts);
						}
		}
		finally
		{
			feed(TaggedImageQueue.POISON);
			mPoisonOut.acquireUninterruptibly();
			mRunning = false;
			mFrameCount = 0;
			mCache.finished(name);
		}
		return name;
	}

	public boolean isAcquisitionRunning()
	{
		return mRunning;
	}

	public int getCurrentFrameCount()
	{
		return mFrameCount;
	}

	public ImageCache getImageCache()
	{
		return mCache;
	}

	public synchronized String[] getAcquisitionNames()
	{
		return mNames.toArray(new String[mNames.size()]);
	}
}
