package com.talrefen.mm.plugin.util;

import java.util.Arrays;

/**
 * Shared constants and index lookups. The lookups do no bounds checking, so an index outside the
 * array throws ArrayIndexOutOfBoundsException.
 */
public class AndorCommon 
{
	//arrays of days and months
	private static final String[] days = {"Sun","Mon","Tues","Wed",
		"Thurs","Fri","Sat"};
	private static final String[] months = {"Jan","Feb","March","Apr",
		"May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
	/**
	 * Holds comma, tab, semicolon and space in that order. The single constants below are not
	 * final, so reassigning one does not change this array.
	 */
	public static String[] SEPARATORS = {",","\t",";"," "};
	
	public static String COMMA = ","; 
	public static String TAB = "\t";
	public static String SEMI_COLON = ";";
	public static String SPACE = " ";
	
	public static final int ASCII =1;
	
	//Camera properties
	public static final String SHUTTER_PROP = "Shutter";
	public static final String SHUTTER_PROP_INTERNAL = "Shutter (Internal)";
	public static final String SHUTTER_OPEN = "Open";
	public static final String SHUTTER_CLOSED = "Closed";
	public static final int SIGNAL = 0;
	public static final int BACKGROUND = 1;
	public static final int LIVE = 2;
	/**
	 * Shares the value 2 with LIVE, so the int alone cannot tell the two apart.
	 */
	public static final int BACKGROUND_CORRECT = 2;
	public static final int FVB = 0;
	public static final int IMAGE = 1;
	public static final int SINGLE = 0;
	public static final int KINETIC = 1;
	/**
	 * Positions match SIGNAL, BACKGROUND and LIVE.
	 */
	public static final String[] ACQTYPES = {"Signal","Background","Live"};
	public static final String READMODE_FVB = "FVB";
	public static final String READMODE_IMAGE = "Image";
	/**
	 * Positions match FVB and IMAGE.
	 */
	public static final String[] READMODES = {"Full Vertical Binning","Image"};
	/**
	 * Positions match SINGLE and KINETIC.
	 */
	public static final String[] ACQMODES = {"Single Scan","Kinetics"};
	/**
	 * Index 0 is "No" and 1 is "Yes", so false maps to 0.
	 */
	public static final String[] NO_OR_YES = {"No","Yes"};
	
	public static final String[] DATATYPES = {"Counts","Counts (Bg Corrected)"};
	
	public static final String CAMERA_PROP = "Camera";
	public static final String EXPOSURE_PROP = "Exposure";
	public static final String READMODE_PROP = "ReadMode";
	public static final String ROI_PROP = "Region of Interest";
	
	//Shamrock properties
	public static final String SHAMROCK_DEVICE = "Andor Shamrock";
	public static final String SERIAL_PROP = "Shamrock Serial No.";
	public static final String GRATING_PROP = "Grating";
	public static final String CENTREWAVE_PROP = "Centre wavelength";
	public static final String RAYLEIGHWAVE_PROP = "Rayleigh wavelength";
	public static final String SHAMCOEFFS = "Andor Shamrock-Calibration Coefficients";
	
	//Stage properties
	/*
	 * TODO: This assumes that the currently loaded stage is an Andor stage.
	 * Other stages and their hardware control may need to be supported,
	 * which will require amending this at some point.
	 */
	public static final String STAGE_DEVICE = "DXYStage";
	public static final String STAGE_NAME_PROP = "Name";
	
	//Enum type; int representations of property types
	public static final int MAX_PROP = 0;
	public static final int FWHM_PIXEL_PROP = 1;
	public static final int FWHM_CALIB_PROP = 2;
	
	public static final String FWHM_PIXEL_NAME = "fwhm_pixel";
	public static final String FWHM_CALIB_NAME = "fwhm_calib";
	public static final String FWHM_MAX_NAME = "fwhm_max";
	public static final String FWHM_AREA = "fwhm_area";
	public static final String FWHM_CORRECT_AREA = "fwhm_correct_area";
	public static final String FWHM_SIGNAL_NOISE = "fwhm_signal_to_noise";
	
	//HTML formatting
	public static final String START_HTML = "<html>";
	public static final String END_HTML = "</html>";
	public static final String START_BOLD = "<b>";
	public static final String END_BOLD = "</b>";
	
	/**
	 * @param index Index of day
	 * @return Weekday name, index 0 being Sunday
	 */
	public static String getDayOfWeekByIndex(int index)
	{
		// Valid range is 0 to 6. Calendar.SUNDAY is 1, so a Calendar DAY_OF_WEEK value needs 1
		// subtracted first.
		return days[index];
	}
	
	/**
	 * @param index Index of month
	 * @return Month of year based on Java.Util.Calendar's month integer values
	 */
	public static String getMonthOfYearByIndex(int index)
	{
		// Calendar.JANUARY is 0, so a Calendar MONTH value maps directly. Valid range is 0 to 11.
		return months[index];
	}
	
	/**
	 * @param index of Acq type
	 * @return Acq type
	 */
	public static String getAcqTypeByIndex(int index){
		// The index is SIGNAL, BACKGROUND or LIVE.
		return ACQTYPES[index];
	}
	
	/**
	 * @param index
	 * @return Read mode type
	 */
	public static String getReadModeByIndex(int index){
		return READMODES[index];
	}
	
	/**
	 * @param index
	 * @return Acquisition mode
	 */
	public static String getAcquisitionModeByIndex(int index){
		return ACQMODES[index];
	}
	
	public static String getYesOrNoByIndex(int index){
		return NO_OR_YES[index];
	}

	/**
	 * Binary search of an axis that runs upwards or downwards. Returns the index of the value, or
	 * -(insertion point) - 1 when it lies between points, as Arrays.binarySearch does.
	 */
	public static int searchAxis(double[] axis, double value){
		if(axis.length > 1 && axis[0] > axis[axis.length - 1]){
			double[] mirrored = new double[axis.length];
			for(int i = 0; i < axis.length; i++) mirrored[i] = -axis[i];
			return Arrays.binarySearch(mirrored, -value);
		}
		return Arrays.binarySearch(axis, value);
	}

	public static boolean isNegative(double value){
		// Zero, -0.0 and NaN all return false.
		if(value < 0) return true;
		return false;
	}
}
