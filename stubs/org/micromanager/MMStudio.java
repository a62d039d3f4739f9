/*
 * Stand-in for the Micro-Manager 1.4 host program, org.micromanager.MMStudio (not Micro-Manager's
 * code). It owns the simulated core and the acquisition engine, snaps single frames, runs live
 * mode, shows a plain multi-dimensional acquisition dialog, posts property changes on a Guava
 * EventBus and, from main, shows a small host window whose Plugins menu starts the plug-in class
 * named as the first argument.
 */
package org.micromanager;

import com.google.common.eventbus.EventBus;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import mmcorej.CMMCore;

import org.micromanager.acquisition.AcquisitionEngine;
import org.micromanager.api.MMPlugin;
import org.micromanager.api.ScriptInterface;
import org.micromanager.api.events.PropertyChangedEvent;
import org.micromanager.utils.ReportingUtils;

public class MMStudio implements ScriptInterface
{
	private static final int[] SINGLE = {1, 1, 1, 1};
	private static MMStudio sInstance;

	private final CMMCore mCore;
	private final AcquisitionEngine mEngine;
	private final EventBus mBus = new EventBus();
	private volatile boolean mLive;
	private MMPlugin mPlugin;

	public MMStudio()
	{
		mCore = new CMMCore();
		mEngine = new AcquisitionEngine(mCore);
		mCore.setPropertyListener(p -> mBus.post(new PropertyChangedEvent(p[0], p[1], p[2])));
		sInstance = this;
	}

	public static MMStudio getInstance()
	{
		return sInstance;
	}

	@Override
	public CMMCore getMMCore()
	{
		return mCore;
	}

	public CMMCore getCore()
	{
		return mCore;
	}

	public AcquisitionEngine getAcquisitionEngine()
	{
		return mEngine;
	}

	public void registerForEvents(Object listener)
	{
		mBus.register(listener);
	}

	/** Snaps one frame into the image processors; returns once it is handed on. */
	public void snapSingleImage() throws Exception
	{
		mEngine.snapAndFeed(0, 0, 0, 0, SINGLE);
	}

	public boolean isLiveModeOn()
	{
		return mLive;
	}

	/** While on, a background loop snaps a frame every exposure (at least every 50 ms). */
	public void enableLiveMode(boolean enable)
	{
		if (enable == mLive)
			return;
		mLive = enable;
		if (!enable)
			return;
		Thread live = new Thread("Live mode")
		{
			@Override
			public void run()
			{
				try
				{
					while (mLive)
					{
						snapSingleImage();
						Thread.sleep((long) Math.max(50, Double.parseDouble(mCore.getProperty(mCore.getCameraDevice(), "Exposure"))));
					}
				}
				catch (Exception ex)
				{
					mLive = false;
					ReportingUtils.logError(ex);
				}
			}
		};
		live.setDaemon(true);
		live.start();
	}

	public boolean isAcquisitionRunning()
	{
		return mEngine.isAcquisitionRunning();
	}

	public String[] getAcquisitionNames()
	{
		return mEngine.getAcquisitionNames();
	}

	/** A plain dialog: numbers of time points, XY positions, channels and Z slices, and Acquire. */
	public void openAcqControlDialog()
	{
		final JDialog dialog = new JDialog((JFrame) null, "Multi-D Acquisition");
		dialog.setLayout(new GridLayout(0, 2, 4, 4));
		String[] labels = {"Time points", "XY positions", "Channels", "Z slices"};
		final JSpinner[] counts = new JSpinner[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			counts[i] = new JSpinner(new SpinnerNumberModel(i == 0 ? 3 : 1, 1, 100, 1));
			dialog.add(new JLabel(labels[i]));
			dialog.add(counts[i]);
		}
		JButton acquire = new JButton("Acquire!");
		acquire.addActionListener(e -> {
			final int[] n = new int[counts.length];
			for (int i = 0; i < n.length; i++)
				n[i] = (Integer) counts[i].getValue();
			dialog.dispose();
			new Thread(() -> {
				try
				{
					mEngine.runAcquisition(n[0], n[1], n[2], n[3]);
				}
				catch (Exception ex)
				{
					ReportingUtils.logError(ex);
				}
			}, "Multi-D acquisition").start();
		});
		dialog.add(acquire);
		dialog.pack();
		dialog.setVisible(true);
	}

	/** Picking the Plugins menu item: the plug-in is made and given the host once, then shown. */
	private void showPlugin(Class<?> pluginClass) throws Exception
	{
		if (mPlugin == null)
		{
			mPlugin = (MMPlugin) pluginClass.getDeclaredConstructor().newInstance();
			mPlugin.setApp(this);
		}
		mPlugin.show();
	}

	public static void main(String[] args) throws Exception
	{
		final MMStudio studio = new MMStudio();
		final Class<?> pluginClass = Class.forName(args[0]);
		final String menuName = (String) pluginClass.getField("menuName").get(null);
		SwingUtilities.invokeLater(() -> {
			JFrame host = new JFrame("Micro-Manager 1.4 (stand-in)");
			JMenuBar bar = new JMenuBar();
			JMenu plugins = new JMenu("Plugins");
			JMenuItem item = new JMenuItem(menuName);
			item.addActionListener(e -> {
				try
				{
					studio.showPlugin(pluginClass);
				}
				catch (Exception ex)
				{
					ReportingUtils.logError(ex);
				}
			});
			plugins.add(item);
			bar.add(plugins);
			host.setJMenuBar(bar);
			host.add(new JLabel("  Stand-in host: pick the plug-in from the Plugins menu.  "));
			host.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			host.pack();
			host.setVisible(true);
		});
	}
}
