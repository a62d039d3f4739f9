/*
 * Stand-in for Micro-Manager's org.micromanager.utils.ReportingUtils (not Micro-Manager's code):
 * errors go to the standard error stream.
 */
package org.micromanager.utils;

public class ReportingUtils
{
	public static void logError(Throwable ex)
	{
		System.err.println("[stand-in host] error: " + ex);
		ex.printStackTrace();
	}
}
