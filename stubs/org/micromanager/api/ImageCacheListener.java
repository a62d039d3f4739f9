/*
 * Stand-in for Micro-Manager's org.micromanager.api.ImageCacheListener (not Micro-Manager's code).
 */
package org.micromanager.api;

import mmcorej.TaggedImage;

public interface ImageCacheListener
{
	public void imageReceived(TaggedImage taggedImage);

	public void imagingFinished(String path);
}
