package com.velritix.ane.AirTWShare.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.ExtensionContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen through MediaProjection into an MP4 file with MediaRecorder.
 * ACTION_START (from CaptureActivity) carries the projection permission result: EXTRA_RESULT_CODE
 * and the permission data's extras, plus "ModelName" for the file name. ACTION_STOP (from
 * StopCaptureFunction) finishes the file. The file path is kept in Extension.capturedOutpuatPath,
 * which getCapturedFilepath returns.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorderService extends Service {

	public static final String ACTION_START = "com.velritix.service.ScreenRecorderService.ACTION_START";
	public static final String ACTION_STOP = "com.velritix.service.ScreenRecorderService.ACTION_STOP";
	public static final String EXTRA_RESULT_CODE = "com.velritix.service.ScreenRecorderService.EXTRA_RESULT_CODE";

	private static final String CHANNEL_ID = "screen_recorder";
	private static final int NOTIFICATION_ID = 27010;

	private MediaProjection mMediaProjection;
	private MediaRecorder mMediaRecorder;
	private VirtualDisplay mVirtualDisplay;
	private boolean mRecording = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		Extension.log("ScreenRecorderService.onStartCommand(): " + action);
		if (ACTION_START.equals(action)) {
			startRecording(intent);
		} else if (ACTION_STOP.equals(action)) {
			stopRecording();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mRecording) stopRecording();
		super.onDestroy();
	}

	private void startRecording(Intent intent) {
		if (mRecording) {
			Extension.log("ScreenRecorderService: already recording!");
			return;
		}
		int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
		String modelName = intent.getStringExtra("ModelName");

		startInForeground();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Both sides are kept within the limits the context uses and even, as encoders need.
		if (width > ExtensionContext.MAX_WIDTH || height > ExtensionContext.MAX_HEIGHT) {
			float scale = Math.min((float) ExtensionContext.MAX_WIDTH / width, (float) ExtensionContext.MAX_HEIGHT / height);
			width = (int) (width * scale);
			height = (int) (height * scale);
		}
		width &= ~1;
		height &= ~1;

		String outfilepath = getOutputPath(modelName);
		try {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setVideoFrameRate(30);
			mMediaRecorder.setVideoSize(width, height);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setVideoEncodingBitRate(8 * 1048576);
			mMediaRecorder.setOutputFile(outfilepath);
			mMediaRecorder.prepare();

			MediaProjectionManager pm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// CaptureActivity copied the permission data's extras into this intent.
			mMediaProjection = pm.getMediaProjection(resultCode, intent);
			mMediaProjection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					Extension.log("ScreenRecorderService: MediaProjection stopped.");
				}
			}, null);
			mVirtualDisplay = mMediaProjection.createVirtualDisplay("TWScreenRecorder",
					width, height, metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					mMediaRecorder.getSurface(), null, null);
			mMediaRecorder.start();
			mRecording = true;
			Extension.capturedOutpuatPath = outfilepath;
			Extension.log("ScreenRecorderService: recording to " + outfilepath);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			Extension.log("ScreenRecorderService: failed to start recording: " + e.getMessage());
			release();
			ExtensionContext ctx = Extension.getContext();
			if (ctx != null) ctx.setCapturing(false);
			Extension.dispatchEvent("CAPTURE_ERROR", e.getMessage() != null ? e.getMessage() : "START_FAILED");
			stopSelf();
		}
	}

	private void stopRecording() {
		if (!mRecording) return;
		mRecording = false;
		try {
			mMediaRecorder.stop();
			Extension.log("ScreenRecorderService: recording stopped: " + Extension.capturedOutpuatPath);
			Extension.dispatchEvent("CAPTURE_STOPPED", "OK");
		} catch (RuntimeException e) {
			e.printStackTrace();
			Extension.log("ScreenRecorderService: stop failed: " + e.getMessage());
			Extension.dispatchEvent("CAPTURE_ERROR", "STOP_FAILED");
		}
		release();
	}

	private void release() {
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
	}

	/**
	 * A screen capture from Android 10 on needs a foreground service of the media projection
	 * type, started before the projection is obtained.
	 */
	private void startInForeground() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder.setContentTitle("Recording screen")
				.setSmallIcon(android.R.drawable.presence_video_online)
				.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * External files directory when mounted, else the internal one, as ExtensionContext does.
	 */
	private String getOutputPath(String modelName) {
		String dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getExternalFilesDir(null) != null)
			dir = getExternalFilesDir(null).getAbsolutePath();
		else dir = getFilesDir().getAbsolutePath();
		String stamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
		String prefix = TextUtils.isEmpty(modelName) ? "Capture" : "Capture-" + modelName.replaceAll("[^A-Za-z0-9_-]", "_");
		return dir + "/" + prefix + "-" + stamp + ".mp4";
	}
}
