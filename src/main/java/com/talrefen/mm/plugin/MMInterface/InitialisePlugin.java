package com.talrefen.mm.plugin.MMInterface;

import com.talrefen.mm.ScriptingInterface.MicrospectroscopyPlugin;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import mmcorej.CMMCore;

import org.micromanager.MMStudio;
import org.micromanager.acquisition.AcquisitionEngine;
import org.micromanager.api.MMPlugin;
import org.micromanager.api.ScriptInterface;

/**
 * Bridge-like interface to Micro-Manager plugin
 *
 */
public class InitialisePlugin implements MMPlugin{
	
	// Menu item in MM UI
	public static String menuName = "Microspectroscopy Plugin";
	
	// Tooltip
	public static String tooltipDescription = "Launches Microspectroscopy plugin for Andor Shamrock";
	
	// Micro-Manager specific entities
	private CMMCore core_;
	private MMStudio gui_;
	private AcquisitionEngine acq_;
	
	// Microspectroscopy plugin reference
	private MicrospectroscopyPlugin mPlugin;
	private MicrospecWindow mWindow;
	
	
	/** Empty constructor */
	public InitialisePlugin() {
		// Do nothing
	}

	/** Nothing to dispose of */
	@Override
	public void dispose() {}

	@Override
	public String getCopyright() {
		return "Andor Technology";
	}

	@Override
	public String getDescription() {
		return "Microspectroscopy plugin for Andor Shamrock";
	}

	@Override
	public String getInfo() {
		return "Launch Microspectroscopy Plugin";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}
	
	/**
	 * Acquire reference to Micro-Manager GUI & Core
	 */
	@Override
	public void setApp(ScriptInterface app) {
		// The cast assumes the host passes an MMStudio; any other ScriptInterface throws
		// ClassCastException here.
		gui_ = (MMStudio) app;
		core_ = app.getMMCore();
		acq_ = gui_.getAcquisitionEngine();
	}
	
	/**
	 * Assures only one instance is running 
	 */
	@Override
	public void show() {
		
			// Instantiate plugin if not already alive
			if (!MicrospectroscopyPlugin.isGUIAlive()) {
				// setApp must have run first, or null core, GUI and engine are passed in.
				mPlugin = new MicrospectroscopyPlugin(core_, gui_, acq_);
			}
			// The open window, also when a script opened it
			mWindow = MicrospectroscopyPlugin.getGUI();
			
			// Plugin already active, bring to foreground
			mWindow.setVisible(true);
	}
		
}
