/*
 * Runs each user-facing job of the plug-in end to end through its window. Every test starts from
 * open() or reset() in PluginFixture and drives buttons, menus, dialogs and key events on the
 * Swing event thread. It then checks the plotted dataset, the info-panel labels, device properties
 * or saved files against the AcquisitionStruct the core holds. Acquisitions go through press() or
 * acquire(), which return only once the window shows the core's new struct, so assertions never
 * read a half-updated plot. All tests share one host, core and window singleton, so state left by
 * one test is what reset() undoes for the next.
 */
package com.talrefen.mm.plugin;

import static com.talrefen.mm.plugin.PluginFixture.*;
import static org.junit.Assert.*;

import com.talrefen.mm.ScriptingInterface.MicrospectroscopyPlugin;
import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.view.FWHMInputDialog;
import com.talrefen.mm.plugin.view.FullWidthHalfMaxPanel;
import com.talrefen.mm.plugin.view.MicrospecWindow;
import com.talrefen.mm.plugin.view.OpenDialog;
import com.talrefen.mm.plugin.view.SaveDialog;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** One test for each job of the plug-in, run from its window on the stand-in host. */
public class PluginJobsTest
{
	/**
	 * A fresh directory per test, removed afterwards, so saved .asc files from one test never meet
	 * another's file names.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Bounds each test at 120 seconds; the fixture's own waits fail after 20 s, so a dialog that
	 * never appears fails the test instead of stalling the run.
	 */
	@Rule
	public Timeout mTimeout = Timeout.seconds(120);

	/**
	 * Mean over the half-open range [from, to); e.g. {1, 2, 3, 4} from 0 to 4 gives 10 / 4 = 2.5.
	 * An empty range divides 0.0 by 0 and yields NaN.
	 */
	private static double mean(double[] values, int from, int to)
	{
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += values[i];
		return sum / (to - from);
	}

