/*
 * Lazily creates one open-file chooser shared by all callers. The first getInstance(parent) call
 * fixes the parent frame and later calls ignore their argument; the no-argument getInstance
 * returns null until then.
 */
package com.talrefen.mm.plugin.view;

import javax.swing.JFrame;

@SuppressWarnings("serial")
public class OpenDialog extends CustomFileChooser
{
	private static final long serialVersionUID = 1L;
	private static OpenDialog inst = null;
	JFrame mParent;
	
	private OpenDialog(JFrame parent)
	{
		super(parent);
		mParent = parent;		
	}

	public static OpenDialog getInstance(JFrame parent)
	{
		if (inst == null)
		{
			inst = new OpenDialog(parent);
		}
		return inst;
	}

	public static OpenDialog getInstance()
	{
		return inst;
	}

	public int Open()
	{
		return showOpenDialog(mParent);
	}
}
