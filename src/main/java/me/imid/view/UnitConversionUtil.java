/*
 * Turns dp and sp sizes into whole pixels using the display metrics, and measures a string as the
 * sum of its rounded-up glyph widths.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Paint;

/**
 * dp and sp to pixels, and the width of a text.
 */
public class UnitConversionUtil {

	public static int dp2px(int dp, Context context) {
		// The +0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(int sp, Context context) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int getTextWidth(Paint paint, String str) {
		int width = 0;
		if (str != null && str.length() > 0) {
			float[] widths = new float[str.length()];
			paint.getTextWidths(str, widths);
			for (float w : widths) {
				width += (int) Math.ceil(w);
			}
		}
		return width;
	}
}
