/*
 * Base frame for the plugin window. Subclasses must accept listeners for the signal, background,
 * open and save actions, and may override the empty Observer hook update.
 */
package com.talrefen.mm.plugin.view;

import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import org.micromanager.utils.MMFrame;

@SuppressWarnings("serial")
public abstract class PluginGUI extends MMFrame implements Observer
{
	private static final long serialVersionUID = 1L;

	public void update(Observable o, Object arg){}
	public abstract void addSignalListener(ActionListener rl);
	public abstract void addBgListener(ActionListener rl);
	public abstract void addOpenListener(ActionListener rl);
	public abstract void addSaveListener(ActionListener rl);
}
