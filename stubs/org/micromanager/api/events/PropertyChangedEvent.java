/*
 * Stand-in for Micro-Manager's org.micromanager.api.events.PropertyChangedEvent (not
 * Micro-Manager's code): posted on the host's event bus when a device property changes.
 */
package org.micromanager.api.events;

public class PropertyChangedEvent
{
	private final String mDevice, mProperty, mValue;

	public PropertyChangedEvent(String device, String property, String value)
	{
		mDevice = device;
		mProperty = property;
		mValue = value;
	}

}
