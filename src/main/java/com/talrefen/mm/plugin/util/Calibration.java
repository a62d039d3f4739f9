/*
 * Turns detector pixel positions into chart x-axis values through one shared instance. The
 * constructor asks the Micro-Manager core for AndorShamrock devices, keeps the first, reads its
 * calibration through Update, and switches from pixel to wavelength mode only when that read
 * leaves the object valid. getXCal switches on the current type; the wavelength, Raman and eV
 * branches all start from the cubic in convertPixelToNm, so they use whatever coefficients and
 * Rayleigh wavelength Update or the setters last stored.
 */
package com.talrefen.mm.plugin.util;

import com.talrefen.mm.plugin.core.CalibrationType;

import java.util.StringTokenizer;

import mmcorej.StrVector;

import org.micromanager.MMStudio;

public class Calibration {

	private static final double CMCVRT =1.0E-7;
	private static final double EVCRT = 1239.852;
	
	private double mCalibrationCoefficients[] = {0.0,0.0,0.0,0.0};
	private double mRayleighWavelength = 0.0;

	private CalibrationType mCalibrationType = CalibrationType.Pixel;

	private boolean mbValid = false;
	
	private String mShamrockDeviceName = null;

	private static Calibration instance = null;

	protected Calibration() {
		// Initialisation code
		StrVector strings = null;
		try {
			strings = MMStudio.getInstance().getCore().getAvailableDevices("AndorShamrock");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// With no device found the name stays null, Update returns at once and the type stays
		// Pixel.
		if(strings != null && strings.size() > 0)
		{
			mShamrockDeviceName = strings.get(0);
			
			Update();
			if(mbValid)
			{
				mCalibrationType = CalibrationType.Wavelength;
			}
		}
	}
	
	public void Update()
	{
		if(mShamrockDeviceName == null)
			return;

		try {
			
			// The property is split on whitespace into four numbers; fewer tokens or a bad number
			// throws and is printed, which leaves any coefficients already parsed in place and
			// mbValid unchanged.
			StringTokenizer st = new StringTokenizer(MMStudio.getInstance().getCore().getProperty(mShamrockDeviceName, "Calibration Coefficients"));

			mCalibrationCoefficients[0] = Double.parseDouble(st.nextToken());
			mCalibrationCoefficients[1] = Double.parseDouble(st.nextToken());
			mCalibrationCoefficients[2] = Double.parseDouble(st.nextToken());
			mCalibrationCoefficients[3] = Double.parseDouble(st.nextToken());

			mRayleighWavelength = Double.parseDouble(MMStudio.getInstance().getCore().getProperty(mShamrockDeviceName, "Rayleigh wavelength"));
			// Valid only when the centre wavelength and the detector pixel count are both
			// positive.
			if(Double.parseDouble(MMStudio.getInstance().getCore().getProperty(mShamrockDeviceName, "Centre wavelength")) > 0.0 && Integer.parseInt(MMStudio.getInstance().getCore().getProperty(mShamrockDeviceName, "No. of Detector Pixels")) > 0)
				mbValid = true;
			else
				mbValid = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double[] GetCalibrationCoefficients() {
		// Returns the stored array itself, so a caller's edits change later conversions.
		return mCalibrationCoefficients;
	}

	public void SetCalibrationCoefficients(double[] _coeffs)
	{
		mCalibrationCoefficients = _coeffs;
	}

	public double GetRayleighWavelength()
	{
		return mRayleighWavelength;
	}

	public void SetRayleighWavelength(double _rayleighWavelength)
	{
		mRayleighWavelength = _rayleighWavelength;
	}

	public CalibrationType GetCalibrationType()
	{
		return mCalibrationType;
	}

	public void SetCalibrationType(CalibrationType _calibrationType)
	{
		mCalibrationType = _calibrationType;
	}

	/**
	 * Created lazily, so the device query runs on the first call.
	 */
	public static Calibration getInstance() {
		if(instance == null) {
			instance = new Calibration();
		}
		return instance;
	}

	public double getXCal(double pixel)
	{
		double retVal;
		switch(mCalibrationType)
		{
		case Pixel:
			//Pixel
			retVal = pixel;
			break;
		case Wavelength:
			//Wavelength
			retVal = convertPixelToNm(pixel);
			break;
		case Raman:
			//Raman
			double nmValue = convertPixelToNm(pixel);
			// Example: 550 nm against a 532 nm Rayleigh wavelength gives 18 / (550 * 532 * 1e-7),
			// about 615.
			retVal = (nmValue - mRayleighWavelength) / (nmValue * mRayleighWavelength * CMCVRT);
			break;
		case eV:
			//eV
			double nmValue1 = convertPixelToNm(pixel);
			retVal = EVCRT/nmValue1;
			break;
		default:
			//Pixel
			retVal = pixel;
			break;
		}
		return retVal;
	}

	private double convertPixelToNm(double pixel)
	{
		// Cubic in the pixel, so the array needs at least four coefficients; with {500, 0.1, 0,
		// 0}, pixel 100 gives 510.
		return (mCalibrationCoefficients[0])
			+(mCalibrationCoefficients[1] * pixel)
			+(mCalibrationCoefficients[2] * pixel * pixel)
			+(mCalibrationCoefficients[3] * pixel * pixel * pixel);
	}
	
	public String GetCalibrationTypeAsString() {
		String ret = "";
		switch(mCalibrationType)
		{
		case Pixel:
			ret = "Pixel";
			break;
		case Wavelength:
			ret = "Wavelength";
			break;
		case Raman:
			ret = "Raman";
			break;
		case eV:
			ret = "eV";
			break;
		default:
			ret = "Pixel";
			break;
		}
		return ret;
	}

	public void SetValid(boolean b) {
		mbValid = b;
	}
	
	public boolean IsValid() {
		return mbValid;
	}

}
