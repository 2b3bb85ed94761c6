// Stand-in for it.sephiroth's HListView library (HListView): a horizontal list of adapter views, written from the app's calls.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

	private boolean mHeaderDividersEnabled;
	private boolean mFooterDividersEnabled;

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The list has no header or footer views, so the flags are only kept. */
	public void setHeaderDividersEnabled(boolean enabled) {
		mHeaderDividersEnabled = enabled;
	}

	public void setFooterDividersEnabled(boolean enabled) {
		mFooterDividersEnabled = enabled;
	}
}
