package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.view.MicrospecWindow;
import com.talrefen.mm.plugin.view.SaveDialog;

import java.awt.Cursor;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Defines behaviour when relevant fields of save dialog interacted
 *
 */
public class SaveController implements ComponentListener, ItemListener{
	
	private SaveDialog.ASCIISaveOptionsDialog mSaveOpts;
	private SaveDialog mSaveDiag;
	private PluginCore mPluginCore;
	
	/**
	 * Class constructor, attaches relevant listeners to save dialogs
	 * @param view
	 * @param model
	 */
	public SaveController(SaveDialog view, PluginCore model) {
		mPluginCore = model;
		mSaveDiag = view;
		// Only the options dialog is observed; the save itself runs when that dialog hides.
		mSaveOpts = view.getASCIISaveOptionsDialog();
		mSaveOpts.addComponentListener(this);
		mSaveOpts.addItemListener(this);
	}
	
	/**
	 * Method invoked when save called from main windows menu bar
	 */
	public void saveFile(){
		// Separate-file output is offered only while a series is open.
		mSaveOpts.setSeparateFilesEnabled(mPluginCore.isSeriesCurrentlyOpen());
		mSaveDiag.Save(AndorCommon.ASCII, mPluginCore.getAcquisitionStructs());
	}
	
	/**
	 * Ensures save is only performed when dialog was previously
	 * successfully closed. 
	 * @param evt
	 */
	@Override
	public void componentHidden(ComponentEvent evt) {
		// Hiding with any close result other than OK_OPTION saves nothing.
		if(mSaveOpts.getCloseResult() == SaveDialog.ASCIISaveOptionsDialog.OK_OPTION){
			
			// Check whether series is currently open and save images individually option enabled
			if(mPluginCore.isSeriesCurrentlyOpen() && mSaveOpts.getTabSelection() == AndorCommon.SIGNAL){
				try{
				
					// Change cursor to wait cursor before save
					MicrospecWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					// The separator comes from SEPARATORS by the selected index.
					mPluginCore.SaveSeriesAsASCII(mSaveOpts.getFilePath(), AndorCommon.SEPARATORS[mSaveOpts.getSepSelection()], mSaveOpts.isSeparateFilesSelected());
				}
				finally{
					
					// Revert cursor to default after save
					MicrospecWindow.getInstance().setCursor(Cursor.getDefaultCursor());
				}
			}
			
			// No series open or a tab other than the first selected
			else{
				// finally restores the cursor even if the save throws.
				try{
					
					// Change cursor to wait cursor before save
					MicrospecWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					mPluginCore.SaveAsASCII(mSaveOpts.getTabSelection(), mSaveOpts.getFilePath(), AndorCommon.SEPARATORS[mSaveOpts.getSepSelection()]);
				}
				finally{
					
					// Revert cursor to default after save
					MicrospecWindow.getInstance().setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

	@Override
	public void componentMoved(ComponentEvent arg0) {}

	@Override
	public void componentResized(ComponentEvent arg0) {}

	@Override
	public void componentShown(ComponentEvent arg0) {}
	
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		// Separate files become available only when the item is deselected and a series is open.
		mSaveOpts.setSeparateFilesEnabled(arg0.getStateChange() == ItemEvent.DESELECTED && mPluginCore.isSeriesCurrentlyOpen());
	}
}
