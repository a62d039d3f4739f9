/*
 * Declares the operations a microspectroscopy plugin core offers: triggering acquisitions by type,
 * reading and writing device properties, tracking background-correction state, holding
 * AcquisitionStruct records, saving spectra as ASCII, and exposing the Micro-Manager core, GUI and
 * acquisition engine.
 */
package com.talrefen.mm.plugin.core;

import mmcorej.CMMCore;
import mmcorej.DeviceType;

import org.micromanager.MMStudio;
import org.micromanager.acquisition.AcquisitionEngine;
import org.micromanager.api.ImageCache;

public interface MicrospectroscopyAPI
{

	public void TakeAcquisition(int type);

	public String getCameraDevice();

	public DeviceType getDeviceType(String pDevice) throws Exception;

	public String getProperty(String device, String property) throws Exception;

	public long getImageWidth();

	public void setProperty(String device, String property, String value) throws Exception;

	public boolean isDevicePresent(String device);

	public boolean isBgCorrectAvailable();

	/**
	 * SpectrumProcessor passes true here once a frame arrives while the acquisition type is
	 * BACKGROUND, and never sets it back to false itself.
	 */
	public void setBgCorrectAvailable(boolean pBgCorrectAvailable);

	public void setBgCorrected(boolean pBgCorrect);

	public boolean isBgCorrected();

	public void resetShutter() throws Exception;

	public int getAcquisitionType();

	public void setAcquisitionType(int pType);

	/**
	 * SpectrumProcessor calls this on PluginCore at the end of each displayed frame, after
	 * ProcessImage.
	 */
	public void setAcquisitionStruct();

	public AcquisitionStruct getAcquisitionStruct();
	
	public void addImageProcessor();

	public void removeImageProcessor();

	public void Open(String filepath);

	public int SaveAsASCII(int acqType, String path, String separator);

	public int SaveSeriesAsASCII(String path, String separator, boolean separateFiles);

	public String getXYStageDevice() throws Exception;
	
	public double getXPosition(String stage) throws Exception;
	
	public double getYPosition(String stage) throws Exception;
	
	public void setPropertyValues();

	public String[] getPropertyValues();

	public double[][][] getBgCorrectedData();

	/**
	 * The argument follows the AcquisitionStruct.mData layout: for each track, a pair of arrays,
	 * each the image width long.
	 */
	public double[][][] getBgCorrectedData(double data[][][]);
	
	public AcquisitionStruct[] getAcquisitionStructs();
	
	public void waitForData();
	
	public boolean hasExposureChanged(int previousAcqType);
	
	public boolean isLiveModeOn();
	
	public AcquisitionEngine getAcquisitionEngine();
	
	public CMMCore getMMCore();
	
	public MMStudio getMMGui();
	
	/**
	 * SpectrumProcessor hands over the acquisition engine's image cache here when imaging
	 * finishes.
	 */
	public void setImageCache(ImageCache pImageCache) throws Exception;
	
	public boolean isSeriesCurrentlyOpen();
	
	public void setFWHMProperties(double[] values, int xStart, int xEnd);
	
	public double getXCal(double pixel);
	
}
