/*
 * Loading dialog in CustomDialogStyle that shows a tip text from the dialog_loading layout.
 * onCreate copies tips into the TextView once, so setTips must come before the dialog is first
 * created.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;

public class LoadingDialog extends Dialog {

	private TextView tv;
	private String tips;

	public LoadingDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		tv = (TextView) findViewById(R.id.tv);
		tv.setText(tips);
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout);
		Drawable d = ll.getBackground();
		// Changes the layout's background drawable itself, which is the dialog's own
		// (drawable/dialog_loading_bg), so no other view becomes translucent.
		d.setAlpha(210);// 0~255透明度值

	}
	
	/**
	 * Only stores the text; calling it after creation leaves the shown TextView unchanged.
	 */
	public void setTips(String tips) {
		this.tips = tips;
	}

}
