package com.talrefen.mm.plugin.core;

/** 
* The AcquisitionStruct methods provide a number of access and mutator methods for the parameters of a single acquisition.
* These methods include reading mode, track count, acquisition type and axis position.
* 
*/

public class AcquisitionStruct
{
	/**
	 * Fields not set by the chosen constructor keep Java defaults: 0, false or null.
	 */
	private int mAcqType;
	private int mReadMode;
	private int mAcqMode;
	private int mTrackCount;
	private int mWidth;
	private double mExpos;
	private int mDataType;
	private boolean mBgCorrect;
	private double mWavelength;
	private double mRayleighWavelength;
	private double mXYStageX;
	private double mXYStageY;
	private double mZStage;
	private String mCamera;
	private String mShamrock;
	private String mGrating;
	private String mXYStage;
	private int mIndexInSeries;
	private long mDatasetSize;
	/**
	 * Starts as an empty string, so getAcquisitionName returns non-null until setAcquisitionName
	 * is given null.
	 */
	private String mAcqName = "";
	private boolean mReadFromFile;
	private int mFrameIndex;
	private int mChannelIndex;
	private int mXYIndex;
	private int mZIndex;
	private boolean mIsMultiDAcquisition = false;
	private String mChannelName;
	
	/**
	 * Layout is [track][0 or 1][column]: each track holds two arrays of mWidth doubles. It is null
	 * after the no-argument or three-argument constructor.
	 */
	public double[][][] mData;
	/**
	 * Never allocated in this class; it stays null until assigned from outside.
	 */
	public double[] mCalibratedData;
	
	/**
	 * Allocates nothing, so mData stays null until assigned directly.
	 */
	public AcquisitionStruct()
	{	
	}
	
	/**
	 * Width stays 0 and mData is not allocated.
	 */
	public AcquisitionStruct(int pAcqType, int pReadMode, int pTrackCount)
	{
		mAcqType = pAcqType;
		mReadMode = pReadMode;
		mTrackCount = pTrackCount;
	}
	
	public AcquisitionStruct(int pAcqType, int pReadMode, int pTrackCount, int pWidth)
	{
		mAcqType = pAcqType;
		mReadMode = pReadMode;
		mTrackCount = pTrackCount;
		mWidth = pWidth;
		initialiseData();
	}
	
	/**
	 * Height is stored as the track count. A 1024 by 1 image gives mData with 1 track of two
	 * 1024-long arrays.
	 */
	public AcquisitionStruct(int pWidth, int pHeight)
	{
		mWidth = pWidth;
		mTrackCount = pHeight;
		initialiseData();
	}
	
	/**
	 * Rayleigh wavelength, Z position, acquisition mode and the series indices are not taken here
	 * and stay 0.
	 */
	public AcquisitionStruct(int pAcqType, int pReadMode, int pTrackCount, int pWidth, double pExpos, int pDataType, boolean pBgCorrect, double pWavelength, double pXYStageX, double pXYStageY, String pCamera, 
							String pShamrock, String pGrating, String pXYStage)
	{
		mAcqType = pAcqType;
		mReadMode = pReadMode;
		mTrackCount = pTrackCount;
		mWidth = pWidth;
		mExpos = pExpos;
		mBgCorrect = pBgCorrect;
		mDataType = pDataType;
		mWavelength = pWavelength;
		mXYStageX = pXYStageX;
		mXYStageY = pXYStageY;
		mCamera = pCamera;
		mShamrock = pShamrock;
		mGrating = pGrating;
		mXYStage = pXYStage;
		// Must come after the width and track count assignments, since allocation reads both.
		initialiseData();
	}

	public void SetIsMultiDAcquisition(boolean _isMultiD)
	{
		mIsMultiDAcquisition = _isMultiD;
	}
	
	public boolean GetIsMultiDAcquisition()
	{
		return mIsMultiDAcquisition;
	}
	
	/**
	 * @return the mAcqType
	 */
	public int getAcquisitionType()
	{
		return mAcqType;
	}

	/**
	 * @return the mReadMode
	 */
	public int getReadMode()
	{
		return mReadMode;
	}

