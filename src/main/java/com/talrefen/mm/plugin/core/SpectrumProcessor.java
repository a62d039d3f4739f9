package com.talrefen.mm.plugin.core;

import com.talrefen.mm.plugin.util.AndorCommon;

import mmcorej.TaggedImage;

import org.micromanager.acquisition.TaggedImageQueue;
import org.micromanager.api.DataProcessor;
import org.micromanager.api.ImageCache;
import org.micromanager.api.ImageCacheListener;
import org.micromanager.utils.ReportingUtils;

/** 
* The SpectrumProcessor class provides the methods to wait for Micro-Manager data, to allow the ProcessImage routine 
* to be called in the plugin core, and to display the image data in the user interface.
* This class also determines whether background correction is available based on the acquisition type.
* 
*/
public class SpectrumProcessor extends DataProcessor<TaggedImage> implements ImageCacheListener
{

	private static final long serialVersionUID = 1L;
	
	private PluginCore mPluginCore;
	private AcquisitionStruct mAcqStruct; 
	private int iWidth, iHeight;
	private int mDataType;
	private boolean mBgCorrectAvailable;
	private boolean mAcquisitionRunning = false;
	private ImageCache mImageCache;

	// Constructor
	public SpectrumProcessor(PluginCore pCore)
	{
		mPluginCore = pCore;
	}
	
	/**
	 * Wait for new data from Micro-Manager and process image
	 *
	 */
	@Override
	protected void process()
	{
		// A failure anywhere below is logged, and the polled image is still passed downstream.
		TaggedImage img = null;
		try
		{
			// Get image data from MMStudio
			img = poll();
			
			// Check for baseline
			if(mPluginCore.getAcquisitionType() == AndorCommon.BACKGROUND)
				mBgCorrectAvailable = true;
			
			mPluginCore.setBgCorrectAvailable(mBgCorrectAvailable);
			
			// Runs once per acquisition. The flag stops the cache listener being added again for
			// later frames until imagingFinished clears it.
			if(!mAcquisitionRunning && (mPluginCore.getAcquisitionEngine().isAcquisitionRunning() || mPluginCore.getAcquisitionEngine().getCurrentFrameCount() > 0))
			{
				mAcquisitionRunning = true;
				mPluginCore.resetAcquisitionCache();
				mImageCache = mPluginCore.getAcquisitionEngine().getImageCache();
				mImageCache.addImageCacheListener(this);
				
				// Update the acquisition name list for the combobox
				mPluginCore.UpdateAcquisitionNameList();
			}
			
			// Check that this is not the end-of-stream marker
			if (!TaggedImageQueue.isPoison(img))
			{
				// Display the data in the plugin display
				displayFrame(img);
				
				// Pass the image on to the next processor
				this.produce(img);
			}
			else
			{
				// The end-of-stream marker is still forwarded so downstream processors also see
				// the end of the stream.
				produce(img);
			}
		} catch (Exception ex)
		{
			ReportingUtils.logError(ex);
			// produce comes last above, so a failed image has not been handed on yet
			if (img != null)
				produce(img);
		}
	}

	/**
	 * Display the acquired data in the plugin user interface
	 * @param img Acquired image data
	 */
	private void displayFrame(TaggedImage img)
	{
		// Find out the width / height and exposure of each image	
		mPluginCore.SetupImageData(img, mAcquisitionRunning);
	    
		if(! mPluginCore.isLiveModeOn())
		{			
			try
			{
				mPluginCore.setReadMode(mPluginCore.getProperty(mPluginCore.getCameraDevice(),"ReadMode"));
				
				// Setup shutter
				mPluginCore.resetShutter();
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			// Ensure BG subtraction is not available
			mPluginCore.setAcquisitionType(AndorCommon.SIGNAL);
		}
		
		/* Fill in the display properties tab with the data acquired, now that this frame's type
		 * and read mode are known */
		
		mPluginCore.InitialiseCurrentAcquisitionStruct();
		
		mPluginCore.setDataType((mPluginCore.isBgCorrected() && (mPluginCore.getAcquisitionType() == AndorCommon.SIGNAL)) ? 1 : 0);
				
		try
		{
			mPluginCore.AddProperties(); 	
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		mPluginCore.ProcessImage();
		
		mPluginCore.setAcquisitionStruct();
		
	}

	/**
	 * Frames are handled in process(), so nothing is done per cached image.
	 */
	@Override
	public void imageReceived(TaggedImage img)
	{
	}

	@Override
	public void imagingFinished(String name)
	{
		try
		{
			// Cleared first, so the next acquisition repeats the setup in process() even if
			// setImageCache throws.
			mAcquisitionRunning = false;
			mPluginCore.setImageCache(mImageCache);
		}
		catch(Exception ex)
		{
			ReportingUtils.logError(ex);
		}
	}
}
