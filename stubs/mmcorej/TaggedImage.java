/*
 * Stand-in for Micro-Manager's mmcorej.TaggedImage (not Micro-Manager's code): a frame's pixels
 * and its metadata tags.
 */
package mmcorej;

import org.json.JSONObject;

public class TaggedImage
{
	public Object pix;
	public JSONObject tags;

	public TaggedImage(Object pix, JSONObject tags)
	{
		this.pix = pix;
		this.tags = tags;
	}
}
