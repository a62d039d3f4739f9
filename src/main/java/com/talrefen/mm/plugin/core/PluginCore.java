/*
 * Turns Micro-Manager camera frames into spectra for the plugin and publishes the results to
 * observers. One instance is created by getInstance. SetupImageData reads an image's tags into
 * shared fields, then InitialiseCurrentAcquisitionStruct, ProcessImage and AddProperties build the
 * current AcquisitionStruct. setAcquisitionStruct then stores that struct in its signal or
 * background slot, may subtract the background, wakes waitForData, computes peak statistics over
 * the ROI and notifies observers. Series held in an open image cache or loaded from a file are
 * browsed one struct at a time through changeImage, which takes a TrackInfo of time, position,
 * channel and slice.
 */
package com.talrefen.mm.plugin.core;

import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.util.TrackInfo;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import ij.process.ImageProcessor;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

import mmcorej.CMMCore;
import mmcorej.DeviceType;
import mmcorej.TaggedImage;

import org.json.JSONException;
import org.json.JSONObject;
import org.micromanager.MMStudio;
import org.micromanager.acquisition.AcquisitionEngine;
import org.micromanager.api.ImageCache;
import org.micromanager.utils.ImageUtils;
import org.micromanager.utils.MDUtils;
import org.micromanager.utils.ReportingUtils;

public class PluginCore extends Observable implements MicrospectroscopyAPI {
    /**
     * Pixel size of the current image, read from its tags. iHeight is the number of image rows,
     * and each row becomes one track.
     */
    private int iWidth;
    private int iHeight;
    private int iFrameIndex; //Time values start at 0
    private int iXYIndex; //Position Values start at 0
    private int iChannelIndex;
    private int iZIndex;
    private int mTrackCount;
    private String mCurrentReadMode;
    /**
     * Numeric form of the read mode set by setReadMode. It is passed to every new
     * AcquisitionStruct and decides mTrackCount.
     */
    private int mCurrentReadModeInt;
    
    /**
     * changeImage sets this to 1 when background correction is on and to 0 otherwise.
     * AddProperties copies it into the struct.
     */
    private int mDataType; // Signal (uncorrected)
    
    // properties strings
    
    private final static int CAMERA = 0;
    /**
     * Slots in the mProps array filled by setPropertyValues. NUM_PROPS is the array length, so
     * every slot must stay below it.
     */
    private final static int EXPOSURE = 1;
    private final static int READMODE = 2;
    private final static int ROI = 3;

    private final static double CMCVRT = 1.0E-7d;
    private final static double EVCRT = 1239.852d;
    
    /**
     * The slots continue after ROI. A new slot must either reuse a free index below NUM_PROPS or
     * raise NUM_PROPS.
     */
    private final static int GRATING = 4;
    private final static int CENTRE_WAVELENGTH = 5;
    private final static int RAYLEIGH_WAVELENGTH = 6;
    private final static int CALIBRATIONTYPE = 7;
    private final static int CHANNEL = 8;
    private final static int XPOS = 9;
    private final static int YPOS = 10;
    private final static int ZPOS = 11;
    private final static int NUM_PROPS = 12;
    
    private final static int NUM_ACQ_TYPES = 2; // Number of acquisition types (signal and bg)

    /**
     * Core, GUI and engine are fixed by the first getInstance call. They are never replaced
     * afterwards.
     */
    private CMMCore mCore;
    private MMStudio mGui;
    private SpectrumProcessor mSpec;

    private AcquisitionEngine mAcq;
    private DataUtility mDataUtil;
    
    private boolean mBgCorrectAvail = false;  // Denotes if there is BgCorrSignal and BgCorrBg stored
    private boolean mBgCorrect = false;     // Denotes if user wants BgCorrect when a signal is taken
    
    private static PluginCore inst = null;
    
//    Data        
    private AcquisitionStruct[] mAcqStructs; // Array of acquisition structures (1 for signal, 1 for bg)
    /**
     * The struct being filled or shown. After setAcquisitionStruct it refers to the same object as
     * its slot in mAcqStructs, so later changes to it also change the stored slot.
     */
    private AcquisitionStruct mCurrentAcqStruct;
    /**
     * Structs loaded by Open. While this is non-null and no image cache is open, changeImage reads
     * from it.
     */
    private AcquisitionStruct[] mSeriesFromFile;
    
    private boolean mBufferEmpty = true;    // True means that there is no data in the acquisition structures 
    private int mAcqType; //Is this signal or bg?
    /**
     * True only while a file holding more than one struct is open. It stops setAcquisitionStruct
     * from background-correcting frames read from that file.
     */
    private boolean mSeriesFileOpen = false;
    private PropertyListener mPropListener;
    /**
     * Rebuilt on every setPropertyValues call. It is null until the first call, which
     * hasExposureChanged checks.
     */
    private String mProps[];
    private static boolean mActive = false;
    
    /**
     * MultiD cache being browsed. changeImage reads from it only while it is non-null and open.
     */
    private ImageCache mImgCache;
    private TaggedImage mCurrentImg;
    
    /**
     * Acquisition names in the order first seen, with no duplicates. The last entry is used as the
     * name of the current series.
     */
    private ArrayList<String> mAcqNames;
    /**
     * Results of the most recent setFWHMProperties call that received data.
     */
    private double mFWHMPixel;
    private double mFWHMCalib;
    private double mFWHM_Max;
    private double mFWHMArea;
    private double mFWHMCorrectArea;
    private double mFWHMSigToNoise;
    private HashMap<String, Double> mROIProps;
    
    private boolean mShamrockAttached;
    /**
     * Recomputed on every FWHM calculation: true whenever the calibration type is anything other
     * than Pixel.
     */
    private boolean mIsCalibrated = false;
    private double[] mXCal; // xCal coefficients
    private double mRayleighWavelength = 0;

    /**
     * ROI bounds as pixel indexes. The start is inclusive and the end exclusive, matching
     * Arrays.copyOfRange in setROIData.
     */
    private boolean mROIPresent;
    private int mROIStart;
    private int mROIEnd;
    private double[] mROIData;
    
    private boolean mIsAcquisition = false; //MultiD Seq? Start/Live?
    /**
     * One TrackInfo per MultiD image, in arrival order. getArrayOfStructsFromImageCache reads it
     * by frame number, so it must hold at least that many entries. resetAcquisitionCache clears
     * it.
     */
    private ArrayList<TrackInfo> mTrackList = new ArrayList<TrackInfo>();
    private String mChannelName;
    /**
     * Metadata of the latest image, copied into structs by InitialiseAcquisitionStruct. The stage
     * positions stay 0 when the image has no matching tag.
     */
    private double mZPosition = 0;
    private double mXPosition = 0;
    private double mYPosition = 0;
    private double mExposure = 0;
    
