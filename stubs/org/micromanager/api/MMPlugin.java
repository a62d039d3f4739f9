/*
 * Stand-in for Micro-Manager's org.micromanager.api.MMPlugin (not Micro-Manager's code): a plug-in
 * the host lists in its Plugins menu. The host reads the class's static menuName field.
 */
package org.micromanager.api;

public interface MMPlugin
{
	public void dispose();

	public void setApp(ScriptInterface app);

	public void show();

	public String getDescription();

	public String getInfo();

	public String getVersion();

	public String getCopyright();
}
