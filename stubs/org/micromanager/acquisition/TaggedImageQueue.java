/*
 * Stand-in for Micro-Manager's org.micromanager.acquisition.TaggedImageQueue (not Micro-Manager's
 * code): only the end-of-stream marker.
 */
package org.micromanager.acquisition;

import mmcorej.TaggedImage;

public class TaggedImageQueue
{
	public static final TaggedImage POISON = new TaggedImage(null, null);

	public static boolean isPoison(TaggedImage image)
	{
		return image == POISON;
	}
}