    /**
     * Registers a listener for GUI events and adds a SpectrumProcessor, built with this instance,
     * to the acquisition engine's image processors. It is private, so getInstance is the only way
     * in.
     */
    private PluginCore(CMMCore core, MMStudio gui,
            AcquisitionEngine acq) {        
        mCore = core;
        mGui = gui;
        mAcq = acq;
        mPropListener = new PropertyListener(this);  // Receives events from the GUI
        mGui.registerForEvents(mPropListener);  

        mSpec = new SpectrumProcessor(this);
        mDataUtil = new DataUtility();
        addImageProcessor();
        
        mAcqStructs = new AcquisitionStruct[NUM_ACQ_TYPES];
        
        mAcqNames = new ArrayList<String>();
        mROIProps = new HashMap<String, Double>(); 
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their arguments and return
     * that first instance.
     */
    public static PluginCore getInstance(CMMCore core, MMStudio gui, AcquisitionEngine acq) {
        
        if (inst == null) {
            inst = new PluginCore(core, gui, acq);        
            mActive = true;
        }
       
        return inst;
    }
    
    /**
     * Returns null until the three-argument getInstance has run.
     */
    public static PluginCore getInstance() {       
        return inst;
    }
    
    /**
     * Waits until the camera is idle, then snaps a frame. If that fails, the error is logged and
     * the method returns with the cache and file series untouched. On success it closes any open
     * cache and drops the file series, so changeImage stops browsing them.
     */
    private void TakeSignal() {
        try {
            mCore.waitForDevice(mCore.getCameraDevice());
            mGui.snapSingleImage();

        } catch (Exception ex) {
            ReportingUtils.logError(ex);
            return;
        }
        if(mImgCache != null){
            mImgCache.close();
        }
        clearSeriesFromFile();
    }
    
    /**
     * Uses the camera's "Shutter" property if it has one, otherwise "Shutter (Internal)". It
     * closes that shutter before snapping, so the frame records counts with no light. The shutter
     * is left closed; resetShutter reopens it.
     */
    private void TakeBackground() {
        try {
            String shutterProp;
            
            if (mCore.hasProperty(mCore.getCameraDevice(), "Shutter")) {
                shutterProp = "Shutter";
            }
            else {
                shutterProp = "Shutter (Internal)";
            }
            
            mCore.setProperty(mCore.getCameraDevice(), shutterProp, "Closed");
            mCore.waitForDevice(mCore.getCameraDevice());
            mGui.snapSingleImage();            
        }
        catch (Exception ex) {
            ReportingUtils.logError(ex);
        }
    }
    
    /**
     * The type is set before the snap because InitialiseCurrentAcquisitionStruct reads mAcqType
     * when the frame's struct is built. Any value other than SIGNAL is treated as background.
     */
    @Override
    public void TakeAcquisition(int _acqType) {

        setAcquisitionType(_acqType);

        if (_acqType == AndorCommon.SIGNAL) {
            TakeSignal();
        }
        else {
            TakeBackground();
        }
    }
    
    @Override
    public String getCameraDevice(){
        return mCore.getCameraDevice();
    }
    
    @Override
    public DeviceType getDeviceType(String label) throws Exception {
        return mCore.getDeviceType(label);
    }
    
    @Override
    public String getProperty(String label, String propName) throws Exception {
        return mCore.getProperty(label, propName);
    }
    
    @Override
    public long getImageWidth(){
        return mCore.getImageWidth();
    }
    
    @Override
    public void setProperty(String label, String propName, String propValue) throws Exception {
        mCore.setProperty(label, propName, propValue);
    }
  
    /**
     * Reports false both when the lookup throws and when it returns null. Callers can therefore
     * probe optional devices such as the spectrograph or XY stage without handling errors.
     */
    @Override
    public boolean isDevicePresent(String label){
        DeviceType dev = null;
        try {
            dev = getDeviceType(label);
        } catch (Exception ex) {
        }

        return dev != null;                       
    }
    
    @Override
    public boolean isBgCorrectAvailable(){
        return mBgCorrectAvail;        
    }

    /**
     * Observers receive the new flag as a Boolean.
     */
    @Override
    public void setBgCorrectAvailable(boolean b){
        mBgCorrectAvail = b;
        setChanged();
        notifyObservers(isBgCorrectAvailable());        
    }

    @Override
    public void setBgCorrected(boolean val){
        mBgCorrect = val;      
    }
    
    @Override
    public boolean isBgCorrected(){
        return mBgCorrect;
    }
    
    @Override
    public int getAcquisitionType() {
        return mAcqType;
    }
    
    @Override
    public void setAcquisitionType(int type) {
        mAcqType = type;
    }
    
    /**
     * Sets a property only when it does not already read "Open". If reading or setting "Shutter"
     * throws, the same is tried on "Shutter (Internal)". Any exception from that second attempt
     * reaches the caller.
     */
    @Override
    public void resetShutter() throws Exception {
        
        // First, check to see if the device has the standard shutter, if not, assume that it has internal shutter
        try {
            if(!getProperty(getCameraDevice(), "Shutter").equals("Open")) {
                setProperty(getCameraDevice(), "Shutter", "Open");
            }
        }
        catch(Exception ex) {
            if(!getProperty(getCameraDevice(), "Shutter (Internal)").equals("Open")){
                setProperty(getCameraDevice(), "Shutter (Internal)", "Open");
            }
        }
        
    }
    
    /**
     * Correction is decided before the slot is overwritten. The check needs the struct's type and
     * whether a file series is open.
     */
    @Override
    public synchronized void setAcquisitionStruct() {

        boolean bgCorrectEligible = mBgCorrect
                && mCurrentAcqStruct.getAcquisitionType() == AndorCommon.SIGNAL
                && !mSeriesFileOpen;
        
        // Copy struct data to global list - only keeping current values so assuming that both signal and bg aren't taken consecutively
        mAcqStructs[mCurrentAcqStruct.getAcquisitionType()] = mCurrentAcqStruct;

        if(bgCorrectEligible) {
            // The slot was replaced on the line above, so getBgCorrectedData subtracts the stored
            // background from this new signal. The background slot must already be filled, with at
            // least as many tracks and pixels as the signal.
            mAcqStructs[mCurrentAcqStruct.getAcquisitionType()].mData = getBgCorrectedData();
        }
        
        // The flag is recorded even when no subtraction happened, for example on a background
        // struct.
        mAcqStructs[mCurrentAcqStruct.getAcquisitionType()].setBgCorrected(mBgCorrect);
        /**
         * Once have bg corrected array set it to equal mCurrentAcqStruct as later copying data to Current,
         * but that is now just a pointer to first element of mAcqStruct which we've just replaced with bgCorr
         */
        
        mCurrentAcqStruct = mAcqStructs[mCurrentAcqStruct.getAcquisitionType()];
        
        // Hands the struct to waitForData. notify requires the monitor, which the synchronized
        // modifier provides.
        mBufferEmpty = false;
        notify();                
       
        if(mCurrentAcqStruct.getAcquisitionType() == AndorCommon.SIGNAL){
            // The ROI is cut from the counts row of the first track.
            setROIData(mCurrentAcqStruct.mData[0][1]);
            setFWHMProperties();
        }

        setChanged();
        notifyObservers(getAcquisitionStruct());        
    }

    @Override
    public AcquisitionStruct getAcquisitionStruct() {
        return mCurrentAcqStruct;
    }

    @Override
    public void addImageProcessor() {
        mAcq.addImageProcessor(mSpec); //Our own internal implementation
    }
    
    @Override
    public void removeImageProcessor() {
        mAcq.removeImageProcessor(mSpec);
    }
    
    /**
     * Any open live cache is closed first, so browsing continues from the file. A wait cursor is
     * shown while DataUtility parses the file.
     */
    @Override
    public void Open(java.lang.String location) {

        if(mImgCache != null){
            mImgCache.close();
        }        
        MicrospecWindow.getInstance().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        /**
         * So I have an arrray of Acquisition structures... each has its own contents of tags and data.
         */
        mSeriesFromFile = mDataUtil.OpenFileASCII(location);
        
        try{
            // With more than one struct the file is treated as a series and its last struct is
            // shown. With exactly one, it is stored directly. An empty array throws an index
            // exception, which is logged.
            if (mSeriesFromFile.length > 1) {
                mSeriesFileOpen = true;

                // Select last slice
                TrackInfo _info = new TrackInfo(0, 0, 0 , 0);
                // changeImage uses only t on the file path. For example, a file of 5 structs shows
                // index 4.
                _info.t = mSeriesFromFile.length - 1;

                changeImage(_info);
   
            }
            else {
                mCurrentAcqStruct = mSeriesFromFile[0];
                // Clearing the series first leaves mSeriesFileOpen false, so setAcquisitionStruct
                // may apply background correction to this struct.
                clearSeriesFromFile();
                setAcquisitionStruct();
            }
        }catch(Exception ex){
            ReportingUtils.logError(ex);
        }
        MicrospecWindow.getInstance().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    /*
     *  Saves the contents of the data in the acquisition struct referred to by 'acqType'.
     *  acqType is either signal (0) or background (1).
     */
    @Override
    public int SaveAsASCII(int _acqType, String location, String separator) {

        return mDataUtil.SaveAsASCII(mAcqStructs[_acqType], location, separator);
    }

    /**
     * Every frame of the open cache is rebuilt into new structs on each call, before saving.
     */
    @Override
    public int SaveSeriesAsASCII(String location, String separator, boolean bAllSave) {

        return mDataUtil.SaveSeriesAsASCII(getArrayOfStructsFromImageCache(), location, separator, bAllSave);
    }
    
    @Override
    public String getXYStageDevice() throws Exception {
        return mCore.getXYStageDevice();
    }
    
    @Override
    public double getXPosition(String label) throws Exception {
        return mCore.getXPosition(label);
    }
    
    @Override
    public double getYPosition(String label) throws Exception {
        return mCore.getYPosition(label);
    }
    

     /*
     * Fills the property strings indexed by CAMERA, EXPOSURE, READMODE, ROI, GRATING,
     * CENTRE_WAVELENGTH, RAYLEIGH_WAVELENGTH, CALIBRATIONTYPE, CHANNEL, XPOS, YPOS and ZPOS
     * and notifies the observers.
     */
    @Override
    public void setPropertyValues() {

        mProps = new String[NUM_PROPS];
        
        if (mCurrentAcqStruct != null) {           // Something has been accquired
            
            mProps[CAMERA] = mCurrentAcqStruct.getCamera();
            mProps[EXPOSURE] = Double.toString(mCurrentAcqStruct.getExposureTime());
            // The struct's read-mode number is used as an index into AndorCommon.READMODES.
            mProps[READMODE] = AndorCommon.READMODES[ mCurrentAcqStruct.getReadMode()];
            try{
                mProps[ROI] = getProperty(getCameraDevice(), "Region of Interest");
            }catch(Exception ex){
                ReportingUtils.logError(ex);
            }
            
            mProps[CALIBRATIONTYPE] = Calibration.getInstance().GetCalibrationTypeAsString();             
        
            mProps[GRATING] = mCurrentAcqStruct.getGrating();
            mProps[CENTRE_WAVELENGTH] = Double.toString(mCurrentAcqStruct.getWavelength());
            mProps[RAYLEIGH_WAVELENGTH] = Double.toString(mCurrentAcqStruct.getRayleighWavelength());            
           
            mProps[ZPOS] = Double.toString(mCurrentAcqStruct.getZStage());
            
            mProps[CHANNEL] = mCurrentAcqStruct.getChannelName();           
            
            mProps[XPOS]= Double.toString(mCurrentAcqStruct.getXYStageX());
            mProps[YPOS]= Double.toString(mCurrentAcqStruct.getXYStageY()); 
            
        } else {
            // If one of these four reads throws, the reads after it in this block are skipped and
            // their slots stay null.
            try{
                mProps[CAMERA] = getProperty(getCameraDevice(), "Camera");
                mProps[EXPOSURE] = getProperty(getCameraDevice(), "Exposure");
                mProps[READMODE] = getProperty(getCameraDevice(), "ReadMode");
                mProps[ROI] = getProperty(getCameraDevice(), "Region of Interest");
            } catch (Exception ex) {
                ReportingUtils.logError(ex);
            }

            mProps[CALIBRATIONTYPE] = Calibration.getInstance().GetCalibrationTypeAsString();

            if (isDevicePresent("Andor Shamrock")) {
                try{
                    mProps[GRATING] = getProperty("Andor Shamrock", "Grating");
                    mProps[CENTRE_WAVELENGTH] = getProperty("Andor Shamrock", "Centre wavelength");
                    // The last two characters of the reported string are dropped. A string shorter
                    // than two characters throws, and the error is logged.
                    mProps[CENTRE_WAVELENGTH] = mProps[CENTRE_WAVELENGTH].substring(0,mProps[CENTRE_WAVELENGTH].length() - 2);

                    mProps[RAYLEIGH_WAVELENGTH] = getProperty("Andor Shamrock", "Rayleigh wavelength");
                    mProps[RAYLEIGH_WAVELENGTH] =mProps[RAYLEIGH_WAVELENGTH].substring(0,mProps[RAYLEIGH_WAVELENGTH].length() - 2);
                }catch(Exception ex){
                    ReportingUtils.logError(ex);
                }
            }
            try{
                // A failed stage read leaves an empty string rather than null.
                mProps[ZPOS] = Double.toString(mCore.getPosition());
            } catch (Exception ex) {
                mProps[ZPOS] = "";
            }

            try{
                // The live path stores the channel group, while the struct path stores the channel
                // name.
                mProps[CHANNEL] = mCore.getChannelGroup();
            } catch (Exception ex) {
                mProps[CHANNEL] = "";
            }

            try {
                mProps[XPOS] = Double.toString(mCore.getXPosition());
            } catch (Exception ex) {
                mProps[XPOS] = "";
            }
          
            try {
                mProps[YPOS] = Double.toString(mCore.getYPosition());
            } catch (Exception ex) {
                mProps[YPOS] = "";
            }
        }
 
        setChanged();
        notifyObservers(getPropertyValues());       
    }

    @Override
    public String[] getPropertyValues() {
        return mProps;
    }

    /**
     * Layout is [track][0 = x value, 1 = counts][pixel]. For each track and pixel the x value is
     * copied and the background counts are subtracted, for example 120 − 100 = 20. Sizes come from
     * the stored signal, so the background must be at least as large.
     */
    @Override
    public double[][][] getBgCorrectedData(){

        int width = mAcqStructs[AndorCommon.SIGNAL].getWidth();
        int height = mAcqStructs[AndorCommon.SIGNAL].getTrackCount();

        double[][][] bgData = AcquisitionStruct.GetInitialisedArray(width, height);

        // Create bg_correct Array
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                bgData[i][0][j] = mAcqStructs[AndorCommon.SIGNAL].mData[i][0][j];
                bgData[i][1][j] = mAcqStructs[AndorCommon.SIGNAL].mData[i][1][j] -
                                    mAcqStructs[AndorCommon.BACKGROUND].mData[i][1][j];
            }
        }
        return bgData;
    }
    
