package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.CalibrationType;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.view.MicrospecWindow;
import com.talrefen.mm.plugin.view.OpenDialog;
import com.talrefen.mm.plugin.view.SaveDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Defines responses to user interaction of main window
 *
 */
public class MicrospecWindowController implements WindowListener, ActionListener, ItemListener{
	
	private MicrospecWindow mMicWin;
	private PluginCore mPluginCore;
	private SaveController mSaveContr;
	private OpenController mOpenContr;
	/**
	 * The two controllers below are never read; constructing them registers their listeners.
	 */
	@SuppressWarnings("unused")
	private ControlPanelController mCtlContr;
	@SuppressWarnings("unused")
	private FullWidthHalfMaxController mFWHMListener;
	
	/**
	 * Constructor of main window controller class
	 * @param micWin. MicrospecWindow object 
	 * @param core. Reference to core of MVC architecture
	 */
	public MicrospecWindowController(MicrospecWindow micWin, PluginCore core) {
		mMicWin = micWin;
		mPluginCore = core;
		
		// Add ActionListener for Open Menu item 
		micWin.addOpenListener(this);
		
		// Add ActionListener for Save Menu item 
		micWin.addSaveListener(this);
		
		// Add ActionListener for About Menu Item 
		micWin.addAboutListener(this);
		
		// Add ActionListener for Background Correct 
		micWin.addBgCorrectListener(this);
		
		// Add ActionListener for Calibration Types 
		micWin.addcalibrationListener(this);
		
		// Add ActionListener for Launching Multi-D
		micWin.addMultiDListener(this);
		
		// Sub-controllers are built once here and shared for the window's lifetime.
		mSaveContr = new SaveController(SaveDialog.getInstance(), mPluginCore);
		mOpenContr = new OpenController(OpenDialog.getInstance(), mPluginCore);
		mCtlContr = new ControlPanelController(micWin, micWin.getControlPanel(), mPluginCore);
		mFWHMListener = new FullWidthHalfMaxController(micWin, micWin.getFWHMPanel(), mPluginCore);
	}

	/**
	 * Undoes the startup work: the window is cleaned up and the image processor added at startup
	 * is removed.
	 */
	@Override
	public void windowClosing(WindowEvent e) { 
		
		// Remove main window
		mMicWin.cleanup();
		
		// Remove associated image processor object 
		mPluginCore.removeImageProcessor();
		
		// The next window starts without a region of interest, and the closed one stops observing
		mPluginCore.setROIPresent(false);
		mPluginCore.deleteObserver(mMicWin);
		mPluginCore.deleteObserver(mMicWin.getInfoPanel());
	}

	/**
	 * Commands are matched against literal menu texts, so renaming a menu item needs a matching
	 * change here.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		
		// Open...
		if(arg0.getActionCommand().equals("Open") || arg0.getActionCommand().equals("Open...")){
			mOpenContr.openFileDialog();
		}
		
		// Save ...
		if(arg0.getActionCommand().equals("Save") || arg0.getActionCommand().equals("ASCII")){
			mSaveContr.saveFile();
		}
		
		// About...
		if(arg0.getActionCommand().equals("About")){
			// About heads an if-else chain, so the calibration and Multi-D checks run only when
			// the command is not About.
			mMicWin.showAboutDialog();
		}
		
		// Calibrations
		else if(arg0.getActionCommand().equals("Pixel") || arg0.getActionCommand().equals("Wavelength (nm)") ||
				arg0.getActionCommand().equals("Raman (cm-1)") || arg0.getActionCommand().equals("eV")){
		
			// Build calibration type from string
			CalibrationType type = CalibrationType.Pixel;
			if(arg0.getActionCommand().equals("Wavelength (nm)")){
				type =  CalibrationType.Wavelength;
			}
			else if(arg0.getActionCommand().equals("Raman (cm-1)")){
				type =  CalibrationType.Raman;
			}
			else if(arg0.getActionCommand().equals("eV")){
				type =  CalibrationType.eV;
			}
			
			// The type is set first because the reprocessing, dataset refresh and struct reset
			// below depend on it, in that order.
			Calibration.getInstance().SetCalibrationType(type);
			
			// Call to dataset to update calibration for all current series data
			mPluginCore.ProcessImage();
			
			// Process calibrated series data 
			mMicWin.updateDataset();
			
			// Acquisition struct for 1st frame
			mPluginCore.setAcquisitionStruct();
		}
		
		// LAUNCH MULTI-D
		else if(arg0.getActionCommand().equals("Multi-D")){
			// Series frames are signals, even when a background was taken last
			mPluginCore.setAcquisitionType(AndorCommon.SIGNAL);
			mPluginCore.getMMGui().openAcqControlDialog();
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		// Assumes the source is a JCheckBoxMenuItem; any other source throws ClassCastException.
		JCheckBoxMenuItem temp = (JCheckBoxMenuItem)arg0.getSource();  
		mPluginCore.setBgCorrected(temp.isSelected());
	}
}