	public int getAcquisitionMode()
	{
		return mAcqMode;
	}
	
	/**
	 * @return the mTrackCount
	 */
	public int getTrackCount()
	{
		return mTrackCount;
	}

	/**
	 * @return the mWidth
	 */
	public int getWidth()
	{
		return mWidth;
	}

	/**
	 * @return the mExpos
	 */
	public double getExposureTime()
	{
		return mExpos;
	}

	/**
	 * @return the mDataType
	 */
	public int getDataType()
	{
		return mDataType;
	}

	/**
	 * @return the mWavelength
	 */
	public double getWavelength()
	{
		return mWavelength;
	}
	
	/**
	 * @return the mRayleighWavelength
	 */
	public double getRayleighWavelength()
	{
		return mRayleighWavelength;
	}
	
	/**
	 * @return the mXYStageX
	 */
	public double getXYStageX()
	{
		return mXYStageX;
	}
	
	/**
	 * @return the mXYStageY
	 */
	public double getXYStageY()
	{
		return mXYStageY;
	}
	
	/**
	 * @return the mZStage
	 */
	public double getZStage()
	{
		return mZStage;
	}
	
	/**
	 * @return the mCamera
	 */
	public String getCamera()
	{
		return mCamera;
	}

	/**
	 * @return the mShamrock
	 */
	public String getShamrock()
	{
		return mShamrock;
	}

	/**
	 * @return the mGrating
	 */
	public String getGrating()
	{
		return mGrating;
	}

	/**
	 * @return the mXYStage
	 */
	public String getXYStage()
	{
		return mXYStage;
	}
	
	/**
	 * @return Index of the acquisition in the series
	 */
	public int getIndexInSeries()
	{
		return mIndexInSeries;
	}
	
	/**
	 * @return Size of the acquired dataset
	 */
	public long getDatasetSize()
	{
		return mDatasetSize;
	}
	
	/**
	 * @return Name of the acquisition
	 */
	public String getAcquisitionName()
	{
		return mAcqName;
	}
	
	/**
	 * @param pAcqType 	The mAcqType to set
	 */
	public void setAcquisitionType(int pAcqType)
	{
		mAcqType = pAcqType;
	}

	/**
	 * @param pReadMode 	The pReadMode to set
	 */
	public void setReadMode(int pReadMode)
	{
		mReadMode = pReadMode;
	}
	
	/**
	 * @param pTrackCount 	The number of tracks to set
	 */
	public void setTrackCount(int pTrackCount)
	{
		// Neither this setter nor setWidth resizes mData; the array keeps the size it had when it
		// was last allocated.
		mTrackCount = pTrackCount;
	}

	/**
	 * @param pWidth 	The width of the data to set
	 */
	public void setWidth(int pWidth)
	{
		mWidth = pWidth;
	}

	/**
	 * @param pExpos 		The exposure time to set
	 */
	public void setExposureTime(double pExpos)
	{
		mExpos = pExpos;
	}

	/**
	 * @param pDataType 	The data type to set
	 */
	public void setDataType(int pDataType)
	{
		mDataType = pDataType;
	}

	/**
	 * @param pWavelength 	The wavelength to set
	 */
	public void setWavelength(double pWavelength)
	{
		mWavelength = pWavelength;
	}

	/**
	 * @param pRayWavelength 	The rayleigh wavelength to set
	 */
	public void setRayleighWavelength(double pRayWavelength)
	{
		mRayleighWavelength = pRayWavelength;
	}
	
	/**
	 * @param pX 	The XYStageX position to set
	 */
	public void setXYStageX(double pX)
	{
		mXYStageX = pX;
	}
	
	/**
	 * @param pY 	The XYStageY position to set
	 */
	public void setXYStageY(double pY)
	{
		mXYStageY = pY;
	}
	
	/**
	 * @param pZ 	The ZStage position to set
	 */
	public void setZStage(double pZ)
	{
		mZStage = pZ;
	}
	
	/**
	 * @param pCamera 	The camera name to set
	 */
	public void setCamera(String pCamera)
	{
		mCamera = pCamera;
	}

