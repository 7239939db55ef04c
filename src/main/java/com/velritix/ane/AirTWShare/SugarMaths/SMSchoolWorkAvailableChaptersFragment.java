/*
 * Lists the chapters the host activity reports as available, lets the user tick chapters that are
 * not marked completed, and posts the ticked chapter ids to the server. The host must implement
 * SchoolworkListener. It supplies the chapter list on every resume and the school, student, class
 * and subject values sent with the request. After a successful post it is asked to refresh its
 * data and switch to tab 0. Selection lives in each chapter object's isSelected flag, which the
 * adapter's rows set and submitChapters reads back. The pending request is tagged so onDestroy can
 * cancel it.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.SchoolworkListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SMSchoolWorkAvailableChaptersFragment extends Fragment {
	ListView mListView;
	/**
	 * Host activity, cast in onAttach; every data source and callback in this fragment goes
	 * through it, so it must be set before onResume reads from it.
	 */
	SchoolworkListener mListener;
	
	/**
	 * Enabled or disabled by setData according to whether any chapters were given.
	 */
	private Button btnSelectChapters;
	
    private static final String URL_submit = "https://school-app.example/api/save_school_chaptersdata.php";
    /**
     * Tag attached to the submit request so onDestroy can cancel it if the fragment goes away
     * before the reply arrives.
     */
    private static final String request_tag_submit = "assign_request_tag";		
    
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and can hide the images item.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item comes from the host's menu; the null check covers a menu that has no such
		// entry.
		MenuItem item = menu.findItem(R.id.menu_images);
		if (item != null)
			item.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	/**
	 * Both attach forms fail fast with a ClassCastException naming the host when it does not
	 * implement SchoolworkListener, so a wrong host stops at attach rather than at the first use
	 * of mListener.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SchoolworkListener) activity;
		} catch (ClassCastException cce) {
			String msg = activity.toString() + " must implement SchoolworkListener!";
			Extension.log(msg);
			cce.printStackTrace();
			throw new ClassCastException(msg);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof SchoolworkListener)) {
			String msg = context.toString() + " must implement SchoolworkListener!";
			Extension.log(msg);
			throw new ClassCastException(msg);
		}
		mListener = (SchoolworkListener) context;
	}

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.smfr_available_chapters, container, false);
		mListView = (ListView) v.findViewById(R.id.listSchoolWork);
		TextView textEmpty = (TextView) v.findViewById(R.id.textEmpty);
		// The empty text shows automatically while the list has no adapter or zero rows.
		mListView.setEmptyView(textEmpty);
		
		btnSelectChapters = (Button) v.findViewById(R.id.btnSelectChapters);
		btnSelectChapters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitChapters();
			}
		});
		return v;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored preference decides whether the help dialog appears.
		boolean show_help = Utils.getSchoolworkSelectChaptersHelp(getActivity());
		if (show_help) {
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle("Info")
				.setMessage("\nSelect chapters that have been completed in school.\n")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
			// show_help is always true inside this branch, so this stores false and the dialog is
			// not shown on later visits.
			Utils.setSchoolworkSelectChaptersHelp(getActivity(), show_help ? false : true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}	
	
	@Override
	public void onDestroy() {
		// Cancels a pending submit so Volley delivers no callbacks to a destroyed fragment, and
		// closes any progress dialog still showing.
		Extension.cancelPendingRequests(request_tag_submit);
		Progressor.dismiss(getActivity());
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Data is pulled from the host on every resume, so returning to this tab shows the host's
		// current list; null leaves the existing adapter in place.
		List<JSMChapterEx1> chapters = mListener.getAvailableData();
		if (chapters == null)
			mListView.refreshDrawableState();
		else
			setData(chapters);
	}
	
    final void submitChapters() {
		// Worked example: rows with chapter ids 4, 7 and 9 where 4 and 9 are ticked give "4,9" and
		// a count of 2; firstitem stays true only when nothing is ticked.
		StringBuilder sb = new StringBuilder();
		boolean firstitem = true;
		int count = 0;
		// No adapter means setData never received chapters, and the method then does nothing at
		// all.
		ChaptersAdapter mAdapter = (ChaptersAdapter) mListView.getAdapter();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				JSMChapterEx1 item = mAdapter.getItem(i);
				if (item.isSelected) {
					if (!firstitem)
						sb.append(",");
					sb.append(item.chapter_id);
					firstitem = false;
					count++;
				}
			}
			Extension.log("SELECTED CHAPTER IDS: " + sb.toString());
			if (firstitem)
				showMessage("Info", "No chapter selected to assign!");
			else {
				final String chapter_ids = sb.toString();
				new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle("Assign")
					.setMessage(String.format(Locale.getDefault(),  "You have selected %d chapters to submit.", count))
					.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendSubmitData(chapter_ids);
						}
					})					
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.create().show();
			}
		}
    }	
    
    /**
     * Runs only from the success callback; the response body is logged but not checked, so any
     * reply Volley delivers as a success counts.
     */
    final void onPostSubmit() {
    	mListener.postUpdateData();
    	mListener.setActiveTab(0);
    }	
    
    final void sendSubmitData(final String chapter_ids) {
		// Connectivity is checked before anything is queued, so an offline tap only shows a toast
		// and opens no progress dialog.
		if (!Utils.isInternetConnected(getActivity()))
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		else {
			// Both callbacks below close this dialog before doing anything else.
			showBusy(true);
			StringRequest req = new StringRequest(Request.Method.POST, URL_submit,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showBusy(false);
						Extension.log("SUCCESS.RESPONSE: " + response);
						onPostSubmit();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("ERROR.RESPONSE: " + error.getMessage());
						showToast("Error submitting data. Check internet connection and try again.");
					}
				}
			) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("savedata", "yes");
					params.put("schoolId", mListener.getSchoolId());
					params.put("stud_id", String.valueOf(mListener.getStudentId()));
					params.put("stud_class", mListener.getStudentClass());					
					params.put("subject_id", String.valueOf(mListener.getSubjectId()));
					params.put("chapterlist", chapter_ids);
					Utils.dumpParams(URL_submit, params);
					return params;
				}
			};
			// Queued under request_tag_submit so the cancel in onDestroy reaches it.
			Extension.addToRequestQueue(getActivity(), req, request_tag_submit, false);
		}
	}	
    
    final void showMessage(String title, String msg) {
		new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create().show();
	}	
	
	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}	
	
	final void showBusy(boolean flag) {
		if (flag)
			Progressor.show(getActivity(), "", "Please wait...");
		else
			Progressor.dismiss();
	}

	/**
	 * Clearing the adapter first drops the old rows even when the new list is empty, which leaves
	 * the empty text visible and the button disabled.
	 */
	public void setData(List<JSMChapterEx1> data) {
		mListView.setAdapter(null);
		if (data == null || data.size() <= 0)
			btnSelectChapters.setEnabled(false);
		else {
			ChaptersAdapter adapter = new ChaptersAdapter(getActivity(), R.layout.smli_school_work_available, data);
			mListView.setAdapter(adapter);
			btnSelectChapters.setEnabled(true);
		}
	}
	
	/**
	 * ArrayAdapter builds each row and puts the chapter's toString text into
	 * simpleCheckedTextView; this class adds the check mark and the toggling.
	 */
	public class ChaptersAdapter extends ArrayAdapter<JSMChapterEx1> {
		Context _context;
		
		public ChaptersAdapter(Context context, int resource, List<JSMChapterEx1> objects) {
			super(context, resource, R.id.simpleCheckedTextView, objects);
			_context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final CheckedTextView simpleCheckedTextView = (CheckedTextView) view.findViewById(R.id.simpleCheckedTextView);
			final JSMChapterEx1 chapter = getItem(position);
			
			// Rows are recycled, so the checked state and the check mark are reset from this
			// chapter on every bind instead of being kept from the row's previous chapter;
			// drawable 0 removes the mark.
			simpleCheckedTextView.setOnClickListener(null);
			simpleCheckedTextView.setChecked(chapter.isSelected);
			simpleCheckedTextView.setCheckMarkDrawable(chapter.isSelected ? R.drawable.checked : 0);
			simpleCheckedTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Chapters flagged as completed ignore taps and keep their current isSelected.
					// Otherwise a tap flips the view and the chapter's isSelected together, so
					// submitChapters sees the change.
					if (!chapter.chapter_completed) {
						if (simpleCheckedTextView.isChecked()) {
							simpleCheckedTextView.setCheckMarkDrawable(0);
							simpleCheckedTextView.setChecked(false);
							chapter.isSelected = false;
						}
						else {
							simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
							simpleCheckedTextView.setChecked(true);
							chapter.isSelected = true;
						}
					}
				}
			});
			return view;
		}
	}
}
