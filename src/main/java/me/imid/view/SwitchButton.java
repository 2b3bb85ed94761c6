package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off toggle with a track and thumb; the platform Switch draws and toggles it.
 */
public class SwitchButton extends Switch {

	/**
	 * Only the constructor that layout inflation calls is provided.
	 */
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
