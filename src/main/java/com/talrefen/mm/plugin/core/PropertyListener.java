package com.talrefen.mm.plugin.core;

import com.google.common.eventbus.Subscribe;

import org.micromanager.api.events.PropertyChangedEvent;

/**
 * 
 * The PropertyListener class provides the method for tracking and responding to property change events that occur in Micro-Manager.
 *
 */
public class PropertyListener
{
	private PluginCore mPluginCore;
	
	public PropertyListener(PluginCore core)
	{
		mPluginCore =  core;
	}
	
	/*
	 * Refresh the stored property values when a property changes
	 */
	@Subscribe
	public void onPropertyChangedEvent(PropertyChangedEvent event)
	{
		mPluginCore.setPropertyValues();
	}
	
}
