/*
 * Example of the scripting interface, doing what a Micro-Manager script does, here against the
 * stand-in host in stubs/. Not part of the plug-in jar. Run it with:
 *   xvfb-run -a mvn -q compile exec:java -Dexec.mainClass=com.talrefen.mm.example.ScriptingExample -Dexec.args=signal.asc
 */
package com.talrefen.mm.example;

import com.talrefen.mm.ScriptingInterface.MicrospectroscopyPlugin;
import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.AndorCommon;

import org.micromanager.MMStudio;

public class ScriptingExample
{
	public static void main(String[] args)
	{
		String path = args.length > 0 ? args[0] : "signal.asc";
		MMStudio gui = new MMStudio();
		new MicrospectroscopyPlugin(gui.getCore(), gui, gui.getAcquisitionEngine());
		PluginCore plugin = MicrospectroscopyPlugin.getPluginCore();

		plugin.TakeAcquisition(AndorCommon.BACKGROUND);
		plugin.waitForData();
		plugin.TakeAcquisition(AndorCommon.SIGNAL);
		plugin.waitForData();

		AcquisitionStruct signal = plugin.getAcquisitionStruct();
		System.out.println("Type:               " + AndorCommon.ACQTYPES[signal.getAcquisitionType()]);
		System.out.println("Width:              " + signal.getWidth());
		System.out.println("Exposure (ms):      " + signal.getExposureTime());
		System.out.println("x at pixel 512:     " + plugin.getXCal(512));
		System.out.println("Counts at pixel 512: " + signal.mData[0][1][511]);

		int result = plugin.SaveAsASCII(AndorCommon.SIGNAL, path, AndorCommon.COMMA);
		System.out.println("Saved to " + path + (result == 0 ? "" : " (failed)"));

		plugin.Open(path);
		plugin.waitForData();
		AcquisitionStruct opened = plugin.getAcquisitionStruct();
		System.out.println("Re-opened:          " + opened.getWidth() + " points, counts at pixel 512: " + opened.mData[0][1][511]);
		System.exit(0);
	}
}