	/**
	 * @param pShamrock 	The spectrometer name to set
	 */
	public void setShamrock(String pShamrock)
	{
		mShamrock = pShamrock;
	}

	/**
	 * @param pGrating 	The grating to set
	 */
	public void setGrating(String pGrating)
	{
		mGrating = pGrating;
	}

	/**
	 * @param pXYStage 	The stage device name to set
	 */
	public void setXYStage(String pXYStage)
	{
		mXYStage = pXYStage;
	}
	
	/**
	 * @param index 	Index of the acquisition in the series
	 */
	public void setIndexInSeries(int index)
	{
		mIndexInSeries = index;
	}
	
	/**
	 * @param size		Size of the acquired dataset
	 */
	public void setDatasetSize(long size)
	{
		mDatasetSize = size;
	}
	
	/**
	 * @param name		Name of the acquisition
	 */
	public void setAcquisitionName(String name)
	{
		mAcqName = name;
	}
	
	/**
	 * @param pBgCorrect 	True if background correct should be displayed, false if raw spectrum
	 */
	public void setBgCorrected(boolean pBgCorrect)
	{
		mBgCorrect = pBgCorrect;
	}

	/**
	 * @param pAcqMode 		The Acquisition Mode
	 */
	public void setAcquisitionMode(int pAcqMode)
	{
		mAcqMode = pAcqMode;
	}
	
	/**
	 * @param fromFile 		True if this acquisition was read from file
	 */
	public void setReadFromFile(boolean fromFile)
	{
		mReadFromFile = fromFile;
	}
	
	/**
	 * @return True if acquisition was background corrected, false otherwise
	 */
	public boolean isBgCorrected()
	{
		return mBgCorrect;
	}
	
	/**
	 * @return True if this acquisition was read from file, false otherwise
	 */
	public boolean isReadFromFile()
	{
		return mReadFromFile;
	}
	
	/**
	 * Replaces mData with a new zero-filled array, discarding any earlier samples.
	 */
	private void initialiseData()
	{
		mData = GetInitialisedArray(mWidth, mTrackCount);
	}

	/**
	 * Returns height entries, each holding two width-long arrays. Width 3 and height 2 give 2 x 2
	 * x 3 = 12 doubles, all 0.0. Height 0 gives an empty outer array. A negative height, or a
	 * negative width with height above 0, throws NegativeArraySizeException.
	 */
	static public double[][][] GetInitialisedArray(int width, int height)
	{
		double[][][] data = new double[height][][];
		for(int i = 0; i < height; i++)
		{
			data[i] = new double[2][];
			data[i][0] = new double[width];
			data[i][1] = new double[width];
		}
		
		return data;
	}

	/**
	 * @return the mFrameIndex
	 */
	public int getFrameIndex() {
		return mFrameIndex;
	}

	/**
	 * @param _frameIndex the frameIndex to set
	 */
	public void setFrameIndex(int _frameIndex) {
		this.mFrameIndex = _frameIndex;
	}

	/**
	 * @return the mChannelIndex
	 */
	public int getChannelIndex() {
		return mChannelIndex;
	}

	/**
	 * @param _channelIndex the channelIndex to set
	 */
	public void setChannelIndex(int _channelIndex) {
		this.mChannelIndex = _channelIndex;
	}
	
	/**
	 * @return the mXYIndex
	 */
	public int getXYIndex() {
		return mXYIndex;
	}

	/**
	 * @param _xyIndex the xYIndex to set
	 */
	public void setXYIndex(int _xyIndex) {
		this.mXYIndex = _xyIndex;
	}

	/**
	 * @return the mZIndex
	 */
	public int getZIndex() {
		return mZIndex;
	}

	/**
	 * @param _zIndex the zIndex to set
	 */
	public void setZIndex(int _zIndex) {
		this.mZIndex = _zIndex;
	}

	/**
	 * @return the mChannelName
	 */
	public String getChannelName() {
		return mChannelName;
	}

	/**
	 * @param _channelName the channelName to set
	 */
	public void setChannelName(String _channelName) {
		this.mChannelName = _channelName;
	}
}
