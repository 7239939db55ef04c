/*
 * Loads the chapters of one subject from the server and lists them, then reports the tapped
 * chapter to the host activity. The subject arrives as a fragment argument, is read when the view
 * is created, and drives one POST each time the activity is created. The JSON reply is parsed into
 * chapter objects, which replace mData and get a new adapter. Network and parse failures are shown
 * to the user, and the list is left unchanged.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.DLListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLChapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChaptersFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	private static final String URL_get_chapters = "https://www.app-server.example/app/get_worksheet_chapters.php";
	/**
	 * The tag under which the chapter request is queued.
	 */
	private static final String request_tag = "request_subjects";

	private DLListener mListener;
	private ListView mListView;
	private ChaptersAdapter mAdapter;
	private List<JDLChapter> mData;

	/**
	 * Read from the arguments in onCreateView, then used by getChapters in onActivityCreated.
	 */
	private JDLSubject mSubject;


	/**
	 * Use this factory: onCreateView reads the "subject" argument, and a fragment built without
	 * arguments throws there because getArguments returns null.
	 */
	public static ChaptersFragment createInstance (JDLSubject selectedSubject)
	{
		ChaptersFragment fragment = new ChaptersFragment ();

		Bundle args = new Bundle ();
		args.putParcelable ("subject", selectedSubject);
		fragment.setArguments (args);

		return fragment;
	}

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
	}

	@Override
	public void onAttach (Context context)
	{
		super.onAttach (context);

		if (context instanceof DLListener)
		{
			mListener = (DLListener) context;
		}
		else
		{
			String msg = context.toString () + " must implement DLListener!";
			Extension.log (msg);

			throw new ClassCastException (msg);
		}
	}

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);

		try
		{
			mListener = (DLListener) activity;
		}
		catch (ClassCastException e)
		{
			String msg = activity.toString () + " must implement ECSubjectsListener!";
			Extension.log (msg);

			e.printStackTrace ();
			throw new ClassCastException (msg);
		}
	}

	@Nullable
	@Override
	public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		mSubject = getArguments ().getParcelable ("subject");

		View view = inflater.inflate (R.layout.smfr_dl_chapters, container, false);

		return view;
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated (savedInstanceState);

		mListView = getListView ();
		mListView.setOnItemClickListener (this);

		// Chapters are fetched on every activity creation, including after recreation. No result
		// is kept in saved state.
		getChapters (mSubject);
	}

	final void showBusy (boolean flag)
	{
		if (flag)
		{
			Progressor.show (getActivity (), "", "Please wait...");
		}
		else
		{
			Progressor.dismiss ();
		}
	}

	final void getChapters (final JDLSubject selectedSubject)
	{
		if (!Utils.isInternetConnected (getActivity ()))
		{
			Utils.showShortToast (getActivity (), "NO INTERNET!\nPlease check your internet connection and try again.");
			// Returns before the indicator is shown, so the list stays as it was.
			return;
		}

		showBusy (true);

		StringRequest req = new StringRequest (Request.Method.POST, URL_get_chapters, new Response.Listener<String> ()
		{
			@Override
			public void onResponse (String response)
			{
				showBusy (false);
				Extension.log ("SUCCESS.RESPONSE: " + response);

				dataLoaded (response);
			}
		}, new Response.ErrorListener ()
		{
			@Override
			public void onErrorResponse (VolleyError error)
			{
				showBusy (false);
				Extension.log ("ERROR.RESPONSE: " + error.getMessage ());

				Utils.showShortToast (getActivity (), "Error contacting server. Check internet connection and try again.");
			}
		})
		{
			@Override
			protected Map<String, String> getParams ()
			{
				Map<String, String> params = new HashMap<> ();

				// Volley reads these parameters when it sends the request, from the subject
				// captured by this call.
				params.put ("subject_id", String.valueOf (selectedSubject.subject_id));
				params.put ("getchapters", "yes");
				Utils.dumpParams (URL_get_chapters, params);

				return params;
			}
		};

		Extension.addToRequestQueue (getActivity (), req, request_tag, false);
	}

	final void dataLoaded (String response)
	{
		// Every load starts a fresh list, so repeated loads do not pile up entries.
		mData = new ArrayList<> ();

		try
		{
			JSONObject jobj = new JSONObject (response);
			// The reply must be an object with a "chapters" array. A missing key or malformed text
			// throws JSONException, which is handled below.
			JSONArray ar = jobj.getJSONArray ("chapters");

			for (int i = 0; i < ar.length (); i++)
			{
				// The index i is passed to the parser, and entries the parser returns as null are
				// skipped. For example, with three entries and the second null, list rows 0 and 1
				// hold entries 0 and 2.
				JDLChapter chapter = JDLChapter.parseJsonObject (ar.getJSONObject (i), i);
				if (chapter != null)
				{
					mData.add (chapter);
				}
			}

			// An adapter is set only when at least one chapter parsed. An empty result leaves the
			// previous adapter in place, or none on the first load.
			if (mData != null && mData.size () > 0)
			{
				mAdapter = new ChaptersAdapter (getActivity (), mData);
				setListAdapter (mAdapter);
			}
		}
		catch (JSONException e)
		{
			String msg = "JSONException occurred while parsing server response (in DLChaptersFragment.java): " + e.getMessage ();
			Extension.log (msg);

			// The dialog shows the parser's exception text to the user.
			Utils.showMessage (getActivity (), "Error", msg);
		}
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the list backing the adapter currently shown.
		JDLChapter chapter = (JDLChapter) parent.getItemAtPosition (position);

		// notify listener
		if (mListener != null)
		{
			// The null check guards clicks that arrive without a host listener set.
			mListener.onChapterSelected (chapter);
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////
	private class ChaptersAdapter extends ArrayAdapter<JDLChapter>
	{
		public ChaptersAdapter (@NonNull Context context, @NonNull List<JDLChapter> objects)
		{
			// ArrayAdapter fills R.id.textClass with each chapter's toString, so that method
			// decides the row text.
			super (context, R.layout.smli_dl_class, R.id.textClass, objects);
		}
	}
}
