package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Defines behaviour when acquisition buttons clicked
 *
 */
public class AcquisitionController implements ActionListener{
	
	// Observed 
	private PluginCore mPluginCore;
	
	// Observing 
	private MicrospecWindow mView;
	
	/**
	 * Constructor for the Acquisition controller class  
	 * @param view Main window for GUI 
	 * @param model Model of MVC architecture
	 */
	public AcquisitionController(MicrospecWindow view, PluginCore model) {
		// One instance handles the signal, background and live buttons, told apart in
		// actionPerformed by action command.
		mPluginCore = model;
		mView = view;
		mView.addSignalListener(this);
		mView.addBgListener(this);
		mView.addLiveListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		
		// This stays false only when live mode is toggled or the user declines the new-exposure
		// prompt.
		boolean takeAcq = false;
		
		// The command's position in ACQTYPES: SIGNAL gets the exposure check, LIVE toggles live
		// mode, and every other value, including -1 for an unlisted command, goes straight to
		// TakeAcquisition.
		int acqTypeIndex = Arrays.asList(AndorCommon.ACQTYPES).indexOf(arg0.getActionCommand());
		
		// Update PluginCore boolean representing background status
		mPluginCore.setBgCorrected(mView.isBgCorrectSelected());
		
		// Check whether exposure time has changed and prompt for new background before taking a new signal
		if(acqTypeIndex == AndorCommon.SIGNAL && mView.isBgCorrectSelected()) {
			
			// Check whether exposure time has changed
			if(mPluginCore.hasExposureChanged(AndorCommon.BACKGROUND) == true){
			
				// If true, prompt the user to take background at new exp. time
				if(mView.PromptForNewExposure() ==  JOptionPane.YES_OPTION){
					takeAcq = true;
				}
				
				// user cancelled operation 
				else{
					takeAcq = false;
				}
			}
			
			// exposure time unchanged
			else{
				takeAcq = true;
			}	
		}
		
		// Live mode
		else if(acqTypeIndex == AndorCommon.LIVE){
			// Reads the current live state and sets its opposite on both the view and
			// Micro-Manager, so each click toggles.
			boolean isliveMode = mPluginCore.getMMGui().isLiveModeOn();
			mView.setLiveModeSelected(!isliveMode);
			mPluginCore.getMMGui().enableLiveMode(!isliveMode);
		}
		else{
			takeAcq = true;
		}
		
		if(takeAcq){
			// Instruct core to take acquisition
			mPluginCore.TakeAcquisition(acqTypeIndex);
		}
	}
}
