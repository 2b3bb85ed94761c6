/*
 * Shows a live camera preview, takes JPEG photos into a Pictures subfolder and lets the user view,
 * share or delete the last one. The camera is opened in onResume and released in onPause, so it is
 * held only while the fragment is resumed. The SurfaceHolder taken in onCreateView is used by both
 * openCamera and surfaceCreated, and whichever runs second attaches the preview. The flash, focus,
 * exposure and AE-lock handlers read the camera's Parameters, change one field, write them back
 * and redraw the status line through showState.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The remote camera: a preview of the phone's camera whose shutter the band's camera key (or the
 * shutter button) presses. Photos go to Pictures/smartwristband.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

	private static final String TAG = "CameraFragment";

	private Camera camera;
	/**
	 * Index passed to Camera.open. clickedSwitchCamera cycles it through 0 to count-1, and it
	 * survives releaseCamera, so onResume reopens the same camera.
	 */
	private int cameraId = 0;
	private SurfaceHolder holder;
	private TextView tvState;
	/**
	 * File written by the latest successful savePhoto. It is null until then and after
	 * clickedTrash deletes it, and gallery and share do nothing while it is null.
	 */
	private File lastPhoto;
	/**
	 * Only changes the label drawn by showState; takePicture does not read it.
	 */
	private boolean videoMode = false;
	/**
	 * Positions in the supported flash and focus lists. Each is advanced before use, so the first
	 * click selects the second entry of its list.
	 */
	private int flashIndex = 0;
	private int focusIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		SurfaceView preview = (SurfaceView) view.findViewById(R.id.svPreview);
		tvState = (TextView) view.findViewById(R.id.tvCameraState);
		holder = preview.getHolder();
		holder.addCallback(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	/**
	 * If Camera.open or the preview setup throws, camera stays null, so the setting handlers
	 * return early and the status line reports no camera.
	 */
	private void openCamera() {
		try {
			camera = Camera.open(cameraId);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "open camera: " + e);
			camera = null;
		}
		showState();
	}

	/**
	 * Setting camera to null makes a second call do nothing and makes the setting handlers return
	 * early after a pause.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void showState() {
		// tvState is still null before onCreateView has run.
		if (tvState == null)
			return;
		if (camera == null) {
			tvState.setText(R.string.camera_not_available);
			return;
		}
		Camera.Parameters p = camera.getParameters();
		// Shows the mode, flash mode, focus mode and exposure step, plus AE-L while the lock is
		// on, separated by two spaces.
		tvState.setText(getString(videoMode ? R.string.camera_mode_video : R.string.camera_mode_photo)
				+ "  " + p.getFlashMode() + "  " + p.getFocusMode() + "  " + p.getExposureCompensation()
				+ (p.getAutoExposureLock() ? "  AE-L" : ""));
	}

	/** Takes a photo and stores it as a JPEG file. */
	public void takePicture() {
		if (camera == null)
			return;
		// The preview stops once a picture is taken, so the callback restarts it after saving the
		// JPEG bytes.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				savePhoto(data);
				c.startPreview();
			}
		});
	}

	void savePhoto(byte[] data) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"smartwristband");
		// The result of mkdirs is ignored. If the folder is missing, the FileOutputStream below
		// throws, and the IOException is only logged: no toast is shown and lastPhoto keeps its
		// old value.
		dir.mkdirs();
		// The milliseconds in the name keep two photos taken within one second from overwriting
		// each other.
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
				+ ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// A null picture buffer is written as an empty file rather than skipped.
			out.write(data == null ? new byte[0] : data);
			out.close();
			lastPhoto = file;
			Toast.makeText(getActivity(), getString(R.string.camera_photo_saved, file.getName()), Toast.LENGTH_SHORT)
					.show();
		} catch (IOException e) {
			Log.e(TAG, "save photo: " + e);
		}
	}

	public void clickedGallery(View view) {
		if (lastPhoto == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(lastPhoto), "image/jpeg");
		startActivity(intent);
	}

	public void clickedSwitchCamera(View view) {
		if (Camera.getNumberOfCameras() < 2)
			return;
		releaseCamera();
		// With two cameras the id alternates 0, 1, 0; with three it runs 0, 1, 2, 0.
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		openCamera();
	}

	public void clickedSwitchVideo(View view) {
		videoMode = !videoMode;
		showState();
	}

	public void clickedFlash(View view) {
		if (camera == null)
			return;
		Camera.Parameters p = camera.getParameters();
		List<String> modes = p.getSupportedFlashModes();
		if (modes == null || modes.isEmpty())
			return;
		// Example: supported modes [off, auto, on] and flashIndex 0 give auto, then on, then off.
		// The index is not reset when the camera changes; the modulo keeps it inside the new list.
		flashIndex = (flashIndex + 1) % modes.size();
		p.setFlashMode(modes.get(flashIndex));
		camera.setParameters(p);
		showState();
	}

	public void clickedFocusMode(View view) {
		if (camera == null)
			return;
		Camera.Parameters p = camera.getParameters();
		List<String> modes = p.getSupportedFocusModes();
		if (modes == null || modes.isEmpty())
			return;
		focusIndex = (focusIndex + 1) % modes.size();
		p.setFocusMode(modes.get(focusIndex));
		camera.setParameters(p);
		showState();
	}

	public void clickedShare(View view) {
		if (lastPhoto == null)
			return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(lastPhoto));
		startActivity(Intent.createChooser(intent, getString(R.string.camera_share)));
	}

	public void clickedTrash(View view) {
		// If the delete fails, lastPhoto is kept, so gallery and share still point at the file.
		if (lastPhoto != null && lastPhoto.delete())
			lastPhoto = null;
	}

	public void clickedExposure(View view) {
		if (camera == null)
			return;
		Camera.Parameters p = camera.getParameters();
		// Steps through every compensation value and wraps around. With a range of -2 to 2, the
		// value 2 becomes 3, which exceeds the maximum, so -2 is set.
		int value = p.getExposureCompensation() + 1;
		if (value > p.getMaxExposureCompensation())
			value = p.getMinExposureCompensation();
		p.setExposureCompensation(value);
		camera.setParameters(p);
		showState();
	}

	public void clickedExposureLock(View view) {
		if (camera == null)
			return;
		Camera.Parameters p = camera.getParameters();
		// Cameras that do not support AE lock keep their setting unchanged.
		if (!p.isAutoExposureLockSupported())
			return;
		p.setAutoExposureLock(!p.getAutoExposureLock());
		camera.setParameters(p);
		showState();
	}

	public void clickedSettings(View view) {
		startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getActivity().getPackageName())));
	}

	/**
	 * If openCamera ran before the surface existed, this attaches the preview again now that the
	 * surface is ready. With no camera open it does nothing.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder h) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(h);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "preview: " + e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
	}
}
