/*
 * Stand-in for Micro-Manager's device core, mmcorej.CMMCore (not Micro-Manager's code). It holds
 * simulated devices: a camera behind a spectrograph ("Andor Shamrock"), an XY stage ("DXYStage"),
 * a focus stage and a channel group. A snap makes a 16-bit frame from the dark offset, noise and,
 * with the shutter open, a few emission lines placed through the spectrograph's calibration plus a
 * sample band that moves with stage position and channel, scaled by the exposure.
 */
package mmcorej;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;

public class CMMCore
{
	private static final String CAMERA = "Camera";
	private static final String SPECTROGRAPH = "Andor Shamrock";
	private static final String XY_STAGE = "DXYStage";
	private static final String FOCUS = "ZStage";
	private static final String CHANNEL_GROUP = "Channel";
	private static final int WIDTH = 1024;
	private static final int IMAGE_ROWS = 4;
	private static final double DARK_OFFSET = 100;
	private static final double NOISE = 3;
	/** Emission lines (nm) and their counts per ms at the peak */
	private static final double[] LINES = {435.8, 486.1, 546.1, 577.0};
	private static final double[] LINE_RATES = {60, 35, 90, 45};

	private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, DeviceType> mTypes = new HashMap<String, DeviceType>();
	private final Random mRandom = new Random();
	private Consumer<String[]> mPropertyListener;
	private double mX, mY, mZ;
	private int mChannelIndex;
	private short[] mImage;
	private int mImageHeight;

	public CMMCore()
	{
		addDevice(CAMERA, DeviceType.CameraDevice, "Camera", "Simulated CCD", "Exposure", "20.0",
				"ReadMode", "FVB", "Region of Interest", "Full Image", "Shutter", "Open");
		addDevice(SPECTROGRAPH, DeviceType.GenericDevice, "Shamrock Serial No.", "SR-0001",
				"Grating", "300 lines/mm", "Centre wavelength", "500.000", "Rayleigh wavelength", "532.000",
				"No. of Detector Pixels", Integer.toString(WIDTH), "Calibration Coefficients", "");
		addDevice(XY_STAGE, DeviceType.XYStageDevice);
		addDevice(FOCUS, DeviceType.StageDevice);
	}

