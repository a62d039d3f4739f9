package com.talrefen.mm.plugin;

import static org.junit.Assert.fail;

import com.talrefen.mm.ScriptingInterface.MicrospectroscopyPlugin;
import com.talrefen.mm.plugin.MMInterface.InitialisePlugin;
import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.CalibrationType;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.view.FWHMInputDialog;
import com.talrefen.mm.plugin.view.FullWidthHalfMaxPanel;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import mmcorej.CMMCore;

import org.micromanager.MMStudio;

/**
 * Starts the stand-in host once per test run, as a user does (its main, then the plug-in from its
 * Plugins menu), and drives the plug-in's window the way a user does.
 */
public final class PluginFixture
{
	private static MMStudio sStudio;

	public static MMStudio studio()
	{
		return sStudio;
	}

	public static CMMCore mmCore()
	{
		return sStudio.getCore();
	}

	public static PluginCore core()
	{
		return PluginCore.getInstance();
	}

	public static MicrospecWindow window()
	{
		return MicrospecWindow.getInstance();
	}

	/** The host's Plugins menu item for this plug-in. */
	public static JMenuItem hostMenuItem()
	{
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isShowing() && String.valueOf(f.getTitle()).contains("stand-in"))
				return ((JFrame) f).getJMenuBar().getMenu(0).getItem(0);
		return null;
	}

	/** Starts the host on the first call; opens the plug-in's window when it is not showing. */
	public static synchronized MicrospecWindow open() throws Exception
	{
		if (sStudio == null)
		{
			MMStudio.main(new String[] {InitialisePlugin.class.getName()});
			sStudio = MMStudio.getInstance();
			waitUntil(() -> hostMenuItem() != null);
		}
		if (window() == null || !MicrospectroscopyPlugin.isGUIAlive() || !window().isShowing())
			onEdt(() -> hostMenuItem().doClick());
		waitUntil(() -> window() != null && window().isShowing());
		return window();
	}

	/** Opens the window and brings the plug-in and devices back to their usual state, then takes a signal. */
	public static MicrospecWindow reset() throws Exception
	{
		MicrospecWindow w = open();
		if (sStudio.isLiveModeOn())
		{
			sStudio.enableLiveMode(false);
			w.setLiveModeSelected(false);
			Thread.sleep(300);
		}
		mmCore().setProperty("Camera", "Exposure", "20.0");
		mmCore().setProperty("Camera", "ReadMode", "FVB");
		mmCore().setProperty("Andor Shamrock", "Centre wavelength", "500");
		onEdt(() -> {
			if (menuItem("Background Correct").isSelected())
				menuItem("Background Correct").doClick();
			AbstractButton delete = w.getFWHMPanel().getButton(FullWidthHalfMaxPanel.DELETE_BUTTON);
			if (w.getFWHMPanel().isROIActive())
				delete.doClick();
		});
		Calibration.getInstance().Update();
		Calibration.getInstance().SetCalibrationType(CalibrationType.Wavelength);
		press(button("Signal"));
		return w;
	}

	public static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/** For actions that open a modal dialog: queued, not waited for. */
	public static void later(Runnable r)
	{
		SwingUtilities.invokeLater(r);
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting");
			Thread.sleep(20);
		}
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/** Runs a user action that takes an acquisition and waits until the window shows the new data. */
	public static AcquisitionStruct acquire(Action action) throws Exception
	{
		MicrospecWindow w = window();
		AcquisitionStruct before = w.getCurrentAcquisitionStruct();
		action.run();
		waitUntil(() -> w.getCurrentAcquisitionStruct() != before && w.getCurrentAcquisitionStruct() == core().getAcquisitionStruct());
		core().waitForData();
		onEdt(() -> {});
		return w.getCurrentAcquisitionStruct();
	}

	public static AcquisitionStruct press(AbstractButton b) throws Exception
	{
		return acquire(() -> onEdt(b::doClick));
	}

	/** Toolbar Multi-D, then the host's dialog; returns when the acquisition has finished. */
	public static void runMultiD(int frames, int positions, int channels, int slices) throws Exception
	{
		later(button("Multi-D")::doClick);
		JDialog d = showing(JDialog.class, "Multi-D Acquisition");
		List<JSpinner> counts = find(d.getContentPane(), JSpinner.class);
		int[] n = {frames, positions, channels, slices};
		onEdt(() -> {
			for (int i = 0; i < n.length; i++)
				counts.get(i).setValue(n[i]);
			button(d.getContentPane(), "Acquire!").doClick();
		});
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Multi-D acquisition"))
				t.join(20000);
		core().waitForData();
		onEdt(() -> {});
	}

	/** Fills in the window's ROI dialog and clicks its OK button (queued: an error shows a message box). */
	public static void enterRoiLater(String start, String end) throws Exception
	{
		FWHMInputDialog d = roiDialog();
		onEdt(() -> {
			d.getTextField(FWHMInputDialog.START_FIELD_ID).setText(start);
			d.getTextField(FWHMInputDialog.END_FIELD_ID).setText(end);
		});
		later(d.getButton(FWHMInputDialog.OK)::doClick);
	}

	/** An ROI accepted by the dialog. */
	public static void enterRoi(String start, String end) throws Exception
	{
		enterRoiLater(start, end);
		waitUntil(() -> window().getFWHMPanel().isROIActive());
		onEdt(() -> {});
	}

	public static FWHMInputDialog roiDialog()
	{
		for (Window w : window().getOwnedWindows())
			if (w instanceof FWHMInputDialog)
				return (FWHMInputDialog) w;
		throw new AssertionError("No ROI dialog");
	}

	/** A value of the FWHM table: 0 Maximum, 1 FWHM pixels, 2 calibrated, 3 area, 4 corrected area, 5 S/N. */
	public static double fwhmTable(int row)
	{
		JTable table = find(window().getFWHMPanel(), JTable.class).get(0);
		return Double.parseDouble(String.valueOf(table.getValueAt(row, 1)).replaceAll("<[^>]*>", ""));
	}

	public static double max(double[] values, int from, int to)
	{
		double max = values[from];
		for (int i = from; i < to; i++)
			max = Math.max(max, values[i]);
		return max;
	}

	public static void closeWindow() throws Exception
	{
		MicrospecWindow w = window();
		onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	public static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	public static AbstractButton button(Container root, String text)
	{
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	public static AbstractButton button(String text)
	{
		return button(window().getContentPane(), text);
	}

	public static JMenuItem menuItem(String text)
	{
		List<MenuElement> todo = new ArrayList<MenuElement>();
		todo.add(window().getJMenuBar());
		while (!todo.isEmpty())
		{
			MenuElement e = todo.remove(0);
			if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			for (MenuElement sub : e.getSubElements())
				todo.add(sub);
			if (e instanceof JMenu)
				todo.add(((JMenu) e).getPopupMenu());
		}
		throw new AssertionError("No menu item " + text);
	}

	/** The text of the window's label that starts with the given caption, without the caption. */
	public static String label(Container root, String caption)
	{
		for (JLabel l : find(root, JLabel.class))
		{
			String text = l.getText() == null ? "" : l.getText().replaceAll("<[^>]*>", "");
			if (text.startsWith(caption))
				return text.substring(caption.length()).trim();
		}
		throw new AssertionError("No label " + caption);
	}

	/** Waits for a shown window of the given type and title (any title when null). */
	public static <T extends Window> T showing(Class<T> type, String title) throws Exception
	{
		List<T> found = new ArrayList<T>();
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(titleOf(w))))
					return found.add(type.cast(w));
			return false;
		});
		return found.get(0);
	}

	private static String titleOf(Window w)
	{
		return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
	}

	/** Reads a shown message box's text and closes it with the named button. */
	public static String answer(String title, String buttonText) throws Exception
	{
		Window d = showing(Window.class, title);
		String message = String.valueOf(find((Container) d, JOptionPane.class).get(0).getMessage());
		onEdt(() -> button((Container) d, buttonText).doClick());
		return message;
	}
}
