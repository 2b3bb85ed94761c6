// Stand-in for com.wangjie's WheelView library (ABTextUtil): the dp-to-px conversion the app calls.
package com.wangjie.wheelview;

import android.content.Context;

public class ABTextUtil {

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