	/**
	 * The strict comparison keeps the first of equal maxima, so {1, 5, 5} gives 1; an empty array
	 * returns 0.
	 */
	private static int argMax(double[] values)
	{
		int best = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] > values[best])
				best = i;
		return best;
	}

	@Test
	public void launchShowsTheWindowAndPickingAgainBringsItForward() throws Exception
	{
		MicrospecWindow w = open();
		assertEquals("Microspectroscopy Plugin", w.getTitle());
		for (String b : new String[] {"Open", "Save", "Multi-D", "Signal", "Background", "Live"})
			assertTrue(button(b).isShowing());
		JMenuBar bar = w.getJMenuBar();
		String menus = "";
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus += bar.getMenu(i).getText() + " ";
		// Each menu name is followed by a space, so the expected string ends with one.
		assertEquals("File Acquisition Calibration Help ", menus);
		JTabbedPane tabs = find(w.getContentPane(), JTabbedPane.class).get(0);
		assertEquals("Signal", tabs.getTitleAt(0));
		assertEquals("Background", tabs.getTitleAt(1));
		// One chart per tab, signal and background.
		assertEquals(2, find(w.getContentPane(), ChartPanel.class).size());
		assertTrue(w.getInfoPanel().isShowing());
		assertTrue(w.getFWHMPanel().isShowing());

		// Picking the host's item again must reuse the existing window, which assertSame checks
		// against the singleton.
		onEdt(() -> hostMenuItem().doClick());
		assertSame(w, window());
		assertTrue(w.isShowing());
	}

	@Test
	public void signalIsPlottedInTheCurrentCalibration() throws Exception
	{
		// reset() leaves exposure 20 ms, FVB read mode, centre 500 nm, wavelength calibration, no
		// background correction and no ROI, then takes a signal.
		MicrospecWindow w = reset();
		AcquisitionStruct s = press(menuItem("Signal"));
		assertEquals(0, s.getAcquisitionType());
		XYDataset d = w.getXYPlot().getDataset();
		assertEquals(1024, d.getItemCount(0));
		// Samples every 101st point (0, 101, … 1010). The dataset index is 0-based while getXCal
		// is given the 1-based pixel number, hence i + 1.
		for (int i = 0; i < 1024; i += 101)
		{
			assertEquals(s.mData[0][1][i], d.getYValue(0, i), 0);
			assertEquals(Calibration.getInstance().getXCal(i + 1), d.getXValue(0, i), 1e-9);
		}
		// The brightest line of the simulated lamp is at 546.1 nm
		assertEquals(546.1, d.getXValue(0, argMax(s.mData[0][1])), 0.25);
		assertEquals("Wavelength(nm)", w.getXYPlot().getDomainAxis().getLabel());
		// label() strips HTML tags and the caption, leaving only the value text.
		assertEquals("20.0", label(w.getInfoPanel(), "Exposure (ms):"));
		assertEquals("Simulated CCD", label(w.getInfoPanel(), "Camera:"));
		assertTrue(button("Save").isEnabled());
	}

	@Test
	public void backgroundIsADarkFrameOnItsOwnTab() throws Exception
	{
		MicrospecWindow w = reset();
		AcquisitionStruct bg = press(button("Background"));
		assertEquals(1, bg.getAcquisitionType());
		// The dark frame averages within 3 counts of 100, and no point reaches 130, so no lamp
		// line shows in it.
		assertEquals(100, mean(bg.mData[0][1], 0, 1024), 3);
		assertTrue(max(bg.mData[0][1], 0, 1024) < 130);
		assertEquals(1, find(w.getContentPane(), JTabbedPane.class).get(0).getSelectedIndex());
		// The camera's shutter property reads Open after the background is taken.
		assertEquals("Open", mmCore().getProperty("Camera", "Shutter"));
		assertTrue(menuItem("Background Correct").isEnabled());
	}

	@Test
	public void backgroundCorrectionSubtractsAndAsksWhenTheExposureDiffers() throws Exception
	{
		MicrospecWindow w = reset();
		press(button("Background"));
		// Toggling correction takes no acquisition, so it is clicked directly rather than through
		// press().
		onEdt(menuItem("Background Correct")::doClick);
		AcquisitionStruct s = press(button("Signal"));
		assertTrue(s.isBgCorrected());
		// Data type 1 marks counts that have had the background subtracted.
		assertEquals(1, s.getDataType());
		assertEquals(0, mean(s.mData[0][1], 0, 50), 3);
		assertEquals("Intensity (counts bg-correct)", w.getXYPlot().getRangeAxis().getLabel());

		// 40 ms differs from the background's 20 ms, so Signal raises a modal warning. The click
		// is queued with later() because invokeAndWait would block until the dialog closed.
		mmCore().setProperty("Camera", "Exposure", "40.0");
		later(button("Signal")::doClick);
		assertTrue(answer("Acquistion Warning", "No").contains("different"));
		// Answering No must take nothing. The pause gives a stray acquisition time to land before
		// assertSame checks that the old struct is still shown.
		Thread.sleep(300);
		assertSame(s, w.getCurrentAcquisitionStruct());
		// Both the click and the Yes sit inside acquire(), so the before-struct is captured ahead
		// of the click.
		AcquisitionStruct yes = acquire(() -> {
			later(button("Signal")::doClick);
			answer("Acquistion Warning", "Yes");
		});
		assertEquals(40.0, yes.getExposureTime(), 0);
	}

	@Test
	public void liveModePlotsFramesUntilStopped() throws Exception
	{
		MicrospecWindow w = reset();
		AcquisitionStruct first = w.getCurrentAcquisitionStruct();
		onEdt(button("Live")::doClick);
		assertTrue(studio().isLiveModeOn());
		// Waiting for two successive changes shows frames keep arriving, not just a single snap.
		waitUntil(() -> w.getCurrentAcquisitionStruct() != first);
		AcquisitionStruct second = w.getCurrentAcquisitionStruct();
		waitUntil(() -> w.getCurrentAcquisitionStruct() != second);
		onEdt(button("Live")::doClick);
		assertFalse(studio().isLiveModeOn());
		// After stopping, the first pause lets an in-flight frame land; the second must then see
		// no newer struct.
		Thread.sleep(300);
		AcquisitionStruct last = w.getCurrentAcquisitionStruct();
		Thread.sleep(300);
		assertSame(last, w.getCurrentAcquisitionStruct());
	}

	@Test
	public void multiDSeriesIsShownAndBrowsed() throws Exception
	{
		MicrospecWindow w = reset();
		AcquisitionStruct bg = press(button("Background"));
		// Two time points, two positions, one channel, one slice; the series must not overwrite
		// slot 1, where the background lives.
		runMultiD(2, 2, 1, 1);
		assertSame(bg, core().getAcquisitionStructs()[1]);
		AcquisitionStruct last = w.getCurrentAcquisitionStruct();
		assertEquals(0, last.getAcquisitionType());
		// The last image has 0-based frame index 1 and position index 1, and the host reports
		// stage X 100 for it.
		assertEquals(1, last.getFrameIndex());
		assertEquals(1, last.getXYIndex());
		assertEquals(100.0, last.getXYStageX(), 0);
		assertTrue(w.getControlPanel().getPanel().isShowing());
		List<JTextField> fields = find(w.getControlPanel().getPanel(), JTextField.class);
		// The first two fields are time and position, shown 1-based, so index 1 reads "2".
		assertEquals("2", fields.get(0).getText());
		assertEquals("2", fields.get(1).getText());

		// Back to the first time point at the same position
		AcquisitionStruct first = acquire(() -> onEdt(() -> {
			fields.get(0).setText("1");
			fields.get(0).postActionEvent();
		}));
		assertEquals(0, first.getFrameIndex());
		assertEquals(1, first.getXYIndex());
		assertEquals(100.0, first.getXYStageX(), 0);
	}

	/** The Save button's chooser and options dialog, as a user fills them in. */
	private static void save(File dir, String name, String tab, String separator, boolean separateFiles, String overwrite) throws Exception
	{
		later(button("Save")::doClick);
		// The chooser is modal, so the Save click is queued and the test polls until the chooser
		// shows.
		SaveDialog chooser = SaveDialog.getInstance();
		waitUntil(chooser::isShowing);
		// Approval is queued because it can open another modal window, either the overwrite prompt
		// or the options dialog.
		later(() -> {
			chooser.setSelectedFile(new File(dir, name));
			chooser.approveSelection();
		});
		// A null overwrite means no prompt is expected for a new file name.
		if (overwrite != null)
			answer("Existing file", overwrite);
		SaveDialog.ASCIISaveOptionsDialog options = chooser.getASCIISaveOptionsDialog();
		waitUntil(options::isShowing);
		Container c = options.getContentPane();
		onEdt(() -> {
			button(c, tab).doClick();
			button(c, separator).doClick();
			JCheckBox separate = find(c, JCheckBox.class).get(0);
			// The separate-files box is clicked only when its state differs, since a click toggles
			// it.
			if (separate.isSelected() != separateFiles)
				separate.doClick();
			button(c, "OK").doClick();
		});
		// Drains the event queue so that the work queued by OK has run before the caller reads the
		// file.
		onEdt(() -> {});
	}

	@Test
	public void saveWritesTheSpectrumAndItsMetadata() throws Exception
	{
		reset();
		AcquisitionStruct s = press(button("Signal"));
		File dir = mTmp.getRoot();
		save(dir, "spectrum", "Signal", "Semicolon", false, null);
		// The save appends .asc to the chosen name.
		List<String> lines = Files.readAllLines(new File(dir, "spectrum.asc").toPath());
		DecimalFormat x = new DecimalFormat("#.####");
		// The first data row pairs getXCal(0) with the counts at index 0, truncated to an int; row
		// 1023 is the last of the 1024 points. Metadata rows are label, separator, value.
		assertEquals(x.format(Calibration.getInstance().getXCal(0)) + ";" + (int) s.mData[0][1][0], lines.get(0));
		assertEquals(x.format(Calibration.getInstance().getXCal(1023)) + ";" + (int) s.mData[0][1][1023], lines.get(1023));
		assertTrue(lines.contains("Exposure Time:;20.0"));
		assertTrue(lines.contains("Acquisition Mode:;Single Scan"));
		assertTrue(lines.contains("Calibration Type:;Wavelength"));
		assertTrue(lines.contains("Camera:;Simulated CCD"));

		// The same name again asks before overwriting; the background goes to another file
		AcquisitionStruct bg = press(button("Background"));
		// Saving under the same name asks first; Yes replaces the file with the background,
		// written tab-separated.
		save(dir, "spectrum", "Background", "Tab", false, "Yes");
		lines = Files.readAllLines(new File(dir, "spectrum.asc").toPath());
		assertTrue(lines.get(0).endsWith("\t" + (int) bg.mData[0][1][0]));
		assertTrue(lines.contains("AcquisitionType:\tBackground"));

		// Closing the overwrite prompt or the options dialog with the window's close button saves nothing
		later(button("Save")::doClick);
		SaveDialog chooser = SaveDialog.getInstance();
		waitUntil(chooser::isShowing);
		later(() -> {
			chooser.setSelectedFile(new File(dir, "spectrum"));
			chooser.approveSelection();
		});
		Window prompt = showing(Window.class, "Existing file");
		// A WINDOW_CLOSING event does what the title bar's close button does.
		onEdt(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		onEdt(() -> {});
		// Closing the prompt returns the user to the chooser rather than ending the save.
		assertTrue(chooser.isShowing());
		onEdt(() -> {
			chooser.setSelectedFile(new File(dir, "closed"));
			chooser.approveSelection();
		});
		SaveDialog.ASCIISaveOptionsDialog options = chooser.getASCIISaveOptionsDialog();
		waitUntil(options::isShowing);
		onEdt(() -> options.dispatchEvent(new WindowEvent(options, WindowEvent.WINDOW_CLOSING)));
		onEdt(() -> {});
		// Neither close wrote anything: the earlier file is unchanged and no closed.asc exists.
		assertEquals(lines, Files.readAllLines(new File(dir, "spectrum.asc").toPath()));
		assertFalse(new File(dir, "closed.asc").exists());
	}

	@Test
	public void openSeriesSavesAsOneFileOrOneFilePerImage() throws Exception
	{
		reset();
		runMultiD(3, 1, 1, 1);
		File dir = mTmp.getRoot();
		save(dir, "series", "Signal", "Comma", false, null);
		List<String> lines = Files.readAllLines(new File(dir, "series.asc").toPath());
		// With three frames, each row holds x plus one count per frame, so four comma-separated
		// fields.
		assertEquals(4, lines.get(0).split(",").length);
		assertTrue(lines.contains("Total Frames:,3"));
		// The frame-index row ends with a trailing separator after the last index.
		assertTrue(lines.contains("Frame Index:,0,1,2,"));
		assertTrue(lines.contains("Acquisition Mode:,Kinetics"));

		// With separate files on, a folder named after the file gets frames numbered from 1, so
		// frames_2 holds frame index 1.
		save(dir, "frames", "Signal", "Space", true, null);
		for (int i = 1; i <= 3; i++)
			assertTrue(new File(dir, "frames" + File.separator + "frames_" + i + ".asc").isFile());
		lines = Files.readAllLines(new File(dir, "frames" + File.separator + "frames_2.asc").toPath());
		assertTrue(lines.contains("Frame Index: 1"));
	}

	/** The Open button's chooser, as a user picks a file. */
	private static void openFile(File f) throws Exception
	{
		later(button("Open")::doClick);
		// The chooser is modal, so the click is queued; approval runs on the event thread once the
		// chooser shows.
		OpenDialog chooser = OpenDialog.getInstance();
		waitUntil(chooser::isShowing);
		onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	@Test
	public void openShowsASavedSpectrumAndBrowsesASavedSeries() throws Exception
	{
		MicrospecWindow w = reset();
		AcquisitionStruct s = w.getCurrentAcquisitionStruct();
		File single = mTmp.newFile("single.asc");
		// Slot 0 is the signal; a return of 0 means the save succeeded.
		assertEquals(0, core().SaveAsASCII(0, single.getPath(), ","));
		openFile(single);
		AcquisitionStruct opened = w.getCurrentAcquisitionStruct();
		assertTrue(opened.isReadFromFile());
		assertArrayEquals(s.mData[0][1], opened.mData[0][1], 0);
		assertEquals(s.mData[0][1][700], w.getXYPlot().getDataset().getYValue(0, 700), 0);

		runMultiD(3, 1, 1, 1);
		File series = mTmp.newFile("series.asc");
		assertEquals(0, core().SaveSeriesAsASCII(series.getPath(), ",", false));
		// Row 10's column 1 holds the first frame's counts at point 10; it is read before opening
		// so it can be compared with the frame shown later.
		String[] row = Files.readAllLines(series.toPath()).get(10).split(",");
		openFile(series);
		// Opening a series shows its last frame, index 2.
		assertEquals(2, w.getCurrentAcquisitionStruct().getFrameIndex());
		JTextField t = find(w.getControlPanel().getPanel(), JTextField.class).get(0);
		// Typing 1 moves to frame index 0. Its value at point 10 must equal the column read from
		// the file, which ties columns to frames.
		AcquisitionStruct frame = acquire(() -> onEdt(() -> {
			t.setText("1");
			t.postActionEvent();
		}));
		assertEquals(0, frame.getFrameIndex());
		assertEquals(Double.parseDouble(row[1]), frame.mData[0][1][10], 0);
	}

	@Test
	public void calibrationMenuRecomputesTheAxis() throws Exception
	{
		MicrospecWindow w = reset();
		onEdt(menuItem("Pixel")::doClick);
		XYPlot plot = w.getXYPlot();
		assertEquals("Pixels", plot.getDomainAxis().getLabel());
		// In pixel calibration the axis runs 1 to 1024.
		assertEquals(1, plot.getDataset().getXValue(0, 0), 0);
		assertEquals(1024, plot.getDataset().getXValue(0, 1023), 0);

		onEdt(menuItem("Raman (cm-1)")::doClick);
		// The four space-separated coefficients are evaluated by Horner's rule as c0 + c1·p +
		// c2·p² + c3·p³ at pixel 700 (dataset index 699). The Raman shift from a 532 nm line is
		// then 1e7·(1/532 − 1/nm) cm⁻¹, which is the expression asserted.
		String[] c = mmCore().getProperty("Andor Shamrock", "Calibration Coefficients").split(" ");
		double p = 700, nm = 0;
		for (int k = 3; k >= 0; k--)
			nm = nm * p + Double.parseDouble(c[k]);
		assertEquals("Raman shift(cm-1)", plot.getDomainAxis().getLabel());
		assertEquals((nm - 532) / (nm * 532 * 1e-7), plot.getDataset().getXValue(0, 699), 1e-6);

		// Switching back to wavelength re-reads the centre from the device, and pixel 512 (index
		// 511) falls within 0.01 nm of it.
		mmCore().setProperty("Andor Shamrock", "Centre wavelength", "600");
		onEdt(menuItem("Wavelength (nm)")::doClick);
		assertEquals("Wavelength(nm)", plot.getDomainAxis().getLabel());
		assertEquals(600, plot.getDataset().getXValue(0, 511), 0.01);
	}

	@Test
	public void roiIsMarkedMeasuredAndDeleted() throws Exception
	{
		MicrospecWindow w = reset();
		// The pixel axis makes the ROI's numbers pixel numbers.
		onEdt(menuItem("Pixel")::doClick);
		FullWidthHalfMaxPanel panel = w.getFWHMPanel();
		later(panel.getButton(FullWidthHalfMaxPanel.ADD_BUTTON)::doClick);
		FWHMInputDialog d = showing(FWHMInputDialog.class, "Enter ROI");
		JTextField end = d.getTextField(FWHMInputDialog.END_FIELD_ID);
		onEdt(() -> {
			d.getTextField(FWHMInputDialog.START_FIELD_ID).setText("100");
			end.setText("200");
			// Focus is awaited before Enter is sent, leaving the field in the state a typing user
			// would leave it in.
			end.requestFocus();
		});
		waitUntil(() -> end.isFocusOwner());
		onEdt(() -> {
			// The KEY_PRESSED event goes straight to the field's listeners, which accept the ROI
			// and close the dialog.
			KeyEvent enter = new KeyEvent(end, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
			for (KeyListener l : end.getKeyListeners())
				l.keyPressed(enter);
		});
		waitUntil(() -> !d.isShowing());
		IntervalMarker m = w.getIntervalMarker();
		assertEquals(100, m.getStartValue(), 0);
		assertEquals(200, m.getEndValue(), 0);
		AcquisitionStruct s = w.getCurrentAcquisitionStruct();
		// Pixels 100 to 200 are indices 99 to 199. max() stops before its end index, so the figure
		// covers indices 99 to 198.
		assertEquals(max(s.mData[0][1], 99, 199), fwhmTable(0), 0);
		// Add stays disabled while an ROI exists, so only one can be set at a time.
		assertFalse(panel.getButton(FullWidthHalfMaxPanel.ADD_BUTTON).isEnabled());

		// A new signal keeps the marker and recomputes the figures
		s = press(button("Signal"));
		assertEquals(100, m.getStartValue(), 0);
		assertEquals(200, m.getEndValue(), 0);
		assertEquals(max(s.mData[0][1], 99, 199), fwhmTable(0), 0);

		onEdt(panel.getButton(FullWidthHalfMaxPanel.DELETE_BUTTON)::doClick);
		// Delete clears the foreground marker and the core's ROI flag and re-enables Add.
		assertTrue(w.getXYPlot().getDomainMarkers(Layer.FOREGROUND).isEmpty());
		assertFalse(core().isROIPresent());
		assertTrue(panel.getButton(FullWidthHalfMaxPanel.ADD_BUTTON).isEnabled());
	}

	private static void key(MicrospecWindow w, int code) throws Exception
	{
		// The key event is handed straight to the window's key listeners on the event thread, as
		// in the ROI dialog above.
		KeyEvent e = new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		onEdt(() -> {
			for (KeyListener l : w.getKeyListeners())
				l.keyPressed(e);
		});
	}

	@Test
	public void arrowKeysStepTheCrosshairAlongTheTrace() throws Exception
	{
		MicrospecWindow w = reset();
		AcquisitionStruct s = w.getCurrentAcquisitionStruct();
		// mCalibratedData holds the x value of each index; the crosshair starts at index 512.
		double[] x = s.mCalibratedData;
		XYPlot plot = w.getXYPlot();
		assertEquals(x[512], plot.getDomainCrosshairValue(), 0);
		key(w, KeyEvent.VK_RIGHT);
		assertEquals(x[513], plot.getDomainCrosshairValue(), 0);
		DecimalFormat f = new DecimalFormat("#.##");
		// The info panel shows the crosshair's x and counts rounded to two decimals.
		assertEquals(f.format(x[513]), label(w.getInfoPanel(), "Wavelength (nm):"));
		assertEquals(f.format(s.mData[0][1][513]), label(w.getInfoPanel(), "Intensity:"));
		key(w, KeyEvent.VK_LEFT);
		key(w, KeyEvent.VK_LEFT);
		assertEquals(x[511], plot.getDomainCrosshairValue(), 0);

		// On data opened from a file the crosshair stays on the plotted x values
		File single = mTmp.newFile("single.asc");
		assertEquals(0, core().SaveAsASCII(0, single.getPath(), ","));
		openFile(single);
		onEdt(menuItem("Wavelength (nm)")::doClick);
		assertEquals(plot.getDataset().getXValue(0, 512), plot.getDomainCrosshairValue(), 0);
	}

	@Test
	public void informationPanelFollowsDevicePropertyChanges() throws Exception
	{
		MicrospecWindow w = reset();
		mmCore().setProperty("Camera", "Region of Interest", "Rows 10-20");
		// A device property change alone updates the info panel; the empty onEdt() drains the
		// queued update.
		onEdt(() -> {});
		assertEquals("Rows 10-20", label(w.getInfoPanel(), "ROI:"));
		onEdt(menuItem("eV")::doClick);
		mmCore().setProperty("Camera", "Region of Interest", "Full Image");
		onEdt(() -> {});
		assertEquals("Full Image", label(w.getInfoPanel(), "ROI:"));
		assertEquals("eV", label(w.getInfoPanel(), "Calibration Type:"));
	}

	@Test
	public void aboutShowsLogoDescriptionAndVersion() throws Exception
	{
		open();
		later(menuItem("About")::doClick);
		JDialog about = showing(JDialog.class, "About");
		assertEquals("1.0.0", label(about.getContentPane(), "Version:"));
		boolean logo = false;
		for (JLabel l : find(about.getContentPane(), JLabel.class))
			logo |= l.getIcon() != null && l.getIcon().getIconWidth() > 0;
		assertTrue(logo);
		onEdt(() -> about.setVisible(false));
	}

	@Test
	public void closingRemovesTheProcessorAndANewWindowWorks() throws Exception
	{
		reset();
		// A window that never had an ROI, closed and replaced
		closeWindow();
		MicrospecWindow second = open();
		closeWindow();
		assertFalse(second.isShowing());
		assertFalse(MicrospectroscopyPlugin.isGUIAlive());
		AcquisitionStruct before = core().getAcquisitionStruct();
		// With the window closed, a host snap must leave the core's struct unchanged, showing that
		// the plug-in no longer receives the host's images.
		studio().snapSingleImage();
		Thread.sleep(300);
		assertSame(before, core().getAcquisitionStruct());

		// The next window measures an ROI and is closed with it
		MicrospecWindow third = open();
		assertNotSame(second, third);
		press(button("Signal"));
		// 540 to 552 nm brackets the lamp's 546.1 nm line, so this window is closed with an ROI
		// active.
		enterRoi("540", "552");
		AcquisitionStruct s = press(button("Signal"));
		assertSame(s, third.getCurrentAcquisitionStruct());
		closeWindow();

		MicrospecWindow fourth = open();
		s = press(button("Signal"));
		// A window opened after one closed with an ROI still plots the full 1024 points of a new
		// signal.
		assertEquals(1024, fourth.getXYPlot().getDataset().getItemCount(0));
		assertEquals(s.mData[0][1][300], fourth.getXYPlot().getDataset().getYValue(0, 300), 0);
	}

	@Test
	public void scriptDrivesThePluginCore() throws Exception
	{
		reset();
		closeWindow();
		// Constructing the scripting entry point after the window was closed brings the GUI back.
		new MicrospectroscopyPlugin(mmCore(), studio(), studio().getAcquisitionEngine());
		assertTrue(MicrospectroscopyPlugin.isGUIAlive());
		assertNotNull(MicrospectroscopyPlugin.getGUI());
		PluginCore p = MicrospectroscopyPlugin.getPluginCore();
		// Type 1 is a background and type 0 a signal, as the assertions below check.
		p.TakeAcquisition(1);
		p.waitForData();
		assertEquals(1, p.getAcquisitionStruct().getAcquisitionType());
		p.TakeAcquisition(0);
		p.waitForData();
		AcquisitionStruct s = p.getAcquisitionStruct();
		assertEquals(0, s.getAcquisitionType());
		assertEquals(1024, s.getWidth());
		assertEquals(20.0, s.getExposureTime(), 0);
		// With the centre at 500 nm from reset(), pixel 512 sits within 0.01 nm of it.
		assertEquals(500.0, p.getXCal(512), 0.01);

		File f = mTmp.newFile("script.asc");
		assertEquals(0, p.SaveAsASCII(0, f.getPath(), ","));
		p.Open(f.getPath());
		p.waitForData();
		assertArrayEquals(s.mData[0][1], p.getAcquisitionStruct().mData[0][1], 0);

		// The host's menu then shows the window the script opened
		MicrospecWindow scripted = MicrospectroscopyPlugin.getGUI();
		// open() finds the scripted window already showing, so it leaves the host's menu alone and
		// returns that same window.
		assertSame(scripted, open());
	}
}
