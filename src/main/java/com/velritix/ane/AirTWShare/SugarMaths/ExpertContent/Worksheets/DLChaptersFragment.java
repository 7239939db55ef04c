/*
 * Lists the chapters of one subject's worksheets and lets the user open or download each worksheet
 * as a PDF. A Volley POST fetches the chapters as JSON, and dataLoaded parses them into mData.
 * enumerateOffline then marks each worksheet whose file name is already among the PDFs in the
 * app's private "worksheets" folder, which setLocalDir scans in onCreate before onActivityCreated
 * starts the fetch. ChaptersAdapter draws each chapter with its worksheets two to a row, and a tap
 * goes through openOrDownload. From there a local file opens in ViewPDFActivity, or DownloadFile
 * saves it, after which onDownloadFinished updates the list, reports the download and opens the
 * file.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLChapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLWorksheet;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLChaptersFragment extends ListFragment {
	/**
	 * Three endpoints are used here; URL_update_download serves both the Volley download-count
	 * request and the URL handed to SMService in trackEvent.
	 */
	private static final String URL_get_chapters = "http://www.worksheets.example/api/get_worksheet_chapters.php";
	private static final String URL_get_worksheet = "http://www.worksheets.example/api/get_worksheets.php";
	private static final String URL_update_download = "http://www.worksheets.example/api/update_worksheetdownloads.php";
	/**
	 * Both Volley requests in this class are queued under this one tag.
	 */
	private static final String request_tag = "request_subjects";
	
	/**
	 * Request code given to startActivityForResult after a fresh download and matched again in
	 * onActivityResult.
	 */
	private static final int REQ_VIEW_PDF = 1;
	
	/**
	 * Host activity callbacks, assigned in onAttach; they supply the student id and handle the
	 * new-worksheet menu item.
	 */
	private DLListener mListener;
	private JDLSubject mSubject;
	private ListView mListView;
	private ChaptersAdapter mAdapter;
	/**
	 * Stays null until the first chapters response is parsed, so the adapter methods treat null as
	 * an empty list.
	 */
	private List<JDLChapter> mData;
	private File local_dir;
	/**
	 * File names only (no folder), compared against the last path segment of each worksheet_path.
	 */
	private List<String> downloaded_list;
	/**
	 * Set just before a download starts; it is read when the download finishes and cleared only
	 * after the server confirms the count update.
	 */
	private JDLWorksheet current_worksheet;

	public DLChaptersFragment() {
	}
	
	/**
	 * The subject is stored under the key "subject", which onCreateView reads back, so both names
	 * must stay in step.
	 */
	public static DLChaptersFragment createInstance(JDLSubject selectedSubject) {
		DLChaptersFragment fragment = new DLChaptersFragment();
        Bundle args = new Bundle();
        args.putParcelable("subject", selectedSubject);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setLocalDir();
	}
	
	/**
	 * Must run before any chapters are parsed, because enumerateOffline relies on downloaded_list
	 * being filled from the folder contents.
	 */
	private void setLocalDir() {
		// created the folder to store the Downloaded PDF's
		local_dir = new File(getActivity().getFilesDir(), "worksheets");
		if (!local_dir.exists()) {
			local_dir.mkdirs();
		}
		// this will filter the only **.pdf files from the folder
		FilenameFilter pdffilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".pdf");
			}
		};
		// now store the list of avaialable downloaded files
		downloaded_list = new ArrayList<String>();
		File[] files = local_dir.listFiles(pdffilter); // returns all the files that end with '.pdf'
		for (File f: files) {
			downloaded_list.add(f.getName()); // actual names of the files, which will be required again and again!
		}
	}

	/**
	 * This overload and the Activity one below both insist that the host implements DLListener,
	 * failing fast with a ClassCastException otherwise.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof DLListener) {
			this.mListener = (DLListener) context;
		} else {
			String msg = context.toString() + " must implement DLListener!";
			Extension.log(msg);
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (DLListener) activity;
		} catch (ClassCastException e) {
			String msg = activity.toString() + " must implement ECSubjectsListener!";
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dl_worksheets, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu event is passed to the host, and the super call still runs afterwards, so the
		// item is not reported as consumed here.
		if (item.getItemId() == R.id.menu_new_worksheet) {
			mListener.onClickNewWorksheet();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The subject is read here rather than in onCreate; it is ready before onActivityCreated
		// passes it to getChapters.
		this.mSubject = getArguments().getParcelable("subject");
		
		View view = inflater.inflate(R.layout.smfr_dl_chapters, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mListView = getListView();
		// The adapter is attached while mData is still null, so the list starts empty and fills
		// once dataLoaded notifies it.
		this.mAdapter = new ChaptersAdapter(getActivity());
		setListAdapter(mAdapter);
		
		getChapters(mSubject);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a viewer started from onDownloadFinished returns here; on RESULT_OK the list is
		// invalidated so its icons and counts are drawn again.
		if (requestCode == REQ_VIEW_PDF) {
			if (resultCode == Activity.RESULT_OK) {
				// refresh the list after returning from the PDF viewer
				mAdapter.notifyDataSetInvalidated();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final void showBusy(boolean flag) {
		if (flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	/**
	 * When there is no connection, only a toast is shown and the list keeps whatever it had.
	 * Otherwise the busy indicator is shown, and each Volley callback hides it again before
	 * handling success or failure.
	 */
	final void getChapters(final JDLSubject selectedSubject) {
		if (!Utils.isInternetConnected(getActivity())) {
			Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			showBusy(true);
			final StringRequest req = new StringRequest(Request.Method.POST, URL_get_chapters,
					new Response.Listener<String>() {					
						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS.RESPONSE: " + response);
							dataLoaded(response);
						}
					}, new Response.ErrorListener() {					
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());
					Utils.showShortToast(getActivity(), "Error contacting server. Check internet connection and try again.");
				}
			}){
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("subject_id", String.valueOf(selectedSubject.subject_id));
					params.put("getchapters","yes");
					
					Utils.dumpParams(URL_get_chapters, params);
					return params;
				}
			};
			Extension.addToRequestQueue(getActivity(), req, request_tag, false);
		}
	}

	/**
	 * mData is replaced by a new list before parsing. A JSONException part way through leaves the
	 * chapters parsed so far in mData, but the adapter is not notified, so the screen does not
	 * change until it redraws.
	 */
	final void dataLoaded(String response) {
		this.mData = new ArrayList<JDLChapter>();
		try {
			JSONObject obj = new JSONObject(response);
			JSONArray ar = obj.getJSONArray("chapters");
			for (int index=0; index < ar.length(); index++) {
				JSONObject _jsonobj = ar.getJSONObject(index);
				// The loop index is passed as the chapter's position; updateDownloadCount later
				// uses worksheet.chapterIndex to look the chapter up in mData again.
				JDLChapter chapter = JDLChapter.parseJsonObject(_jsonobj,index);
				if (chapter != null) {
					this.mData.add(chapter);
				}
			}
			// An empty chapters array leaves the adapter un-notified, so the list shows nothing
			// new.
			if (mData != null && mData.size() > 0) {
				enumerateOffline();
				mAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			String msg = "JSONException occurred while parsing server response (in DLChaptersFragment.java): " + e.getMessage();
			Extension.log(msg);
			Utils.showMessage(getActivity(), "Error", msg);
		}
	}
	
	/**
	 * Worksheets with an empty path keep their flag unchanged. For the rest, the flag follows
	 * whether the file name is in downloaded_list.
	 */
	final void enumerateOffline() {
		for (JDLChapter chapter: mData) {
			for (JDLWorksheet worksheet: chapter.worksheets) {
				if (!worksheet.worksheet_path.isEmpty()) {
					// The name is taken after the last slash, e.g. "docs/ws/alg1.pdf" gives
					// "alg1.pdf"; a path with no slash gives lastIndexOf -1, so the whole path is
					// used.
					String filename = worksheet.worksheet_path.substring(worksheet.worksheet_path.lastIndexOf("/")+1);
					if (downloaded_list.contains(filename)) {
						worksheet.available_offline = true;
					} else {
						worksheet.available_offline = false;
					}
				}
			}
		}
	}
	
	/**
	 * This is the only entry point from a tap, so the available_offline flag decides between the
	 * network and the local file.
	 */
	final void openOrDownload(JDLWorksheet worksheet) {
		if (!worksheet.available_offline) {
			downloadWorksheet(worksheet);
		} else {
			openWorksheet(worksheet);
		}
	}
	
	/**
	 * A view event is sent through SMService first, carrying the extra saveviews=yes along with
	 * the worksheet and student ids.
	 */
	final void openWorksheet(JDLWorksheet worksheet) {
		trackEvent(worksheet.worksheet_id, "saveviews", "yes");
		// we assume that if we get a request to open the worksheet, it is definitely available offline
		String filename = worksheet.worksheet_path.substring(worksheet.worksheet_path.lastIndexOf("/")+1);
		File f = new File(local_dir, filename);

		Intent intent = new Intent(getActivity(), ViewPDFActivity.class);
		intent.putExtra("stud_id", mListener.getStudentId());
		intent.putExtra("url", f.getAbsolutePath());
		intent.putExtra("worksheet_id", worksheet.worksheet_id);
		
		startActivity(intent);	// we don't expect any results from this activity, hence no call to startActivityForResult
	}
	
	/**
	 * The target file name is built the same way as in enumerateOffline, so a completed download
	 * will match on the next scan of the folder.
	 */
	final void downloadWorksheet(JDLWorksheet worksheet) {
		if (worksheet.worksheet_path.isEmpty()) {
			Utils.showMessage(getActivity(), "Error", "Response data is not available at the moment. Please try again later.");
		} else {
			String filename = worksheet.worksheet_path.substring(worksheet.worksheet_path.lastIndexOf("/")+1);
			File f = new File(local_dir, filename);
			
			// in case the following variable is set, we'll use it for updating download count of this particular worksheet
			this.current_worksheet = worksheet;
			new DownloadFile().execute(worksheet.worksheet_path, f.getAbsolutePath());
		}
	}
	
	/**
	 * filename is whatever DownloadFile returned: the absolute saved path on success, or a status
	 * text such as "Something went wrong". Only a value ending in ".pdf" is treated as a finished
	 * download; anything else shows the failure message.
	 */
	final void onDownloadFinished(String filename) {
		if (filename.endsWith(".pdf")) {
			String name = filename.substring(filename.lastIndexOf("/")+1);
			if (!downloaded_list.contains(name)) {
				downloaded_list.add(name);
			}
			
			// The first worksheet whose path contains the file name is marked as offline, so its
			// icon switches to the open-PDF image once the list redraws.
			JDLWorksheet worksheet = mAdapter.getWorksheetForPDFName(name);
			if (worksheet != null) {
				worksheet.available_offline = true;
			}
			
			mAdapter.notifyDataSetInvalidated();
			
			// The server count is updated only when current_worksheet is set, i.e. when the
			// download started from downloadWorksheet.
			if (this.current_worksheet != null) {
				updateDownloadCount(current_worksheet);
			}
			
			// open this pdf to the user for viewing now !
			Intent intent = new Intent(getActivity(), ViewPDFActivity.class);
			intent.putExtra("stud_id", mListener.getStudentId());
			if (this.current_worksheet != null) {
				intent.putExtra("worksheet_id", this.current_worksheet.worksheet_id);
			}
			intent.putExtra("url", filename);
			// Unlike openWorksheet, this start expects a result, so returning with RESULT_OK
			// refreshes the list in onActivityResult.
			startActivityForResult(intent, REQ_VIEW_PDF);
		} else {
			Utils.showMessage(getActivity(), "Error", "Download failed. Check your internet connection and try again.");
		}
	}
	
	/**
	 * The local count is raised by one only after the server replies with success. For example, a
	 * worksheet showing "4 Downloads" shows "5 Downloads" after a successful reply. On failure,
	 * only the busy indicator is hidden and current_worksheet stays set.
	 */
	final void updateDownloadCount(final JDLWorksheet worksheet) {
		if (!Utils.isInternetConnected(getActivity())) {
			Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			showBusy(true);
			final StringRequest req = new StringRequest(Request.Method.POST, URL_update_download,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS.RESPONSE: " + response);
							// invalidate the list, so that it shows the updated DownloadCount
							mData.get(worksheet.chapterIndex).worksheets.get(worksheet.worksheetIndex).downloadcount++;
							mAdapter.notifyDataSetInvalidated();
							
							current_worksheet = null; // resetting the fate
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());
				}
			}){
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("worksheet_id", String.valueOf(worksheet.worksheet_id));
					// The student id is read from the host each time the request body is built.
					params.put("stud_id", String.valueOf(mListener.getStudentId()));
					params.put("savedownloads","yes");
					Utils.dumpParams(URL_update_download, params);
					return params;
				}
			};
			Extension.addToRequestQueue(getActivity(), req, request_tag, false);
		}
	}
	
	// in order to transmit these requests, we'll use the SMService!
	final void trackEvent(int worksheet_id, String action_code, String action_val) {
		// action_code becomes the extra's key and action_val its value, so each call sends a
		// single action flag along with the ids.
		Intent sintent = new Intent(getActivity(), SMService.class);
		sintent.putExtra("url", URL_update_download);
		sintent.putExtra("stud_id", mListener.getStudentId());
		sintent.putExtra("worksheet_id", worksheet_id);
		sintent.putExtra(action_code, action_val);
		
		getActivity().startService(sintent);
	}

	/**
	 * Takes two strings, the remote URL and the absolute local target path, and returns either
	 * that path or a status text. onPostExecute hands the result to onDownloadFinished on the UI
	 * thread.
	 */
	private class DownloadFile extends AsyncTask<String, String, String> {
	    private ProgressDialog progressDialog;
	    private String fileName;
	    private String folder;
	    private boolean isDownloaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setMessage("Downloading...");
			// A cancellable dialog lets the back key or an outside tap stop the task, through the
			// cancel listener below.
			this.progressDialog.setCancelable(true);
			this.progressDialog.show();
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DownloadFile.this.cancel(true);
				}
			});
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				fileName = f_url[1];
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int lenghtOfFile = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);

				// Output stream to write file
				output = new FileOutputStream(fileName);
				byte data[] = new byte[1024];
				long total = 0;

				// The cancel check runs once per chunk, so a cancel takes effect at the next read
				// rather than at once.
				while ((count = input.read(data)) != -1) {
					// Checking for cancel
					if (isCancelled()) {
						input.close();
						new File(fileName).delete(); // a partial file would be listed as downloaded
						return "Canceled";
					}
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(""+(int)((total*100)/lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();
				return fileName; // return file_path

			} catch (Exception e) {
				Extension.log("Error: " + e.getMessage());
				// The partial file is removed only if the output stream was opened, i.e. the file
				// may exist on disk.
				if (output != null) new File(fileName).delete(); // a partial file would be listed as downloaded
			} finally {
				// Free up resources whether Download is successful or not
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}

			}
			// Reached only after an exception; the text does not end in ".pdf", so
			// onDownloadFinished reports a failure.
			return "Something went wrong";
		}

		/**
		 * The percentage travels as a string because of the task's progress type, so it is parsed
		 * back to an int here.
		 */
		protected void onProgressUpdate(String... progress) {
			// updating progress bar value
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String message) {
			if (!isAdded()) return; // the screen was left (or turned) while downloading, its dialog went with it
			// dismiss the dialog after the file was downloaded
			progressDialog.dismiss();
			// and... show the donwloaded PDF
			onDownloadFinished(message);
		}
	}
	
	/**
	 * Each list item is one chapter (getItem returns a JDLChapter); its worksheets are built as
	 * child views inside that item instead of as separate rows.
	 */
	private class ChaptersAdapter extends BaseAdapter {
		Context _context;
		LayoutInflater _inflater;
		private View.OnClickListener worksheetClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds the worksheet set in populateWorksheets. A hidden second half has
				// a null tag and is skipped.
				JDLWorksheet w = (JDLWorksheet) v.getTag();
				if (w != null) {
					openOrDownload(w);
				}
			}
		};

		public ChaptersAdapter(Context context) {
			_context = context;
			_inflater = LayoutInflater.from(_context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}
		
		/**
		 * Scans every chapter in order and returns the first worksheet whose path contains the
		 * given name, or null. It assumes mData is loaded; it is called only after a download that
		 * started from a drawn worksheet.
		 */
		public JDLWorksheet getWorksheetForPDFName(String pdfname) {
			// iterate through each chapter and worksheets in them
			for (JDLChapter chapter: mData) {
				for (JDLWorksheet worksheet: chapter.worksheets) {
					if (worksheet.worksheet_path.contains(pdfname)) {
						return worksheet;
					}
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.smli_dl_chapter, null);
			}
			JDLChapter item = (JDLChapter) getItem(position);
			
			TextView textChapter = (TextView) convertView.findViewById(R.id.textChapter);
			textChapter.setText(item.chapter);
			
			/* Each chapter has a set of worksheets under it, shown as a grid
			 * of two worksheets per row rather than a simple list, so the rows
			 * are built and added to the container dynamically.
			 */
			LinearLayout worksheetContainer = (LinearLayout) convertView.findViewById(R.id.worksheetContainer);
			// Without clearing, a recycled view would keep the worksheet rows of the chapter it
			// showed before.
			worksheetContainer.removeAllViews();
			
			int count = item.worksheets.size();
			if (count < 1) {
				// as there are no worksheets available at this moment, show the informative view!
				populateComingSoon(worksheetContainer);
			} else {
				// The index advances twice per pass, once inside the body and once in the loop
				// header, pairing worksheets. For 3 worksheets this makes row (0,1), then row
				// (2,null), and then the index 4 ends the loop.
				for (int index=0; index<count; index++) {
					JDLWorksheet w1 = item.worksheets.get(index);
					index++;
					
					JDLWorksheet w2 = null;
					if (index < count) {
						w2 = item.worksheets.get(index);
					}
					
					populateWorksheets(worksheetContainer, w1, w2);
				}
			}
			
			return convertView;
		}
		
		/**
		 * Builds one grid row. w1 is always present, and w2 is null when a chapter has an odd
		 * number of worksheets. Icons show open or download according to available_offline, and
		 * counts are formatted with the default locale.
		 */
		private void populateWorksheets(ViewGroup container,
				JDLWorksheet w1, JDLWorksheet w2) {
			/* we are going to use this logic only for populating Worksheets (DOWNLOADABLE ONES)
			 * so - creating a seaprate smli will make things more clearer (in percept)
			 */
			View v = _inflater.inflate(R.layout.smli_dl_worksheet, null);
			
			TextView title1 = (TextView) v.findViewById(R.id.textTitle1);
			TextView count1 = (TextView) v.findViewById(R.id.textDownloadCount1);
			
			title1.setText(w1.worksheet_name);
			count1.setText(String.format(Locale.getDefault(), "%d Downloads", w1.downloadcount));
			
			ImageView icon1 = (ImageView) v.findViewById(R.id.ic_icon1);
			ImageView icon2 = (ImageView) v.findViewById(R.id.ic_icon2);
			icon1.setImageResource(w1.available_offline ? R.drawable.ic_open_pdf : R.drawable.ic_download_pdf);
			
			LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.layout1);
			LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.layout2);
			
			if (w2 != null) {
				icon2.setImageResource(w2.available_offline ? R.drawable.ic_open_pdf : R.drawable.ic_download_pdf);
				layout2.setVisibility(View.VISIBLE);
				
				TextView title2 = (TextView) v.findViewById(R.id.textTitle2);
				TextView count2 = (TextView) v.findViewById(R.id.textDownloadCount2);
				
				title2.setText(w2.worksheet_name);
				count2.setText(String.format(Locale.getDefault(), "%d Downloads", w2.downloadcount));
			} else {
				// With no second worksheet, the right half is removed from the layout rather than
				// left blank.
				layout2.setVisibility(View.GONE);
			}
			
			// set the target Worksheet items on those layouts, and set listeners to them
			layout1.setTag(w1);
			// Both halves share one listener, and the tag is what tells the listener which
			// worksheet was tapped.
			layout2.setTag(w2);
			layout1.setClickable(true);
			layout2.setClickable(true);
			layout1.setOnClickListener(worksheetClickListener);
			layout2.setOnClickListener(worksheetClickListener);
			
			container.addView(v);
		}

		/**
		 * Shown in place of worksheet rows when a chapter's worksheet list is empty.
		 */
		private void populateComingSoon(ViewGroup container) {
			View v = _inflater.inflate(R.layout.smli_dl_worksheet_coming_soon, null);
			container.addView(v);
		}
	}
}
