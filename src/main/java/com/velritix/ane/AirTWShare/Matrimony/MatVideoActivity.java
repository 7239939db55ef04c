/*
 * Lets the user record or pick a video for a matrimony profile, and previews one already stored on
 * the server. onStart asks the server for the stored video path unless a parsed record is already
 * held. onVideoPathLoaded keeps that record and turns the status text into a tap target that calls
 * previewVideo, which streams the path into the VideoView. Recording goes to the camera app with a
 * prepared output file, and picking goes through a video chooser. onActivityResult checks either
 * result against a 50 MB cap before launchUploadActivity hands the path and matid to
 * MatUploadVideoActivity, and matid, matVideo, fileUri and the preview flag survive recreation
 * through the instance state bundle.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.Models.JMatVideoData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatVideoActivity extends Activity {
	
	/**
	 * The same tag is given to the request queue in fetchVideoPath and to cancelPendingRequests in
	 * onStop, so a lookup still in flight when the activity stops is cancelled and its callbacks
	 * do not run.
	 */
	final private static String request_tag = "tag_get_videopath";
	private static final String URL_get_videopath = "http://server.example/heads/get_matrimony_videos.php";
	final private static String VIDEO_DIRECTORY_NAME = "Vansh File Upload";
	
	// activity result codes
	private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
	/**
	 * Request codes that onActivityResult uses to tell a camera recording (200) from a gallery
	 * pick (3).
	 */
	private final int SELECT_FILE = 3;
	/**
	 * Type argument for getOutputMediaFile; any other value yields no file.
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	private String matid;
	/**
	 * Video to upload: a file Uri from getOutputMediaFileUri after recording, or a Uri parsed from
	 * the MediaStore path after picking; launchUploadActivity reads only its path part.
	 */
	private Uri fileUri;
	private Button btnPickVideo, btnRecordVideo;
	private VideoView videoPreview;
	private TextView textStatus;
	ProgressDialog pDialog;

	private boolean showNext;

	/**
	 * Becomes true once the player has prepared the server video and started it; previewVideo does
	 * nothing while it is true, and a new recording or pick clears it.
	 */
	private boolean videoPreviewed = false;

	/**
	 * Server record of the uploaded video; it is null until onVideoPathLoaded gets one, and
	 * whether it is present decides in onStart between fetching and previewing.
	 */
	JMatProfileData.JMatVideo matVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_video);
		
		// matVideo and the flags are restored here as well as in onRestoreInstanceState because
		// onStart runs before that callback and already needs matVideo; fileUri is restored only
		// there.
		if (savedInstanceState != null) {
			matid = savedInstanceState.getString("matid");
			showNext = savedInstanceState.getBoolean("show_next", false);
			videoPreviewed = savedInstanceState.getBoolean("video_previewed",
					false);
			matVideo = savedInstanceState.getParcelable("mat_video");
		} else {
			matid = getIntent().getStringExtra("matid");
			showNext = getIntent().getBooleanExtra("show_next", false);
		}
		
		btnPickVideo = (Button) findViewById(R.id.btnPickVideo);
		btnRecordVideo = (Button) findViewById(R.id.btnRecordVideo);
		
		btnPickVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickVideoFile();
			}
		});

		btnRecordVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// record video
				recordVideo();
			}
		});

		videoPreview = (VideoView) findViewById(R.id.videoPreview);
		textStatus = (TextView) findViewById(R.id.textStatus);
		
	}

	/**
	 * Runs on every return to the foreground, including after the camera, chooser or upload
	 * screen; previewVideo itself skips the work once a preview has played.
	 */
	@Override
	protected void onStart() {
		Extension.log("---- onStart ()");
		super.onStart();
		if (matVideo == null)
			fetchVideoPath();
		else {
			// preview video if already uploaded
			previewVideo();
		}
	}

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	/**
	 * Here we store the file url as it will be null after returning from camera
	 * app
	 * */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save file uri in bundle
		outState.putParcelable("file_uri", fileUri);
		outState.putString("matid", matid);
		outState.putBoolean("show_next", showNext);
		outState.putBoolean("video_previewed", videoPreviewed);
		// matVideo is stored only when present; a missing key reads back as null on restore, which
		// makes onStart fetch again.
		if (matVideo != null)
			outState.putParcelable("mat_video", matVideo);
	}

	/**
	 * Here we restore the file url as it will be null after screen orientation
	 * changes
	 * */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// get the file url
		fileUri = savedInstanceState.getParcelable("file_uri");

		// onCreate already read this bundle, so matid and matVideo are only taken when still
		// empty, while the two flags are simply read again.
		if (TextUtils.isEmpty(matid))
			matid = savedInstanceState.getString("matid");

		showNext = savedInstanceState.getBoolean("show_next", false);
		videoPreviewed = savedInstanceState.getBoolean("video_previewed", false);
		
		if (matVideo == null)
			matVideo = savedInstanceState.getParcelable("mat_video");
		
	}
	
	final void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	final void showBusy(boolean show) {
		if (show)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	/**
	 * Shows a non-cancelable warning only when no connection is found; it does not retry the
	 * lookup itself.
	 */
	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void onClickBtnDone(View v) {
		finish();
	}

	/**
	 * Checking device has camera hardware or not
	 * */
	private boolean isDeviceSupportCamera() {
		return getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	private void pickVideoFile() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
		intent.setDataAndType(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
		startActivityForResult(Intent.createChooser(intent, "Select Video"),
				SELECT_FILE);
	}

	/**
	 * Recording video
	 */
	private void recordVideo() {

		// check if device supports camera hardware or not
		if (!isDeviceSupportCamera()) {
			// Device does not support camera
			Toast.makeText(
					this,
					"Your device does not have camera!",
					Toast.LENGTH_SHORT).show();
		} else {
			// if the device support camera

			// create new Intent
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			// setting the fileUri var to getOutputMedaFileUri
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
			// getOutputMediaFileUri returns null when the Movies subfolder cannot be created;
			// returning here keeps the camera from starting without an output target.
			if (fileUri == null) {
				Toast.makeText(this, "Unable to create video file!",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// setting video quality
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			// setting video file size limit to 50 MB
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50 * 1024 * 1024);
			// The camera writes the recording to fileUri, which onActivityResult reads back; if
			// the activity was recreated meanwhile, that value comes from the saved bundle.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

			// start the video capture Intent
			startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if the result is capturing video
		if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				File file = new File(URI.create(fileUri
						.toString()));
				if (file.length() > 50 * 1024 * 1024L) {
					maxFileSizeError("Recorded file can't be uploaded!\n\nPlease record video of shorter duration.");
				}
				else {
					// stop video playback if previewed
					if (videoPreview != null && videoPreview.isPlaying())
						videoPreview.stopPlayback();

					// Cleared so that a later previewVideo call is not skipped.
					videoPreviewed = false;
					
					launchUploadActivity();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled video capture
				Toast.makeText(getApplicationContext(),
						"User cancelled video recording", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (requestCode == SELECT_FILE) {
			// check if resultCode == RESULT_OK
			if (resultCode == RESULT_OK && data != null) {
				// DATA gives the file system path of the picked item, SIZE its byte count.
				String[] filePathColumn = {
						MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.SIZE
				};

				Uri selectedVideo = data.getData();
				Cursor cursor = this.getContentResolver().query(selectedVideo,
						filePathColumn,
						null,
						null, null);
				
				String path = null;
				long size = 0;
				// path stays null when the provider returns no cursor, lacks the DATA column or
				// has no row; size stays 0 when SIZE is missing, so such a file passes the size
				// check below.
				if (cursor != null) {
					try {
						int column_path = cursor.getColumnIndex(filePathColumn[0]);
						int column_size = cursor.getColumnIndex(filePathColumn[1]);

						if (column_path >= 0 && cursor.moveToFirst()) {

							// retrieve video path from cursor
							path = cursor.getString(column_path);
				
							if (column_size >= 0)
								size = cursor.getLong(column_size);
						}
					} finally {
				
						cursor.close();
					}
				}
				// fileUri is replaced only when a path was found, so a failed pick leaves the
				// previous value.
				if (path != null)
					fileUri = Uri.parse(path);
				Extension.log(String.format(Locale.getDefault(), 
						"uri: %s, size: %d", path, size));

				// No path gives a toast, a size above 52,428,800 bytes gives the dialog, and
				// anything else is uploaded; exactly 52,428,800 bytes is accepted because the test
				// is strictly greater.
				if (path == null) {
					Toast.makeText(this, "Selected video can't be read!",
							Toast.LENGTH_SHORT).show();
				} else if (size > 50 * 1024 * 1024L) {
					maxFileSizeError("Selected file can't be uploaded!\n\nPlease select a file with size not more than 50 Mb");
				}
				else {
					videoPreviewed = false;
					launchUploadActivity();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled video selection
				Toast.makeText(this, "No video file selected!",
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The Ok handler is empty: the button closes the dialog by itself and nothing else changes, so
	 * the user can record or pick again.
	 */
	final void maxFileSizeError(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("File Size Exceeds 50 MB");
		builder.setMessage(errorMessage);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * fileUri must be set first; both callers reach this only after a recording succeeded or a
	 * path was found. getPath gives the plain file path whether fileUri came from Uri.fromFile or
	 * from parsing a bare path.
	 */
	private void launchUploadActivity() {
		Intent intent = new Intent(this, MatUploadVideoActivity.class);
		intent.putExtra("filePath", fileUri.getPath());
		intent.putExtra("matid", matid);
		Extension.log("launchUploadActivity()-filePath: " + intent.getStringExtra("filePath"));
		startActivity(intent);
	}

	/**
	 * returning video file uri
	 * */
	public Uri getOutputMediaFileUri(int type) {
		File file = getOutputMediaFile(type);
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * returning video file
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				VIDEO_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()) {
			// If the folder under the public Movies directory cannot be made, null goes back
			// through getOutputMediaFileUri to recordVideo.
			if (! mediaStorageDir.mkdirs()) {
				Extension.log("Oops! Failed create "
						+ VIDEO_DIRECTORY_NAME
						+ " directory");
				return null;
			}
		}
		
		// The name is VID_ plus the current time as yyyyMMdd_HHmmss, so two recordings started
		// within the same second get the same file name.
		File mediaFile = null;

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		
		// Only MEDIA_TYPE_VIDEO gets a file; any other type returns null.
		if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "VID_" + timeStamp + ".mp4");
		}

		return mediaFile;
	}

	final void previewVideo() {
		Extension.log("---- previewVideo()");
		// Skipped when a preview already played, when no record is held, or when the record's path
		// is empty.
		if (!videoPreviewed && matVideo != null && !matVideo.videopath.isEmpty()) {
			textStatus.setText("You have uploaded video.\n\nPreparing video for play...");
			
			// Not cancelable. It is dismissed in onPrepared, or when preparation fails.
			pDialog = new ProgressDialog(this);
			// Set progress dialog title
			pDialog.setTitle("Preparing Video");
			pDialog.setMessage("Buffering...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			try {
				// Start the MediaController
				MediaController mediacontroller = new MediaController(this);
				mediacontroller.setAnchorView(videoPreview);
				
				// Get the URL from String VideoURL
				Uri video = Uri.parse(matVideo.videopath);
				
				videoPreview.setMediaController(mediacontroller);
				// setVideoURI starts preparing the stream, and onPrepared below dismisses the
				// dialog and starts playback; the catch closes the dialog if building the
				// controller or setting the Uri throws.
				videoPreview.setVideoURI(video);
				
				textStatus.setText("You have uploaded video.\n\nBuffering...");
			} catch (Exception e) {
				Extension.log("Error: " + e.getMessage());
				pDialog.dismiss();
				showToast("Error playing video!");
				textStatus.setText("You have uploaded video.\n\nUnknown error occurred while playing video.");
				e.printStackTrace();
			}

			videoPreview.requestFocus();
			videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			    // Close the progress bar and play the video
			    public void onPrepared(MediaPlayer mp) {
			        pDialog.dismiss();
			        videoPreview.start();
			        // Set only after playback starts, so a failed preparation leaves later calls
			        // free to try again.
			        videoPreviewed = true;
			        textStatus.setText("You have uploaded video.\nVideo preview.\n\nTap on video view to see playback controls.");
			    }
			});
			videoPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			    public boolean onError(MediaPlayer mp, int what, int extra) {
			        pDialog.dismiss();
			        textStatus.setText("You have uploaded video.\n\nUnknown error occurred while playing video.");
			        // Returning false lets VideoView go on with its own error handling after the
			        // dialog is closed here.
			        return false;
			    }
			});
		}
	}

	final void onVideoPathLoaded(String response) {
		// Given a record, the status text becomes a one-time tap target: the listener removes
		// itself before calling previewVideo, so repeated taps do not start several previews.
		// Without one, matVideo stays null and onStart fetches again next time.
		JMatVideoData matVideoData = JMatVideoData.parseJson(response);
		if (matVideoData.videos != null) {
			this.matVideo = matVideoData.videos;
			textStatus.setText("You have uploaded video.\n\nTap here to play it.");
			textStatus.setClickable(true);
			textStatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					textStatus.setOnClickListener(null);
					previewVideo();
				}
			});
		} else {
			textStatus.setText("You haven't uploaded any video.");
		}
	}

	final void fetchVideoPath() {
		Extension.log("---- fetchVideoPath()");
		if (!Utils.isInternetConnected(this))
			checkInternet();
		else {
			showBusy(true);
			textStatus.setText("Searching for uploaded video...");
			// Posts matid and get=matvideo as form parameters; both callbacks first hide the busy
			// indicator, and only the success path passes the body to onVideoPathLoaded.
			StringRequest req = new StringRequest(Request.Method.POST,
					URL_get_videopath,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS RESPONSE: " + response);
							onVideoPathLoaded(response);
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							showBusy(false);
							Extension.log("ERROR RESPONSE: " + error.getMessage());
							textStatus.setText("Error communicating with server!\nCheck your internet connection and try again.");
							showToast("Error communicating with server!\nCheck your internet connection and try again.");
						}
					}
			) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("matid", matid);
					params.put("get", "matvideo");
					Utils.dumpParams(URL_get_videopath, params);
					return params;
				}
			};

			// A 10 s first timeout and up to 3 retries; Volley's 2.0 backoff grows each timeout by
			// twice its value, giving 10 s, 30 s, 90 s and 270 s.
			req.setRetryPolicy(new DefaultRetryPolicy(10000,
					3,
					2.0f
					));

			// Adding request to request queue
			Extension.addToRequestQueue(this, req, request_tag);
		}
	}
}