	private void addDevice(String label, DeviceType type, String... props)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < props.length; i += 2)
			values.put(props[i], props[i + 1]);
		mDevices.put(label, values);
		mTypes.put(label, type);
	}

	/** The host listens here for changed property values: {device, property, value}. */
	public void setPropertyListener(Consumer<String[]> listener)
	{
		mPropertyListener = listener;
	}

	private Map<String, String> device(String label) throws Exception
	{
		Map<String, String> props = mDevices.get(label);
		if (props == null)
			throw new Exception("No device with label \"" + label + "\"");
		return props;
	}

	public String getCameraDevice()
	{
		return CAMERA;
	}

	public String getXYStageDevice()
	{
		return XY_STAGE;
	}

	public String getChannelGroup()
	{
		return CHANNEL_GROUP;
	}

	public DeviceType getDeviceType(String label) throws Exception
	{
		device(label);
		return mTypes.get(label);
	}

	public void waitForDevice(String label) throws Exception
	{
		device(label);
	}

	public StrVector getAvailableDevices(String library)
	{
		StrVector devices = new StrVector();
		if (library.equals("AndorShamrock"))
			devices.add(SPECTROGRAPH);
		return devices;
	}

	public synchronized boolean hasProperty(String label, String propName) throws Exception
	{
		return device(label).containsKey(propName);
	}

	public synchronized String getProperty(String label, String propName) throws Exception
	{
		String value = device(label).get(propName);
		if (value == null)
			throw new Exception("Device \"" + label + "\" has no property \"" + propName + "\"");
		if (propName.equals("Calibration Coefficients"))
		{
			double[] c = getCoefficients();
			value = String.format(Locale.ROOT, "%.6f %.6f %.9f %.12f", c[0], c[1], c[2], c[3]);
		}
		return value;
	}

	public void setProperty(String label, String propName, String propValue) throws Exception
	{
		String old;
		synchronized (this)
		{
			old = getProperty(label, propName);
			if (label.equals(SPECTROGRAPH) && propName.endsWith("wavelength"))
				propValue = String.format(Locale.ROOT, "%.3f", Double.parseDouble(propValue));
			device(label).put(propName, propValue);
		}
		if (!old.equals(propValue) && mPropertyListener != null)
			mPropertyListener.accept(new String[] {label, propName, propValue});
	}

	/**
	 * c0..c3 of the pixel-to-nm cubic: the centre wavelength falls on the middle pixel, and the
	 * grating's groove density sets the dispersion (300 lines/mm gives 0.2 nm per pixel).
	 */
	private double[] getCoefficients()
	{
		Map<String, String> sr = mDevices.get(SPECTROGRAPH);
		double centre = Double.parseDouble(sr.get("Centre wavelength"));
		double lines = Double.parseDouble(sr.get("Grating").split(" ")[0]);
		double dispersion = 60.0 / lines;
		double curvature = -2.0e-6 * dispersion;
		double mid = WIDTH / 2;
		return new double[] {centre - dispersion * mid - curvature * mid * mid, dispersion + 2 * curvature * mid, -curvature, 0.0};
	}

	public long getImageWidth()
	{
		return WIDTH;
	}

	public synchronized double getXPosition(String label) throws Exception
	{
		checkXYStage(label);
		return mX;
	}

	public synchronized double getYPosition(String label) throws Exception
	{
		checkXYStage(label);
		return mY;
	}

	public double getXPosition() throws Exception
	{
		return getXPosition(XY_STAGE);
	}

	public double getYPosition() throws Exception
	{
		return getYPosition(XY_STAGE);
	}

	private void checkXYStage(String label) throws Exception
	{
		if (mTypes.get(label) != DeviceType.XYStageDevice)
			throw new Exception("\"" + label + "\" is not an XY stage");
	}

	public synchronized void setXYPosition(double x, double y)
	{
		mX = x;
		mY = y;
	}

	public synchronized double getPosition()
	{
		return mZ;
	}

	public synchronized void setPosition(double z)
	{
		mZ = z;
	}

	public synchronized void setChannel(int index)
	{
		mChannelIndex = index;
	}

	public synchronized String getChannelName()
	{
		return "Ch" + (mChannelIndex + 1);
	}

	/**
	 * Exposes one frame: one row in "FVB" read mode, IMAGE_ROWS rows (tracks) otherwise, each
	 * lower row receiving a quarter more light than the one above.
	 */
	public synchronized void snapImage() throws Exception
	{
		Map<String, String> cam = device(CAMERA);
		double exposure = Double.parseDouble(cam.get("Exposure"));
		boolean open = "Open".equals(cam.get("Shutter"));
		mImageHeight = "FVB".equals(cam.get("ReadMode")) ? 1 : IMAGE_ROWS;
		double[] c = getCoefficients();
		short[] pix = new short[WIDTH * mImageHeight];
		for (int i = 0; i < WIDTH; i++)
		{
			double p = i + 1;
			double light = open ? exposure * lightAt(c[0] + c[1] * p + c[2] * p * p + c[3] * p * p * p) : 0;
			for (int row = 0; row < mImageHeight; row++)
			{
				double counts = DARK_OFFSET + mRandom.nextGaussian() * NOISE + light * (1 + 0.25 * row);
				pix[row * WIDTH + i] = (short) Math.max(0, Math.min(65535, Math.round(counts)));
			}
		}
		mImage = pix;
	}

	private double lightAt(double nm)
	{
		double light = 0;
		for (int k = 0; k < LINES.length; k++)
			light += LINE_RATES[k] * gauss(nm - LINES[k], 0.6);
		double band = 520 + mX / 10 + 20 * mChannelIndex + mZ;
		return light + 8 * gauss(nm - band, 15);
	}

	private static double gauss(double d, double sigma)
	{
		return Math.exp(-0.5 * (d / sigma) * (d / sigma));
	}

	/** The last snapped frame with the tags the core knows: size, pixel type, exposure, channel, positions. */
	public synchronized TaggedImage getTaggedImage() throws Exception
	{
		if (mImage == null)
			throw new Exception("No image has been snapped");
		JSONObject tags = new JSONObject();
		tags.put("Width", WIDTH);
		tags.put("Height", mImageHeight);
		tags.put("PixelType", "GRAY16");
		tags.put("Exposure-ms", Double.parseDouble(device(CAMERA).get("Exposure")));
		tags.put("Channel", getChannelName());
		tags.put("XPositionUm", mX);
		tags.put("YPositionUm", mY);
		tags.put("ZPositionUm", mZ);
		return new TaggedImage(mImage, tags);
	}
}
