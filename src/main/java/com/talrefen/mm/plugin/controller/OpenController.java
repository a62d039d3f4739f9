package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.view.OpenDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Defines responses to user interaction of open dialog
 *
 */
public class OpenController implements ActionListener{
	
	PluginCore mPluginCore;
	OpenDialog mView;
	
	public OpenController(OpenDialog view, PluginCore model) {
		mPluginCore = model;
		mView = view;
		mView.addActionListener(this);
	}
	
	/**
	 * Calls main window dialog function to allow for opening of files
	 */
	public void openFileDialog(){
		mView.Open();
	}
	
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Only approval opens a file; cancel and other dialog commands are ignored.
		if(arg0.getActionCommand().equalsIgnoreCase("ApproveSelection")) {
			mPluginCore.Open(mView.getSelectedFile().getPath());
		}
	}
}
