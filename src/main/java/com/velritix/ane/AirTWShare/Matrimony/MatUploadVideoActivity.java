package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Previews the video recorded or picked in MatVideoActivity (extras "filePath" and "matid") and
 * uploads it as the profile's video, showing the upload progress.
 */
public class MatUploadVideoActivity extends Activity {

	private static final String URL_upload_video = "https://server.example/heads/upload_matrimony_video.php";

	private String filePath;
	private String matid;

	private ProgressBar progressBar;
	private TextView textPercentage;
	private TextView textStatus;
	private Button btnUpload;
	private VideoView videoPreview;
	private boolean uploading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_upload_video);

		Bundle src = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		filePath = src.getString("filePath");
		matid = src.getString("matid");

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textPercentage = (TextView) findViewById(R.id.textPercentage);
		textStatus = (TextView) findViewById(R.id.textStatus);
		videoPreview = (VideoView) findViewById(R.id.videoPreview);
		btnUpload = (Button) findViewById(R.id.btnUpload);

		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);
		textPercentage.setVisibility(View.GONE);

		File file = new File(filePath);
		textStatus.setText(String.format(Locale.getDefault(), "%s (%.1f MB)", file.getName(), file.length() / (1024f * 1024f)));

		videoPreview.setVideoURI(Uri.fromFile(file));
		videoPreview.start();

		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadVideo();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("filePath", filePath);
		outState.putString("matid", matid);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (uploading) {
			showToast("Please wait till the video is uploaded!");
			return;
		}
		super.onBackPressed();
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final void uploadVideo() {
		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}
		if (videoPreview.isPlaying())
			videoPreview.stopPlayback();
		new UploadFileToServer().execute();
	}

	final void onUploadFinished(String result) {
		uploading = false;
		btnUpload.setEnabled(true);
		boolean ok = result != null && result.startsWith("success");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ok ? "Success" : "Error");
		builder.setIcon(ok ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		builder.setMessage(ok ? "Your video has been uploaded!"
				: "Error uploading video!\nCheck your internet connection and try again.");
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (ok) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Sends the video file as multipart form data, reporting the share of bytes sent.
	 */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPreExecute() {
			uploading = true;
			btnUpload.setEnabled(false);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			textPercentage.setVisibility(View.VISIBLE);
			textPercentage.setText("0%");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
			textPercentage.setText(String.valueOf(progress[0]) + "%");
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseString = "";
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			File file = new File(filePath);
			HttpURLConnection connection = null;

			try {
				URL url = new URL(URL_upload_video);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setChunkedStreamingMode(1024);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

				// matid
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"matid\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + matid.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(matid + lineEnd);

				// video file
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"video\"; filename=\"" + file.getName() + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: video/mp4" + lineEnd);
				outputStream.writeBytes(lineEnd);

				FileInputStream fis = new FileInputStream(file);
				long total = file.length();
				long sent = 0;
				byte[] buffer = new byte[8192];
				int read;
				try {
					while ((read = fis.read(buffer)) != -1) {
						outputStream.write(buffer, 0, read);
						sent += read;
						publishProgress(total > 0 ? (int) (sent * 100 / total) : 100);
					}
				} finally {
					fis.close();
				}

				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				outputStream.flush();
				outputStream.close();

				int serverResponseCode = connection.getResponseCode();
				Extension.log("Server Response Code  " + serverResponseCode);

				InputStream is = connection.getInputStream();
				StringBuilder b = new StringBuilder();
				int ch;
				while ((ch = is.read()) != -1) {
					b.append((char) ch);
				}
				is.close();
				responseString = b.toString().trim();
			} catch (Exception e) {
				e.printStackTrace();
				Extension.log("Exception while uploading video: " + e.getMessage());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			Extension.log("Response from server: " + result);
			onUploadFinished(result);
			super.onPostExecute(result);
		}
	}
}