    /**
     * Same subtraction, applied to supplied data in place of the stored signal. The data must have
     * at least the stored signal's track count and width.
     */
    @Override
    public double[][][] getBgCorrectedData(double[][][] _data){

        int width = mAcqStructs[AndorCommon.SIGNAL].getWidth();
        int height = mAcqStructs[AndorCommon.SIGNAL].getTrackCount();
        
        double[][][] bgData = AcquisitionStruct.GetInitialisedArray(width, height);
        
        // Create bg_correct Array
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {  
                bgData[i][0][j] = _data[i][0][j];
                bgData[i][1][j] = _data[i][1][j] - mAcqStructs[AndorCommon.BACKGROUND].mData[i][1][j];                
            }
        }      
        return bgData;
    }

    @Override
    public AcquisitionStruct[] getAcquisitionStructs() {
        return mAcqStructs;
    }

    /**
     * Blocks until setAcquisitionStruct clears mBufferEmpty, then sets it again, so each call
     * consumes one delivery. A struct stored before the call lets it return at once. Interrupts
     * are swallowed and the wait resumes.
     */
    @Override
    public synchronized void waitForData() {

        while (mBufferEmpty) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        mBufferEmpty = true;
    }

    @Override
    public boolean hasExposureChanged(int previousAcqType) {
 
        // Important if exposure is changed whilst in live mode
        if (mAcqStructs[previousAcqType] == null || mProps == null) {
            return false;
        } else {
            // Compared with the camera's current exposure, which the next signal will be taken
            // with. The Double is unboxed, so this compares numbers, not references.
            try {
                // Returns false when no struct of that type exists, when mProps has never been
                // built, or when the exposure cannot be read.
                return Double.valueOf(getProperty(getCameraDevice(), "Exposure")) != mAcqStructs[previousAcqType].getExposureTime();
            } catch (Exception ex) {
                ReportingUtils.logError(ex);
                return false;
            }
        }
    }
    
    @Override
    public boolean isLiveModeOn() {
        return mGui.isLiveModeOn();
    }
    
    @Override
    public AcquisitionEngine getAcquisitionEngine() {
        return mAcq;
    }
    
    @Override
    public CMMCore getMMCore() {
        return mCore;
    }
    
    @Override
    public MMStudio getMMGui() {
        return mGui;
    }

    /**
     * A closed cache is ignored. The file series is dropped and the cache is stored before
     * getTotalTrackInfo runs, so the counts come from this cache.
     */
    @Override
    public void setImageCache(ImageCache imgCache) throws Exception {
        if(imgCache.getIsOpen()){

            clearSeriesFromFile();  
            mImgCache = imgCache;  

            TrackInfo _info = getTotalTrackInfo();
            // Counts are turned into last indexes, for example 10 frames → t = 9. This shows the
            // newest image.
            _info.t--; //Last slice
            _info.xy--;
            _info.ch--;
            _info.z--;
            changeImage(_info);
        }    
    }

    public void setReadMode(String pReadMode) {
        mCurrentReadMode = pReadMode;
        // "FVB" maps to FVB and any other mode to IMAGE. FVB means one track per frame, IMAGE one
        // track per image row.
        mCurrentReadModeInt = pReadMode.equals("FVB") ? AndorCommon.FVB : AndorCommon.IMAGE;
        
    }
    
    public void setCurrentImage(TaggedImage pImg){
        mCurrentImg = pImg;
    }
    
    public TaggedImage getCurrentImage(){
        return mCurrentImg;
    }
    
    /**
     * setReadMode must have run first, because mTrackCount depends on mCurrentReadModeInt. Stage
     * positions are zeroed first so a missing tag does not carry over the previous image's value.
     * If any tag read throws, the error is logged and the fields after it keep the previous
     * image's values.
     */
    public void SetupImageData(TaggedImage pImg, boolean _isAcquisition){
    
        setCurrentImage(pImg);
       
        mIsAcquisition = _isAcquisition;
        
        mZPosition = 0;
        mXPosition = 0;
        mYPosition = 0;
        
        try {            
            
            if (MDUtils.hasExposureMs(mCurrentImg.tags)) {
                mExposure = MDUtils.getExposureMs(mCurrentImg.tags);
            } else {
                // Falls back to the camera's current exposure when the image has no exposure tag.
                mExposure = Double.valueOf(getProperty(getCameraDevice(), "Exposure"));
            }
            
            iWidth = MDUtils.getWidth(mCurrentImg.tags);
            iHeight = MDUtils.getHeight(mCurrentImg.tags);
            
            iFrameIndex = MDUtils.getFrameIndex(mCurrentImg.tags);
            iChannelIndex = MDUtils.getChannelIndex(mCurrentImg.tags);
            iXYIndex = MDUtils.getPositionIndex(mCurrentImg.tags);
            iZIndex = MDUtils.getSliceIndex(mCurrentImg.tags);
           
            mChannelName = MDUtils.getChannelName(mCurrentImg.tags);
            
            if(MDUtils.hasZPositionUm(mCurrentImg.tags)){
                mZPosition = MDUtils.getZPositionUm(mCurrentImg.tags);
            }
            if(MDUtils.hasXPositionUm(mCurrentImg.tags)){
                mXPosition = MDUtils.getXPositionUm(mCurrentImg.tags);
            }
            if(MDUtils.hasYPositionUm(mCurrentImg.tags)){
                mYPosition = MDUtils.getYPositionUm(mCurrentImg.tags);
            }
            
            if(_isAcquisition){
                // Only MultiD images are recorded. getArrayOfStructsFromImageCache later revisits
                // them in this order.
                mTrackList.add(new TrackInfo(iFrameIndex, iXYIndex, iChannelIndex, iZIndex));
            }
            // FVB read mode gives a single track
            mTrackCount = mCurrentReadModeInt == AndorCommon.FVB ? 1 : iHeight;
        } catch (Exception ex) {
                ReportingUtils.logError(ex);
        }
    }
    
    /**
     * Copies the indexes, stage positions, channel name and exposure most recently read by
     * SetupImageData, or by the loop in getArrayOfStructsFromImageCache.
     */
    public void InitialiseAcquisitionStruct(AcquisitionStruct _struct) {
        _struct.setFrameIndex(iFrameIndex);
        _struct.setChannelIndex(iChannelIndex);
        _struct.setXYIndex(iXYIndex);
        _struct.setZIndex(iZIndex);

        _struct.setZStage(mZPosition);
        _struct.setChannelName(mChannelName);
        
        _struct.setXYStageX(mXPosition);
        _struct.setXYStageY(mYPosition);
        
        _struct.setExposureTime(mExposure);
            
    }
    
    /**
     * The new struct has iHeight tracks of iWidth pixels and uses the current acquisition type.
     * Only the mCurrentAcqStruct reference is replaced; the stored slots keep their objects.
     */
    public void InitialiseCurrentAcquisitionStruct() {
        mCurrentAcqStruct = new AcquisitionStruct(mAcqType, mCurrentReadModeInt, iHeight, iWidth);
        InitialiseAcquisitionStruct(mCurrentAcqStruct);
    }
    
    /**
     * Builds one track per image row. Each PopulateTrack call allocates a full-height scratch
     * array, and only row i is kept from it.
     */
    private double[][][] PopulateAllTracks(){

        double[][][] data = new double[iHeight][][]; 
        for(int i = 0; i < iHeight; i++){
            data[i] = PopulateTrack(i)[i];
        }
        return data;
    }
    
    /**
     * Wraps the pixel buffer in an ImageJ processor, using type 1 for GRAY16 and 0 for anything
     * else. Calibration.Update runs once per track. The x values are 1-based pixel numbers, for
     * example width 3 gives 1, 2, 3. On failure the error is logged and the slot for this track
     * stays null.
     */
    private double[][][] PopulateTrack(int pTrackNum) {

        double[][][] mdata = new double[iHeight][][];
        try {
            String type = MDUtils.getPixelType(mCurrentImg.tags);
            int pixType = (type.equals("GRAY16")) ? 1 : 0;
            ImageProcessor imgProcess = ImageUtils.makeProcessor(
                    pixType, iWidth, iHeight, mCurrentImg.pix);
            Calibration.getInstance().Update();

            mdata[pTrackNum] = new double[2][];
            mdata[pTrackNum][0] = new double[iWidth];
            mdata[pTrackNum][1] = new double[iWidth];
            int[] counts = new int[iWidth];
            imgProcess.getRow(0, pTrackNum, counts, iWidth);
            for (int i = 0; i < iWidth; i++) {
                mdata[pTrackNum][0][i] = i + 1;
                mdata[pTrackNum][1][i] = counts[i];
            }
            return mdata;

        } catch (Exception ex) {
                ReportingUtils.logError(ex);
        }
        return mdata;
    }

    /**
     * SetupImageData and InitialiseCurrentAcquisitionStruct must have run first. The calibrated
     * axis is built from the first track's x values, and only when the calibration is valid.
     */
    public void ProcessImage() {
        
        mCurrentAcqStruct.mData = PopulateAllTracks();
        if(Calibration.getInstance().IsValid()){
            mCurrentAcqStruct.mCalibratedData = getAllXCals(mCurrentAcqStruct.mData[0][0]);      
        }        
    }
    
    /**
     * Passes each value through getXCal and returns an array of the same length.
     */
    public double[] getAllXCals(double[] pixels){
    
        double[] retArray = new double[pixels.length];
        for(int i = 0; i < pixels.length; i++){
            retArray[i] = getXCal(pixels[i]);
        }         
        return retArray;
    }
    
    public void AddProperties() throws Exception {
        AddProperties(mCurrentAcqStruct);
    }
    
    /**
     * Returns counts, not indexes. The position count is the last image's position index + 1. Tags
     * come from the open cache's last image if there is one, otherwise from mCurrentImg, which
     * must then be non-null. Each count defaults to 1, and a JSON error keeps whatever was read
     * before it.
     */
    private TrackInfo getTotalTrackInfo(){
        TrackInfo info = new TrackInfo(1,1,1,1);
        try{
            JSONObject tags = null;
            if(mImgCache != null && mImgCache.getIsOpen()){
                tags = mImgCache.getLastImageTags();
            }else{
                tags = mCurrentImg.tags;
            }
            if(tags != null){
               info.ch = MDUtils.getNumChannels(tags);
               info.t = MDUtils.getNumFrames(tags);
               info.z = MDUtils.getNumSlices(tags);
               info.xy = MDUtils.getPositionIndex(tags) + 1;              
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return info;
    }
    
    /**
     * Errors from property reads or number parsing reach the caller. The spectrograph's wavelength
     * strings are parsed directly here, unlike the trimmed copies in setPropertyValues.
     */
    private void AddProperties(AcquisitionStruct acqStruct) throws Exception {
 
       
        acqStruct.setCamera(getProperty(getCameraDevice(), "Camera"));
                        
        if (MDUtils.hasExposureMs(mCurrentImg.tags)) {
            acqStruct.setExposureTime(MDUtils.getExposureMs(mCurrentImg.tags));
        } else {
            acqStruct.setExposureTime(Double.valueOf(getProperty(getCameraDevice(), "Exposure")));
        }

        acqStruct.setDataType(mDataType);
        
        acqStruct.SetIsMultiDAcquisition(mIsAcquisition);
       
        if(acqStruct.GetIsMultiDAcquisition()) {
            acqStruct.setAcquisitionMode(AndorCommon.KINETIC);
            
            long datasetSize = getTotalTrackInfo().GetTotalNumberFrames();
            
            acqStruct.setDatasetSize(datasetSize);          
            // A MultiD struct needs mAcqNames to be non-empty, otherwise get throws.
            acqStruct.setAcquisitionName(mAcqNames.get(mAcqNames.size() - 1)); //Most recently added
        } 
        else {
            acqStruct.setAcquisitionMode(AndorCommon.SINGLE);
        }
        if(acqStruct.getAcquisitionType() == AndorCommon.SIGNAL) {
            acqStruct.setBgCorrected(isBgCorrected());
        }

        if (isDevicePresent("Andor Shamrock")) {
            acqStruct.setShamrock(getProperty("Andor Shamrock", "Shamrock Serial No."));
            acqStruct.setWavelength(Double.valueOf(getProperty("Andor Shamrock", "Centre wavelength")));
            acqStruct.setRayleighWavelength(Double.valueOf(getProperty("Andor Shamrock", "Rayleigh wavelength")));
            acqStruct.setGrating(getProperty("Andor Shamrock", "Grating"));
        }
        
        if (isDevicePresent("DXYStage")) {
            
            // Stage values from tags overwrite those set by InitialiseAcquisitionStruct, but only
            // when "DXYStage" is present and the tag exists.
            if(mCurrentImg.tags.has("XPositionUm")) { acqStruct.setXYStageX(mCurrentImg.tags.getDouble("XPositionUm")); }
            if(mCurrentImg.tags.has("YPositionUm")) { acqStruct.setXYStageY(mCurrentImg.tags.getDouble("YPositionUm")); }
            if(mCurrentImg.tags.has("ZPositionUm")) { acqStruct.setZStage(mCurrentImg.tags.getDouble("ZPositionUm"));}
            
        }
    }
    
    public void setDataType(int type) {
        mDataType = type;
    }
    
    /*
     * Called when acquisition has finished
     */
    public void UpdateAcquisitionNameList() {
        // Adds only names not already in the list, so its last entry is the newest name.
        addLatestAcquisitionNameToList(mGui.getAcquisitionNames());
    }

    /**
     * Keeps first-seen order and skips duplicates. For example, the list [a] and GUI names [a, b]
     * give [a, b].
     */
    private void addLatestAcquisitionNameToList(String[] acqList) {

        for (int i = 0; i < acqList.length; i++) {
            String temp = acqList[i];
            if (!mAcqNames.contains(temp)) {
                mAcqNames.add(temp);
            }
        }
    }
    
    /**
     * Does nothing unless a cache is open or a file series is loaded. An open cache takes
     * precedence. Either way the result is stored through setAcquisitionStruct in the signal slot.
     */
    public void changeImage(TrackInfo _trackInfo) throws Exception {
        
        if(isSeriesCurrentlyOpen() || mSeriesFromFile != null){
            
            int datasetSize = 0;
            boolean bgCorrect = false;

            // If ImageCache is open (MultiD data from current live session)
            if (isSeriesCurrentlyOpen()) {

                addLatestAcquisitionNameToList(mGui.getAcquisitionNames());

                setAcquisitionType(AndorCommon.SIGNAL);
                setDataType(isBgCorrected() ? 1 : 0);

                // The image is fetched at the given coordinates and processed through the same
                // steps as a live frame. Because the flag is true, each call also appends to
                // mTrackList.
                SetupImageData(mImgCache.getImage(_trackInfo.ch,_trackInfo.z,_trackInfo.t,_trackInfo.xy), true);
                InitialiseCurrentAcquisitionStruct();
                ProcessImage();
                AddProperties();

                mCurrentAcqStruct.setAcquisitionName(mAcqNames.get(mAcqNames.size() - 1));

                datasetSize = getTotalTrackInfo().GetTotalNumberFrames();
                bgCorrect = isBgCorrected();

            } // Else if mSeriesFromFile is open
            else if (mSeriesFromFile != null) {
                
                setAcquisitionType(AndorCommon.SIGNAL);
                // Only t selects the struct, and it must lie within the file's range. The other
                // coordinates are ignored. The width and height are copied so later reads use this
                // struct's size.
                mCurrentAcqStruct = mSeriesFromFile[_trackInfo.t];
                iHeight = mCurrentAcqStruct.getTrackCount();
                iWidth = mCurrentAcqStruct.getWidth();

                datasetSize = mSeriesFromFile.length;
                bgCorrect = mCurrentAcqStruct.isBgCorrected();

            }

            mCurrentAcqStruct.setDatasetSize(datasetSize);
            mCurrentAcqStruct.setIndexInSeries(0);

            setAcquisitionStruct();
        }
    }
    
    @Override
    public boolean isSeriesCurrentlyOpen() {
        return mImgCache != null ? mImgCache.getIsOpen() : false;
    }
    
    /**
     * The array size comes from getTotalTrackInfo, and mTrackList supplies each frame's
     * coordinates. Tags are read inline instead of through SetupImageData, so mTrackList does not
     * grow. The shared image fields are left holding the last frame's values. Any failure is
     * logged and null is returned.
     */
    private AcquisitionStruct[] getArrayOfStructsFromImageCache() {

        int numFrames = getTotalTrackInfo().GetTotalNumberFrames();
        AcquisitionStruct[] imgs = new AcquisitionStruct[numFrames];
        // Every image read back belongs to the series, even after a later single frame
        mIsAcquisition = true;
        
        try {

            for (int indx = 0; indx < numFrames; indx++) {

                TrackInfo track = mTrackList.get(indx);
                imgs[indx] = new AcquisitionStruct(AndorCommon.SIGNAL, mCurrentReadModeInt, iHeight, iWidth);
                
                setCurrentImage(mImgCache.getImage(track.ch,track.z,track.t,track.xy));

                imgs[indx].setAcquisitionMode(AndorCommon.KINETIC);
                
                mExposure = MDUtils.getExposureMs(mCurrentImg.tags);
                iWidth = MDUtils.getWidth(mCurrentImg.tags);
                iHeight = MDUtils.getHeight(mCurrentImg.tags);

                iFrameIndex = MDUtils.getFrameIndex(mCurrentImg.tags);
                iChannelIndex = MDUtils.getChannelIndex(mCurrentImg.tags);
                iXYIndex = MDUtils.getPositionIndex(mCurrentImg.tags);
                iZIndex = MDUtils.getSliceIndex(mCurrentImg.tags);
                
                mChannelName = MDUtils.getChannelName(mCurrentImg.tags);
                
                mZPosition = MDUtils.getZPositionUm(mCurrentImg.tags);
                mXPosition = MDUtils.getXPositionUm(mCurrentImg.tags);
                mYPosition = MDUtils.getYPositionUm(mCurrentImg.tags);
                
                InitialiseAcquisitionStruct(imgs[indx]);
                
                AddProperties(imgs[indx]);
                imgs[indx].mData = PopulateAllTracks();
                // The flag was set from isBgCorrected by AddProperties, so correction uses the
                // background stored now.
                if (imgs[indx].isBgCorrected()) {
                    imgs[indx].mData = getBgCorrectedData(imgs[indx].mData);
                }
                
            }

            return imgs;
        } catch (Exception ex) {
                ReportingUtils.logError(ex);
        }
        return null;
    }
    
    /**
     * Does nothing without an ROI. mROIEnd is exclusive, so the last index is mROIEnd − 1. For
     * example, bounds 100 to 150 give 50 values with xEnd = 149.
     */
    private void setFWHMProperties(){
       
        if(isROIPresent()){
            setFWHMProperties(mROIData, mROIStart, mROIEnd - 1);
        }
     
    }
    
    /**
     * values[0] holds pixel xStart, and xEnd is inclusive. Null values publish all six keys as 0.
     * Under Pixel calibration the calibrated width is measured in pixels, the same as the pixel
     * width. Observers receive a new HashMap.
     */
    @Override
    public void setFWHMProperties(double[] values, int xStart, int xEnd){
     
        double pix = 0;
        double calib = 0;
        double max = 0;
        double area = 0;
        double correct_area = 0;
        double sigNoise = 0;
        
        HashMap<String, Double> fwhmProps = new HashMap<String, Double>();
        
        if(values != null){
                
                mIsCalibrated = Calibration.getInstance().GetCalibrationType() != CalibrationType.Pixel;
                setFWHMPixel(calcFWHM(values, xStart, xEnd, false));
                setFWHMCalib(calcFWHM(values, xStart, xEnd, mIsCalibrated));                
                setFWHMMax(calcFWHMMax(values, xEnd - xStart + 1, xStart));
                setFWHMArea(calcArea(values, 0, xEnd - xStart, false));
                setFWHMCorrectArea(calcArea(values, 0, xEnd - xStart, true));            
                setSignalToNoise(calcSignalToNoise(values, xEnd - xStart + 1));
            
            pix = mFWHMPixel;
            calib = mFWHMCalib;
            max = mFWHM_Max;
            area = mFWHMArea;
            correct_area = mFWHMCorrectArea;
            sigNoise = mFWHMSigToNoise;
        }
        
        fwhmProps.put("fwhm_pixel", pix);
        fwhmProps.put("fwhm_calib", calib);
        fwhmProps.put("fwhm_max", max);
        fwhmProps.put("fwhm_area", area);
        fwhmProps.put("fwhm_correct_area", correct_area);
        fwhmProps.put("fwhm_signal_to_noise", sigNoise);
                      
        setChanged();
        notifyObservers(fwhmProps);
        
  
    }

    private void clearSeriesFromFile() {
        mSeriesFromFile = null;
        mSeriesFileOpen = false;
    }

    /**
     * Subtracts a straight baseline through the two end samples and halves the largest absolute
     * deviation to get the half height. It then scans inward from each end to where the deviation
     * first exceeds half height, interpolating between neighbouring samples. For example, with
     * xStart 10, xEnd 14 and values 0, 2, 4, 2, 0: the peak is 4 and half is 2, so w1 = 12 − 2/2 =
     * 11, w2 = 12 + 2/2 = 13 and the width is 2.
     */
    private double calcFWHM(double[] values, int xStart, int xEnd, boolean calcNM) {

        double fraction = 0.5;

        int i, j;
        double temp = 0.0;

        double yStart = 0.0, yEnd = 0.0;
        double w1, w2;
        double m = 0.0, c = 0.0; //y = mx + c

        double peak = 0.0;
        double hp, temp1 = 0.0;     //temp1 holds previous y value
        double rval;
        
        // Assume that values holds data from nm 0 -> noElements on x-axis; therefore need to offset for start position
        int startOffset = xStart;

        // Windows whose ends are equal or adjacent return 0.
        if (xEnd == xStart || xEnd == xStart + 1) // If window is zero-size or one-size
        {
            return 0.0;
        }
        
        yStart = values[xStart - startOffset];
        yEnd = values[xEnd - startOffset];

        // The baseline removes a sloping background, so a peak on a ramp is measured from the ramp
        // rather than from zero.
        m = (yEnd - yStart) / (xEnd - xStart);
        c = yStart - (m * xStart);


        //Calculate peak value
        for (i = xStart; i <= xEnd; i++) {
            temp = values[i - startOffset] - (m * i) - c;
            if (Math.abs(temp) > Math.abs(peak)) {
                peak = temp;
            }
        }

        //Peak value fraction
        peak *= fraction;


        //Calc FWHM
        temp1 = 0.0;
        hp = peak;
        w1 = 0.0;
        w2 = 0.0;

        m = (yEnd - yStart) / (xEnd - xStart);
        c = yStart - (m * xStart);

        for (i = xStart; i <= xEnd; i++) {
            temp = values[i - startOffset] - (m * i) - c;

            if (Math.abs(temp) > Math.abs(hp)) {
                break; //out of 'for(i = xStart; i <= xEnd; i++)'
            }

            temp1 = temp;
        }

        // w1 stays 0 when the two compared deviations are equal. The same applies to w2 below.
        if (Math.abs(temp - temp1) != 0.0) {
            w1 = i - (Math.abs(hp - temp) / Math.abs(temp - temp1));
        }
        
        for (j = xEnd; j >= xStart; j--) {
            temp = values[j - startOffset] - (m * j) - c;
            if (Math.abs(temp) > Math.abs(hp)) {
                break;
            }

            temp1 = temp;
        }

        if (Math.abs(temp - temp1) != 0.0) {
            w2 = j + (Math.abs(hp - temp) / Math.abs(temp - temp1));
        }
        
        if (calcNM) { // Stop calculation of actual wavelength if only in pixels
            if (w1 > 0 && w1 < 1) {
                // didn't get to find w1 because adjacent value was past starting value
                w1 = 1;
            }
            // Without a valid calibration, getXCal truncates the fractional pixel to an index.
            w1 = getXCal(w1);
            w2 = getXCal(w2);
        }

        rval = Math.abs(w2 - w1);


        return rval;

    }

    /**
     * Trapezoid area over whole indexes a to b of values, with unit spacing; a and b are
     * truncated. With corrected set, the trapezoid under the straight line joining the end
     * points is removed. Example: values 1,3,1 from 0 to 2 give area 4, corrected 2.
     */
    private double calcArea(double[] values, double a, double b, boolean corrected) {
        double rval = 0;
        int xs, xe;
        double ta, tb;
        double x1, x2;

        double area = 0;

        // Returns 0 when a and b are equal or truncate to the same index.
        if (a == b || ((xs = (int) a) == (xe = (int) b))) {
            return (rval); // no pixels for this bunch
        }

        ta = values[xs];
        tb = values[xe];

        x1 = xs;
        x2 = xs + 1;

        for (int i = xs; i < xe; i++) {
            // Each step adds twice a trapezoid's area. The total is halved once at the end.
            area += (Math.abs(x2 - x1) * (values[i] + values[i + 1]));
            x1 = x2;
            x2 = i + 2;
        }
        if (corrected) { //Take account of assuming that boundaries of 'a' and 'b' values have 0 value in y... this removes this area
            // This is twice the trapezoid under the line joining the end values, matching the
            // doubled sum above.
            area -= (ta + tb) * (xe - xs);    //sub this much area
        }
        rval = area / 2;  //got Area
        
        return rval;

    }
    
    private void setFWHMPixel(double pixel){
        mFWHMPixel = pixel;
    }
    
    private void setFWHMCalib(double calib){
        mFWHMCalib = calib;
    }
    
    private void setFWHMMax(double max){
        mFWHM_Max = max;
    }
    
    private void setFWHMArea(double area){
        mFWHMArea = area;
    }

    private void setFWHMCorrectArea(double correctArea){        
        mFWHMCorrectArea = correctArea;
    }
    
    private void setSignalToNoise(double sigNoise){
        mFWHMSigToNoise = sigNoise;
    }
    
    
    public void setROIPresent(boolean present){
        mROIPresent = present;
    }
    
    public boolean isROIPresent(){
        return mROIPresent;
    }
    
    /**
     * start is inclusive and end exclusive. Set these before setROIData.
     */
    public void setROIBoundaries(int start, int end){
        mROIStart = start;
        mROIEnd = end;
    }
    
    /**
     * Copies only while the ROI flag is set. If end is past the data, Arrays.copyOfRange pads with
     * zeros. If start is past the data, it throws.
     */
    public void setROIData(double[] values){
        if(isROIPresent()){
            mROIData = Arrays.copyOfRange(values, mROIStart, mROIEnd);
        }
    }
    
    /**
     * Scans the first noValues entries; count only bounds the loop. Because the maximum starts at
     * 0, all-negative data gives 0.
     */
    private double calcFWHMMax(double[] values, int noValues, int xStart){

        double max = 0;
        for(int i = 0, count = xStart; count < xStart + noValues; i++, count++){
            if(values[i] > max){
                max = values[i];
            }
        }
        return max;
    }

    /**
     * With noValues of 0 this returns 0/0, which is NaN.
     */
    private double calcMean(double[] values, int noValues) {

        double total = 0;
        int ValsUsed = 0;

        for (int i = 0; i < noValues; i++) {
            total += values[i];
            ValsUsed++;
        }
        return total / ValsUsed;
    }

    /**
     * Population standard deviation, dividing by N. For example, 2 and 4 with mean 3 give
     * sqrt(2/2) = 1. With fewer than 2 values the total is 0, so the result is 0.
     */
    private double calcStdDev(double[] values, int noValues, double mean) {
        
        double total = 0;
        int ValuesUsed = 0;
        for (int i = 0; i < noValues; i++) {
            double value = values[i] - mean;
            total += (value * value);
            ValuesUsed++;
        }
        double stdDev;

        if (noValues < 2) {
            stdDev = Math.sqrt(total);
        } else {
            stdDev = Math.sqrt(total / ValuesUsed);
        }

        return stdDev;

    }

    /**
     * Mean divided by standard deviation, for example 3/1 = 3 for the values 2 and 4. A result of
     * 0 is returned unless both are positive, which also covers NaN.
     */
    private double calcSignalToNoise(double[] values, int noValues){
        double mean = calcMean(values, noValues);
        double stdDev = calcStdDev(values, noValues, mean);

        double retVal;
        if(mean > 0.0 && stdDev > 0.0){
            retVal = mean/stdDev;
        }
        else{
            retVal = 0.0;
        }
        
        return retVal;
    }  
    
    /**
     * Drops the cache reference without closing it and clears the track list, so the next MultiD
     * run starts from empty.
     */
    public void resetAcquisitionCache(){
        mImgCache = null;
        mTrackList.clear();
    }
    
    /**
     * Without a valid calibration, this returns the current struct's first-track x value at the
     * truncated index. For example, pixel 4.7 → index 4 → 5, because x values are 1-based.
     */
    @Override
    public double getXCal(double pixel) {

        double calibratedPixel = 0.0;       
                
        if (Calibration.getInstance().IsValid()) {            
            calibratedPixel = Calibration.getInstance().getXCal(pixel);
        } else {
            calibratedPixel = mCurrentAcqStruct.mData[0][0][(int) pixel];
        }
        
        return calibratedPixel;
    }

    
    private double convertPixelToNm(double pixel) {

        double rval = 0;

        rval = mXCal[0] + mXCal[1] * pixel + mXCal[2] * pixel * pixel + mXCal[3] * pixel * pixel * pixel;

        return rval;
    }
}
