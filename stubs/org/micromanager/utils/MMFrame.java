/*
 * Stand-in for Micro-Manager's org.micromanager.utils.MMFrame (not Micro-Manager's code): a plain
 * JFrame.
 */
package org.micromanager.utils;

import javax.swing.JFrame;

public class MMFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
}
