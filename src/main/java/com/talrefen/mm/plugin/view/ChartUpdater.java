/*
 * Implemented by views that switch their chart dataset to the given TrackInfo counts.
 */
package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.util.TrackInfo;

public interface ChartUpdater {
	
	public void ChangeDataset(TrackInfo info);
}
