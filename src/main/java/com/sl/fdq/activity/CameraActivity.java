/*
 * Shows a live camera preview and takes bursts of JPEG photos. The camera needs three things at
 * once: the screen resumed, the CAMERA permission granted and, for the preview, a surface.
 * onResume, the permission callback and surfaceCreated each check what they can, so whichever
 * comes last starts the preview. A burst loads left from preferences and runs shootRunnable. The
 * picture callback then saves the file and posts the runnable again after the stored interval,
 * until left reaches zero. onPause stops the burst, restores the page flags and releases the
 * camera, so onResume has to reopen it.
 */
package com.sl.fdq.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sl.fdq.UILApplication;
import com.sl.fdq.utils.NotificationUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Remote camera. While shown, "page" is 2 and "is_camera" true, so a key press on a tag makes
 * UartService send "photo.or.location"; that and the shutter button take "picture_number" photos
 * "interval_time" seconds apart, saved as JPEG files in the app's Pictures folder.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CameraActivity";
	private SharedPreferences share;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; the preview can only be attached while it
	 * holds.
	 */
	private boolean hasSurface = false;
	/**
	 * Set in onResume and cleared in onPause. openCamera refuses to run without it, so a
	 * permission granted after the screen has left does not open the camera.
	 */
	private boolean resumed = false;
	private Camera camera;
	/**
	 * Main-thread handler that spaces the shots of a burst; onPause removes any shot it still has
	 * pending.
	 */
	private Handler mHandler = new Handler();
	/** The page value stored before this screen opened, written back when it leaves. */
	private int lastPage;
	/** Shots left in the current burst. */
	private int left = 0;
	/** Numbers the files, so shots within one millisecond keep distinct names. */
	private int shot = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		share = getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
		// Read here because onResume overwrites page with 2 right after; the value kept is the one
		// in place before this screen.
		lastPage = share.getInt("page", 1);
		holder = ((SurfaceView) findViewById(R.id.camera_surface)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.camera_shutter).setOnClickListener(v -> takePictures());
		findViewById(R.id.camera_setting).setOnClickListener(
				v -> startActivity(new Intent(this, CameraSetActivity.class)));
		// While paused the camera is null, so a broadcast arriving then starts nothing.
		ContextCompat.registerReceiver(this, mReceiver, new IntentFilter("photo.or.location"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		// The prompt answers asynchronously. onResume may already have skipped openCamera for lack
		// of permission, so a grant opens the camera here.
		new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(granted -> {
			if (granted) {
				openCamera();
			} else {
				Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// commit writes both values before returning.
		share.edit().putInt("page", 2).putBoolean("is_camera", true).commit();
		resumed = true;
		openCamera();
		// When the application reports a pending dialog, its stored intent is started on top of
		// the camera and the matching notification is cancelled.
		if (UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		share.edit().putInt("page", lastPage).putBoolean("is_camera", false).commit();
		// Removing the queued shot and zeroing left means a picture callback still in flight sees
		// left 0 and schedules nothing more.
		mHandler.removeCallbacks(shootRunnable);
		left = 0;
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/** Opens the camera while shown and allowed (also called once the permission is granted). */
	private void openCamera() {
		if (camera == null && resumed
				&& checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			// Camera.open() opens the first back-facing camera and returns null on a device
			// without one, hence the null check.
			camera = Camera.open();
			if (camera != null && hasSurface) {
				startPreview();
			}
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview", e);
		}
	}

	/** Starts a burst unless one is running; the count is stored 1-based. */
	private void takePictures() {
		// left above zero means a burst is still running, so a second press during it is ignored.
		if (camera == null || left > 0) {
			return;
		}
		// Example: picture_number 3 sets left to 3. Each run decrements left before takePicture,
		// so three callbacks run, and the third sees left 0 and stops.
		left = share.getInt("picture_number", 1);
		shootRunnable.run();
	}

	private Runnable shootRunnable = new Runnable() {
		@Override
		public void run() {
			if (camera != null && left > 0) {
				left--;
				camera.takePicture(null, null, jpegCallback);
			}
		}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			// The name is the capture time to the millisecond plus shot, which only grows over the
			// activity's life.
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
			File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					"IMG_" + time + "_" + (++shot) + ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			} catch (IOException e) {
				Log.e(TAG, "save " + file, e);
			}
			// The preview stops when a picture is taken, so it is restarted before the next shot.
			cam.startPreview();
			if (left > 0) {
				// interval_time is in seconds: 2 gives a 2000 ms delay, and the default 0 takes
				// the next shot as soon as the handler runs.
				mHandler.postDelayed(shootRunnable, share.getInt("interval_time", 0) * 1000L);
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("photo.or.location".equals(intent.getAction())) {
				takePictures();
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
	}
}
