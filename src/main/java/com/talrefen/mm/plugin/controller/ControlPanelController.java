package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.view.ControlPanel;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import java.util.Observable;
import java.util.Observer;

import org.micromanager.utils.ReportingUtils;

/**
 * Defines responses to user interaction of control panel
 *
 */
public class ControlPanelController implements Observer{
	
	private ControlPanel mCtlPnl;
	private PluginCore mPluginCore;
	private MicrospecWindow mParent;
	
	/**
	 * Constructor of control panel controller class, attaches listeners
	 * @param parent. Main window object
	 * @param ctlPnl. Control panel object
	 * @param core. Core of MVC architecture
	 */
	public ControlPanelController(MicrospecWindow parent, ControlPanel ctlPnl, PluginCore core) {
		mParent = parent;
		mCtlPnl = ctlPnl;
		mPluginCore = core;
		// Every notification from the control panel runs updateData.
		mCtlPnl.addObserver(this);
	}
	
	/**
	 * The background flag is set before changeImage so the redraw uses the checkbox's current
	 * state.
	 */
	public void updateData(){
			
		try{	
			// Update bg correction boolean in core
			mPluginCore.setBgCorrected(mParent.isBgCorrectSelected());
			
			// Instruct core to update front panel with new data
			mPluginCore.changeImage(mCtlPnl.getTrackInfo());
		}
		catch(Exception ex){
			// Failures are logged, not rethrown, so the panel keeps working after a bad update.
			ReportingUtils.logError(ex);	
		}
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		updateData();				
	}
}
