package com.talrefen.mm.ScriptingInterface;

import com.talrefen.mm.plugin.controller.AcquisitionController;
import com.talrefen.mm.plugin.controller.MicrospecWindowController;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import mmcorej.CMMCore;

import org.micromanager.MMStudio;
import org.micromanager.acquisition.AcquisitionEngine;

/**
 * mPluginCore and mWindow are static so the getters below work without an instance; each new
 * construction overwrites them.
 */
public class MicrospectroscopyPlugin {
	// Class vars 
	private String mTitle;
	private CMMCore mCore;
	private MMStudio mGui;
	private AcquisitionEngine mAcq;
	private static PluginCore mPluginCore;
	private static MicrospecWindow mWindow;
	
	// Listener controllers 
	private MicrospecWindowController mWinListener;
	private AcquisitionController mAcqListener;
	
	/**
	 * Constructor for plugin, constructor for all classes is given a reference
	 * to the core to facilitate communication with Micro-Manager.
	 * @param core MMCore.
	 * @param mm MMStudio.
	 * @param acq To handle acquisition.
	 */
	public MicrospectroscopyPlugin(CMMCore core, MMStudio mm, AcquisitionEngine acq) {
		
		// Store references to Micro-Manager objects 
		mCore = core;
		mGui = mm;
		mAcq = acq;
		
		// Title for main GUI window. 
		mTitle = "Microspectroscopy Plugin";
		
		// Initialise all components of plugin
		InitialiseCore();
		// Order matters: InitialiseGUI uses mPluginCore from InitialiseCore, and
		// InitialiseController needs mWindow from InitialiseGUI.
		InitialiseGUI();
		InitialiseController();	
	}
	
	/**
	 * Method used to retrieve reference to core. Static method allows
	 * getter to be called without instantiation of main plugin class.
	 * @return Instance of core. 
	 */
	public static PluginCore getPluginCore() {
		return mPluginCore;
	}
	
	/**
	 * Method used to retrieve reference to GUI. Static method allows
	 * getter to be called without instantiation of plugin class.
	 * @return Instance of GUI.
	 */
	public static MicrospecWindow getGUI() {
		return mWindow;
	}
	
	/**
	 * Find out if GUI is already open.
	 * @return True, plugin is open false otherwise
	 */
	public static boolean isGUIAlive() {
		// This reports the window's own state, not whether this class has been constructed.
		return MicrospecWindow.getInstanceState();
	}
	
	/**
	 * Allows main window title to be set, defaults to "Microspectroscopy Plugin"
	 * @param title
	 */
	public void setTitle(String title) {
		// mTitle is read only by InitialiseGUI, which runs in the constructor, so a later call
		// does not retitle the open window.
		mTitle = title;
	}
	
	/**
	 * Create PluginCore object (model of MVC architecture).
	 */
	private void InitialiseCore() {
		// An image processor is added on every construction; MicrospecWindowController removes it
		// when the window closes.
		mPluginCore = PluginCore.getInstance(mCore, mGui, mAcq);
		mPluginCore.addImageProcessor();
	}
	
	/** 
	 * Create main window of GUI.
	 */
	private void InitialiseGUI() {
		
		// Pass title to main window
		mWindow = MicrospecWindow.getInstance(mTitle);
		
		// Observe PluginCore for changes
		mPluginCore.addObserver(mWindow);
		
		// Observe PluginCore for changes 
		mPluginCore.addObserver(mWindow.getInfoPanel());
		
		// Bring experimental setup up to date
		mPluginCore.setPropertyValues();
	}
	
	/**
	 * Create controller objects (controller of MVC archictecture).
	 */
	private void InitialiseController() {
		
		// Instantiate controller for window events
		mWinListener = new MicrospecWindowController(mWindow, mPluginCore);
		
		// Attach controller to redefined listener of main window
		mWindow.addWindowListener(mWinListener);
		
		// Instantiate controller for acquisition
		mAcqListener = new AcquisitionController(mWindow, mPluginCore);
	}
	
	
}
