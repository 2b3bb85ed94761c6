// Stand-in for it.sephiroth's HListView library (HListView): a horizontal list of adapter views, written from the app's calls.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The list has no header or footer views, so there is no divider to draw next to them. */
	public void setHeaderDividersEnabled(boolean enabled) {
	}

	/**
	 * This stub ignores the flag, as it does for headers, while HListView stores it and redraws.
	 */
	public void setFooterDividersEnabled(boolean enabled) {
	}
}
