/*
 * Stand-in for Micro-Manager's mmcorej.StrVector (not Micro-Manager's code): a growable list of
 * strings.
 */
package mmcorej;

import java.util.ArrayList;

public class StrVector
{
	private final ArrayList<String> mItems = new ArrayList<String>();

	public void add(String item)
	{
		mItems.add(item);
	}

	public String get(int index)
	{
		return mItems.get(index);
	}

	public long size()
	{
		return mItems.size();
	}

	public String[] toArray()
	{
		return mItems.toArray(new String[mItems.size()]);
	}
}
