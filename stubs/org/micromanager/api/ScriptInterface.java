/*
 * Stand-in for Micro-Manager's org.micromanager.api.ScriptInterface (not Micro-Manager's code):
 * what the host hands a plug-in.
 */
package org.micromanager.api;

import mmcorej.CMMCore;

public interface ScriptInterface
{
	public CMMCore getMMCore();
}
