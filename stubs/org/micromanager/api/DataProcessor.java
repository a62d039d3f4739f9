/*
 * Stand-in for Micro-Manager's org.micromanager.api.DataProcessor (not Micro-Manager's code): an
 * image processor the acquisition engine runs on its own thread. process() is called over and
 * over; it takes the next image with poll() and hands its result on with produce().
 */
package org.micromanager.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class DataProcessor<E> extends Thread
{
	private final BlockingQueue<E> mInput = new LinkedBlockingQueue<E>();
	private volatile BlockingQueue<E> mOutput;

	protected abstract void process();

	@Override
	public void run()
	{
		while (true)
			process();
	}

	/** Waits for the next image. */
	protected E poll()
	{
		while (true)
		{
			try
			{
				return mInput.take();
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	protected void produce(E item)
	{
		mOutput.add(item);
	}

	public BlockingQueue<E> getInput()
	{
		return mInput;
	}

	public void setOutput(BlockingQueue<E> output)
	{
		mOutput = output;
	}
}
