package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.util.AndorCommon;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Class defining a file chooser GUI
 * 
 */
public class CustomFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Descriptions of the file types
	 */
	protected final static String ASCII_DESC = "ASCII File";

	/**
	 * Extension of the file types
	 */
	protected final static String ASCII_EXT = "asc";

	protected CustomFileChooser(JFrame parent)
	{
		//Open at the current directory
		super(System.getProperty("user.dir"));
		AddExtensionFileFilters();
	}
	
	/**
	 * Initialise the various file filters
	 */
	private void AddExtensionFileFilters()
	{
		//Add the various filters
		addChoosableFileFilter(new ExtensionFileFilter(ASCII_DESC, ASCII_EXT));
		// Only the ASCII filter is offered; the accept-all-files choice is removed.
		setAcceptAllFileFilterUsed(false);
	}
	
	/**
	 * Get the extension type by the index. Start from 1.
	 * 
	 * @param index
	 *            - Index of the file type
	 * @return The extension in string format
	 */
	protected String getExtensionByIndex(int index)
	{
		// Indices other than ASCII return an empty string.
		String ext = "";
		
		switch (index)
		{
			case AndorCommon.ASCII :
				ext = ASCII_EXT; break;
		}
		return ext;
	}
}
