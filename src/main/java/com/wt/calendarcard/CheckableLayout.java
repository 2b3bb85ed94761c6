package com.wt.calendarcard;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A day cell holding the day's TextView; a checked cell is highlighted.
 */
public class CheckableLayout extends FrameLayout implements Checkable {

	private boolean checked;

	public CheckableLayout(Context context) {
		super(context);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Checked paints an opaque highlight. Unchecked uses alpha 0, so the parent's background
		// shows through.
		setBackgroundColor(checked ? 0xff90caf9 : 0x00000000);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
