/*
 * Draws an activity's whole window into a bitmap, optionally crops its top, stores it in the media
 * store and opens a share chooser with the image and a text.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

/**
 * Takes a picture of a screen and hands it to the phone's share dialog.
 */
public class ScreenShot {

	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The minimum of 1 keeps createBitmap from throwing when the view has no size yet, as
		// before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1),
				Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Shares bitmap without its top cut pixels (the title bar). */
	public static void shareWithBitmap(Activity activity, Bitmap bitmap, String text, int cut) {
		// A cut of zero, less than zero, or not below the height leaves the image whole.
		if (cut > 0 && cut < bitmap.getHeight()) {
			bitmap = Bitmap.createBitmap(bitmap, 0, cut, bitmap.getWidth(), bitmap.getHeight() - cut);
		}
		// insertImage returns null on failure; the share then carries only the text.
		String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
				activity.getTitle().toString(), text);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
	}

	public static void share(Activity activity, String text) {
		shareWithBitmap(activity, takeScreenShot(activity), text, 0);
	}
}
