/*
 * Checks the rules the jobs rest on without the window where it can. That covers background
 * subtraction, the ASCII format for single spectra, image tracks and series, the four
 * calibrations, the FWHM figures, ROI input checks, series-control clamping, and data kept across
 * acquisitions. Some tests build structs by hand with spectrum() and call DataUtility, the core or
 * Calibration directly; the rest drive the window through PluginFixture. The core and Calibration
 * are shared singletons. Tests that swap slots or coefficients restore them in finally blocks, and
 * restoreCalibration puts the axis back after every test.
 */
package com.talrefen.mm.plugin;

import static com.talrefen.mm.plugin.PluginFixture.*;
import static org.junit.Assert.*;

import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.CalibrationType;
import com.talrefen.mm.plugin.core.DataUtility;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.util.TrackInfo;
import com.talrefen.mm.plugin.view.ControlPanel;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JScrollBar;
import javax.swing.JTextField;

import org.jfree.chart.plot.IntervalMarker;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.micromanager.api.ImageCache;

/** The rules the jobs rest on: arithmetic, file format, calibrations, checks and the series controls. */
public class RulesTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Rule
	public Timeout mTimeout = Timeout.seconds(120);

	/**
	 * Re-reads the calibration and goes back to wavelength, so a test that switched to pixel or eV
	 * cannot change the next test's axis.
	 */
	@After
	public void restoreCalibration()
	{
		Calibration.getInstance().Update();
		Calibration.getInstance().SetCalibrationType(CalibrationType.Wavelength);
	}

	/**
	 * A one-track struct with pixel numbers 1..n in mData[0][0] and the given counts in
	 * mData[0][1]. Stage X is ten times the frame, so round trips can check it; e.g. frame 3 gives
	 * 30.
	 */
	private static AcquisitionStruct spectrum(double[] counts, int frame, String channel)
	{
		AcquisitionStruct s = new AcquisitionStruct(counts.length, 1);
		for (int i = 0; i < counts.length; i++)
		{
			s.mData[0][0][i] = i + 1;
			s.mData[0][1][i] = counts[i];
		}
		s.setCamera("Simulated CCD");
		s.setExposureTime(12.5);
		s.setGrating("300 lines/mm");
		s.setShamrock("SR-0001");
		s.setWavelength(500);
		s.setRayleighWavelength(532);
		s.setChannelName(channel);
		s.setFrameIndex(frame);
		s.setXYStageX(10 * frame);
		return s;
	}

	/** Files in the test's folder that this process holds open (Linux). */
	private long openHandles() throws Exception
	{
		// toRealPath resolves a symlinked temp directory, so it compares equal to the targets the
		// fd links point at.
		Path root = mTmp.getRoot().toPath().toRealPath();
		// Each entry of /proc/self/fd is a symlink to what that descriptor has open; the stream is
		// closed by try-with-resources.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			return fds.filter(fd -> {
				try
				{
					return Files.readSymbolicLink(fd).startsWith(root);
				}
				catch (IOException ex)
				{
					// A descriptor closed between listing and reading throws, and is counted as
					// not open.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void backgroundIsSubtractedFromTheCountsAndNotFromTheAxis() throws Exception
	{
		open();
		// The test writes straight into the returned array and the core reads the change, so the
		// originals are put back in finally.
		AcquisitionStruct[] slots = core().getAcquisitionStructs();
		AcquisitionStruct signal = slots[0], background = slots[1];
		try
		{
			slots[0] = spectrum(new double[] {1200, 800, 50}, 0, "Ch1");
			slots[1] = spectrum(new double[] {200, 300, 60}, 0, "Ch1");
			double[][][] corrected = core().getBgCorrectedData();
			// Only counts are corrected; the x row keeps 1, 2, 3.
			assertArrayEquals(new double[] {1, 2, 3}, corrected[0][0], 0);
			// 1200−200, 800−300 and 50−60 give 1000, 500 and −10; negative results are kept, not
			// clipped.
			assertArrayEquals(new double[] {1000, 500, -10}, corrected[0][1], 0);
			double[][][] frame = spectrum(new double[] {300, 300, 300}, 1, "Ch1").mData;
			// A given frame is corrected against slot 1: 300 minus 200, 300 and 60 gives 100, 0
			// and 240.
			assertArrayEquals(new double[] {100, 0, 240}, core().getBgCorrectedData(frame)[0][1], 0);
		}
		finally
		{
			slots[0] = signal;
			slots[1] = background;
		}
	}

	@Test
	public void asciiSpectrumRoundTripsWithEachSeparator() throws Exception
	{
		open();
		Calibration.getInstance().SetCalibrationType(CalibrationType.Pixel);
		AcquisitionStruct s = spectrum(new double[] {101, 2500, 7, 64000}, 3, "Ch2");
		for (String separator : AndorCommon.SEPARATORS)
		{
			// Re-applied before each separator, so every round trip starts from the pixel axis.
			Calibration.getInstance().SetCalibrationType(CalibrationType.Pixel);
			File f = mTmp.newFile();
			assertEquals(0, new DataUtility().SaveAsASCII(s, f.getPath(), separator));
			List<String> lines = Files.readAllLines(f.toPath());
			// In pixel calibration the x column is the 0-based index, so the second row is "1" and
			// the counts are written without decimals.
			assertEquals("1" + separator + "2500", lines.get(1));
			assertTrue(lines.contains("Grating:" + separator + "300 lines/mm"));
			AcquisitionStruct[] read = new DataUtility().OpenFileASCII(f.getPath());
			assertEquals(1, read.length);
			// The read-back x row is therefore 0..3, not the 1..4 the struct held.
			assertArrayEquals(new double[] {0, 1, 2, 3}, read[0].mData[0][0], 0);
			assertArrayEquals(s.mData[0][1], read[0].mData[0][1], 0);
			assertEquals(12.5, read[0].getExposureTime(), 0);
			assertEquals("Simulated CCD", read[0].getCamera());
			assertEquals("Ch2", read[0].getChannelName());
			assertEquals(3, read[0].getFrameIndex());
			assertEquals(30.0, read[0].getXYStageX(), 0);
			assertEquals(532.0, read[0].getRayleighWavelength(), 0);
			assertEquals(4, read[0].getWidth());
			assertTrue(read[0].isReadFromFile());
		}
		// Zero means each save and open closed its file.
		assertEquals(0, openHandles());

		// A label missing from the file reads as empty, not as the first data row
		File f = mTmp.newFile();
		new DataUtility().SaveAsASCII(s, f.getPath(), ",");
		List<String> lines = Files.readAllLines(f.toPath());
		lines.removeIf(l -> l.startsWith("Acquisition Name:"));
		Files.write(f.toPath(), lines);
		assertEquals("", new DataUtility().OpenFileASCII(f.getPath())[0].getAcquisitionName());
	}

	@Test
	public void imageReadModeWritesOneRowPerTrack() throws Exception
	{
		open();
		// Two tracks of three points in image read mode.
		AcquisitionStruct s = new AcquisitionStruct(0, AndorCommon.IMAGE, 2, 3);
		s.mData[0][0] = new double[] {1, 2, 3};
		s.mData[0][1] = new double[] {10, 11, 12};
		s.mData[1][0] = new double[] {1, 2, 3};
		s.mData[1][1] = new double[] {20, 21, 22};
		File f = mTmp.newFile();
		assertEquals(0, new DataUtility().SaveAsASCII(s, f.getPath(), ","));
		List<String> lines = Files.readAllLines(f.toPath());
		// Image mode writes one row per track: the track number, then each count followed by the
		// separator, hence the trailing comma.
		assertEquals("1,10,11,12,", lines.get(0));
		assertEquals("2,20,21,22,", lines.get(1));
		assertTrue(lines.contains("Readout Mode:,Image"));
	}

	@Test
	public void asciiSeriesRoundTripsAndSplitsIntoAFolder() throws Exception
	{
		open();
		Calibration.getInstance().SetCalibrationType(CalibrationType.Pixel);
		AcquisitionStruct[] frames = {spectrum(new double[] {1, 2, 3}, 0, "Ch1"), spectrum(new double[] {4, 5, 6}, 1, "Ch2"),
			spectrum(new double[] {7, 8, 9}, 2, "Ch1")};
		// The series size is set on the first frame only.
		frames[0].setDatasetSize(3);
		File f = mTmp.newFile("run.asc");
		assertEquals(0, new DataUtility().SaveSeriesAsASCII(frames, f.getPath(), "\t", false));
		// The first series row is x 0, then each frame's count written as a double, each followed
		// by a tab.
		assertEquals("0\t1.0\t4.0\t7.0\t", Files.readAllLines(f.toPath()).get(0));
		AcquisitionStruct[] read = new DataUtility().OpenFileASCII(f.getPath());
		assertEquals(3, read.length);
		for (int i = 0; i < 3; i++)
		{
			assertArrayEquals(frames[i].mData[0][1], read[i].mData[0][1], 0);
			assertArrayEquals(new double[] {0, 1, 2}, read[i].mData[0][0], 0);
			assertEquals(i, read[i].getFrameIndex());
			assertEquals(frames[i].getChannelName(), read[i].getChannelName());
			assertEquals(10.0 * i, read[i].getXYStageX(), 0);
		}

		File folder = mTmp.newFolder("split");
		File location = new File(folder, "scan.asc");
		assertEquals(0, new DataUtility().SaveSeriesAsASCII(frames, location.getPath(), ",", true));
		// Splitting makes a folder named after the file, next to it, with frames numbered from 1,
		// so scan_2 holds frames[1].
		File second = new File(new File(folder, "scan"), "scan_2.asc");
		assertTrue(second.isFile());
		assertArrayEquals(frames[1].mData[0][1], new DataUtility().OpenFileASCII(second.getPath())[0].mData[0][1], 0);

		// A frame that cannot be written fails the whole save
		frames[2].setReadMode(-1);
		// Read mode −1 makes the third frame fail to save, and the call returns 1 even though the
		// first two frames may already have been written.
		assertEquals(1, new DataUtility().SaveSeriesAsASCII(frames, new File(folder, "bad.asc").getPath(), ",", true));
	}

	@Test
	public void calibrationsConvertPixelsToWavelengthRamanAndEv() throws Exception
	{
		open();
		Calibration c = Calibration.getInstance();
		double[] coefficients = c.GetCalibrationCoefficients();
		double rayleigh = c.GetRayleighWavelength();
		try
		{
			// At pixel 100 these give 500 + 10 + 1 + 0.1 = 511.1 nm. Against a 500 nm Rayleigh
			// line, Raman is 11.1 / (511.1 · 500e-7) ≈ 434.4 cm⁻¹ and eV is 1239.852 / 511.1 ≈
			// 2.426.
			c.SetCalibrationCoefficients(new double[] {500, 0.1, 1e-4, 1e-7});
			c.SetRayleighWavelength(500);
			c.SetCalibrationType(CalibrationType.Pixel);
			assertEquals(100, c.getXCal(100), 0);
			c.SetCalibrationType(CalibrationType.Wavelength);
			assertEquals(511.1, c.getXCal(100), 1e-9);
			c.SetCalibrationType(CalibrationType.Raman);
			assertEquals(11.1 / (511.1 * 500 * 1e-7), c.getXCal(100), 1e-6);
			c.SetCalibrationType(CalibrationType.eV);
			assertEquals(1239.852 / 511.1, c.getXCal(100), 1e-9);
		}
		finally
		{
			c.SetCalibrationCoefficients(coefficients);
			c.SetRayleighWavelength(rayleigh);
		}
	}

	@Test
	public void fwhmAreaAndSignalToNoiseOfAKnownPeak() throws Exception
	{
		reset();
		// An accepted ROI makes the FWHM table live; setFWHMProperties then fills it from the
		// synthetic peak.
		enterRoi("540", "552");
		// 1, 3, 5, 3, 1 at pixels 10 to 14: baseline 1, half height reached at 11 and 13
		core().setFWHMProperties(new double[] {1, 3, 5, 3, 1}, 10, 14);
		assertEquals(5, fwhmTable(0), 0);
		assertEquals(2, fwhmTable(1), 1e-9);
		// The calibrated width is the x distance between the two half-height pixels, 11 and 13.
		double dispersion = Calibration.getInstance().getXCal(13) - Calibration.getInstance().getXCal(11);
		assertEquals(dispersion, fwhmTable(2), 1e-4);
		// Trapezoids 2 + 4 + 4 + 2 give area 12; removing the baseline of 1 over the 4-pixel span
		// leaves 8.
		assertEquals(12, fwhmTable(3), 1e-9);
		assertEquals(8, fwhmTable(4), 1e-9);
		// Mean 2.6 over standard deviation sqrt(2.24) of all five values
		assertEquals(2.6 / Math.sqrt(2.24), fwhmTable(5), 1e-4);

		Calibration.getInstance().SetCalibrationType(CalibrationType.Pixel);
		core().setFWHMProperties(new double[] {1, 3, 5, 3, 1}, 10, 14);
		// On the pixel axis the calibrated width equals the pixel width, 2.
		assertEquals(2, fwhmTable(2), 1e-9);
	}

	@Test
	public void roiInputIsCheckedForNumbersAndSensorLimits() throws Exception
	{
		reset();
		DecimalFormat f = new DecimalFormat("#.####");
		// Every range error quotes the sensor limits starting from pixel 1's x value.
		String sensor = "(" + f.format(Calibration.getInstance().getXCal(1)) + ", ";
		enterRoiLater("abc", "552");
		assertTrue(answer("Error", "OK").contains("must be numeric"));
		enterRoiLater("300", "552");
		assertTrue(answer("Error", "OK").contains(sensor));
		enterRoiLater("540", "700");
		assertTrue(answer("Error", "OK").contains(sensor));
		enterRoiLater("552", "540");
		// A start above its end is rejected with the same range message as values beyond the
		// sensor.
		assertTrue(answer("Error", "OK").contains(sensor));

		// In eV the highest energy is at the first pixel
		onEdt(menuItem("eV")::doClick);
		// On the eV axis, pixel 1024 gives the lowest value and pixel 1 the highest, so the range
		// is quoted in that order.
		String ev = "(" + f.format(Calibration.getInstance().getXCal(1024)) + ", " + f.format(Calibration.getInstance().getXCal(1)) + ")";
		enterRoiLater("2.0", "2.5");
		assertTrue(answer("Error", "OK").contains(ev));
		// No rejected entry leaves an ROI behind.
		assertFalse(window().getFWHMPanel().isROIActive());
	}

	@Test
	public void roiEndsBetweenPointsAndOnADownwardEvAxis() throws Exception
	{
		MicrospecWindow w = reset();
		onEdt(menuItem("Pixel")::doClick);
		// One end exact, one between points: the insertion point, pixel 251
		enterRoi("150", "250.5");
		AcquisitionStruct s = press(button("Signal"));
		IntervalMarker m = w.getIntervalMarker();
		assertEquals(150, m.getStartValue(), 0);
		assertEquals(251, m.getEndValue(), 0);
		// The end marker sits at 251, while the maximum covers indices 149 to 249, i.e. pixels 150
		// to 250.
		assertEquals(max(s.mData[0][1], 149, 250), fwhmTable(0), 0);
		onEdt(w.getFWHMPanel().getButton("DeleteROI")::doClick);

		onEdt(menuItem("eV")::doClick);
		s = w.getCurrentAcquisitionStruct();
		double[] ev = s.mCalibratedData;
		// The 546.1 nm line, 2.27 eV, lies in 2.25 to 2.30 eV
		enterRoi("2.25", "2.30");
		double expected = 0;
		for (int i = 0; i < ev.length; i++)
			if (ev[i] >= 2.25 && ev[i] <= 2.30)
				expected = Math.max(expected, s.mData[0][1][i]);
		assertEquals(expected, fwhmTable(0), 0);
		// Over 1000 counts shows the lamp line really falls inside the ROI.
		assertTrue(expected > 1000);

		// The crosshair steps along the downward axis
		assertEquals(ev[512], w.getXYPlot().getDomainCrosshairValue(), 0);
		KeyEvent right = new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		onEdt(() -> {
			for (KeyListener l : w.getKeyListeners())
				l.keyPressed(right);
		});
		// Right moves to the next index even though its eV value is lower.
		assertEquals(ev[513], w.getXYPlot().getDomainCrosshairValue(), 0);
	}

	@Test
	public void seriesControlsClampTypedValuesAndIgnoreBarsSetByCode() throws Exception
	{
		open();
		ControlPanel panel = new ControlPanel("Kinetics");
		AtomicInteger reloads = new AtomicInteger();
		// Each notification counts as one reload, so the test can tell user edits from code
		// updates.
		panel.addObserver((o, arg) -> reloads.incrementAndGet());
		// TrackInfo fields are t, xy, ch and z in constructor order, as the assertion below reads
		// them.
		TrackInfo maximums = new TrackInfo(4, 2, 2, 0), track = new TrackInfo(2, 1, 1, 0);
		onEdt(() -> {
			panel.setMaximumTrackIndexes(maximums);
			panel.setTrackInfo(track);
		});
		// Bars set by code leave the given values as they are
		assertEquals("4 2 2 0", maximums.t + " " + maximums.xy + " " + maximums.ch + " " + maximums.z);
		assertEquals("2 1 1 0", track.t + " " + track.xy + " " + track.ch + " " + track.z);
		onEdt(panel::resetTracks);
		for (JScrollBar bar : find(panel.getPanel(), JScrollBar.class))
			assertEquals(1, bar.getMaximum());
		onEdt(() -> panel.setMaximumTrackIndexes(new TrackInfo(4, 0, 0, 0)));
		// Setting maximums from code must fire no reload.
		assertEquals(0, reloads.get());

		JTextField t = find(panel.getPanel(), JTextField.class).get(0);
		// With a maximum time index of 4, shown 1-based as 5: 9 clamps to 5, 0 to 1, 3 stays, and
		// a non-number restores 3. The stored index is the shown value minus 1.
		String[][] typed = {{"9", "5"}, {"0", "1"}, {"3", "3"}, {"x", "3"}};
		for (String[] entry : typed)
		{
			onEdt(() -> {
				t.setText(entry[0]);
				t.postActionEvent();
			});
			assertEquals(entry[1], t.getText());
			assertEquals(Integer.parseInt(entry[1]) - 1, panel.getTrackInfo().t);
		}
		// Each entry, even a clamped or rejected one, notifies at least once.
		assertTrue(reloads.get() >= typed.length);
	}

	@Test
	public void seriesFramesReachTheHostWhenTheirDisplayFails() throws Exception
	{
		reset();
		press(button("Background"));
		onEdt(menuItem("Background Correct")::doClick);
		press(button("Signal"));
		// A one-track background cannot correct four-track images, so showing each frame fails
		mmCore().setProperty("Camera", "ReadMode", "Image");
		// The series is run on the host engine directly, without the dialog.
		studio().getAcquisitionEngine().runAcquisition(2, 1, 1, 1);
		ImageCache cache = studio().getAcquisitionEngine().getImageCache();
		assertNotNull(cache.getImage(0, 0, 0, 0));
		// Both images reach the host's cache even though the plug-in could not display them.
		assertNotNull(cache.getImage(0, 0, 1, 0));
	}

	@Test
	public void acquisitionsWhileASeriesIsOpenKeepTheirData() throws Exception
	{
		MicrospecWindow w = reset();
		runMultiD(2, 1, 1, 1);
		AcquisitionStruct signal = core().getAcquisitionStructs()[0];
		AcquisitionStruct bg = press(button("Background"));
		// A background taken while a series is open leaves slot 0's signal in place, and the
		// window shows the background.
		assertSame(signal, core().getAcquisitionStructs()[0]);
		assertSame(bg, w.getCurrentAcquisitionStruct());

		File f = mTmp.newFile("series.asc");
		assertEquals(0, core().SaveSeriesAsASCII(f.getPath(), ",", false));
		// Open is called on the event thread directly, so the file's series is showing once the
		// call returns.
		onEdt(() -> core().Open(f.getPath()));
		assertTrue(w.getCurrentAcquisitionStruct().isReadFromFile());
		AcquisitionStruct s = press(button("Signal"));
		assertFalse(s.isReadFromFile());
		assertSame(s, core().getAcquisitionStructs()[0]);
		assertEquals(s.mData[0][1][400], w.getXYPlot().getDataset().getYValue(0, 400), 0);
		// A new signal replaces the opened series in slot 0 and on the plot, and hides the series
		// controls.
		assertFalse(w.getControlPanel().getPanel().isVisible());
	}
}
