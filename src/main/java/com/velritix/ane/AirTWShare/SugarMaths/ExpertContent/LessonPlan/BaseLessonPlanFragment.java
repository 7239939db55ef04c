/*
 * Shows one section of a lesson plan as a list of text points, and lets the user add or edit
 * points through a multi-line dialog. The host activity is the listener: it provides the points
 * for a section, the student and chapter ids sent to the server, and it receives added and edited
 * points and the submit click. Adding and editing each post one form request through Volley, show
 * a busy indicator until the reply, and then report the result to the listener. The adapter reads
 * the fragment's mData field directly, so the list must be set before the adapter is notified.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.MultiLineEditDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JLPPoint;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply only getSection. Its value is sent as the section parameter when a point is
 * added and is passed on every listener call, so each subclass keeps its own list on the host.
 */
public abstract class BaseLessonPlanFragment extends ListFragment
{
	private static final String URL_add_point = "https://www.app-server.example/app/save_lessonplan.php";
	private static final String URL_update_point = "https://www.app-server.example/app/edit_lessonplan.php";
	/**
	 * Add and update requests are queued under this same tag.
	 */
	private static final String request_tag = "request_add_point";

	protected ListView mListView;
	protected BasePointAdapter mAdapter;

	protected ImageView mBtnAdd;
	protected Button mBtnSubmit;

	/**
	 * This is the list the adapter shows. It may be replaced by a restore, by onResume or by
	 * setData, and the adapter reads the field afresh on each call.
	 */
	protected List<JLPPoint> mData;
	/**
	 * Set in onAttach. Submit, onResume, the request parameters and both result callbacks all call
	 * it, so it must be set before any of them run.
	 */
	protected LessonPlanListener mListener;


	@Override
	public void onCreate (@Nullable Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate (R.layout.smfr_base_lesson_plan, container, false);

		mBtnAdd = (ImageView) view.findViewById (R.id.btnAdd);
		mBtnAdd.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				onClickAdd ();
			}
		});

		mBtnSubmit = (Button) view.findViewById (R.id.btnSubmit);
		mBtnSubmit.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				// Submit is handled entirely by the host. This fragment sends nothing of its own.
				mListener.onClickedSubmit ();
			}
		});

		return view;
	}

	@Override
	public void onAttach (Context context)
	{
		super.onAttach (context);

		// The Context overload checks with instanceof. The Activity overload below casts and
		// rethrows instead. Whichever one runs, a host that does not implement the listener stops
		// with a ClassCastException carrying a readable message.
		if (context instanceof LessonPlanListener)
		{
			mListener = (LessonPlanListener) context;
		}
		else
		{
			String msg = context.toString () + " must implement LessonPlanListener!";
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
			mListener = (LessonPlanListener) activity;
		}
		catch (ClassCastException e)
		{
			e.printStackTrace ();

			String msg = activity.toString () + " must implement LessonPlanListener!";
			Extension.log (msg);

			throw new ClassCastException (msg);
		}
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		Extension.log ("onActivityCreated()");
		super.onActivityCreated (savedInstanceState);

		// ListFragment requires the inflated layout to hold a ListView with the android list id,
		// otherwise this call throws.
		mListView = getListView ();

		// restore saved state if any
		if (savedInstanceState == null)
		{
			mData = new ArrayList<JLPPoint> ();
		}
		else
		{
			Extension.log ("RESTORING DATA...");
			// This can yield null if the bundle has no "data" entry. The adapter then reports zero
			// rows, and onResume asks the listener for the list.
			mData = savedInstanceState.getParcelableArrayList ("data");
		}

		// The adapter is created only after mData is set, so its first getCount already sees the
		// restored list.
		mAdapter = new BasePointAdapter (getActivity ());
		setListAdapter (mAdapter);
	}

	@Override
	public void onSaveInstanceState (@NonNull Bundle outState)
	{
		Extension.log ("onSaveInstanceState (): section=" + getSection ());
		super.onSaveInstanceState (outState);

		// The cast requires mData to be an ArrayList. New and restored lists are, so a list
		// supplied by the listener or by setData must be one as well.
		outState.putParcelableArrayList ("data", (ArrayList<JLPPoint>) mData);
	}

	@Override
	public void onResume ()
	{
		Extension.log ("onResume ()");
		super.onResume ();

		// get data from listener
		if (mData == null || mData.size () < 1)
		{
			mData = mListener.getData (getSection ());

			mAdapter.notifyDataSetChanged ();
		}
	}

	/**
	 * Replaces the shown list and redraws it. It must be called after onActivityCreated, because
	 * mAdapter is created there.
	 */
	protected void setData (List<JLPPoint> data)
	{
		mData = data;
		mAdapter.notifyDataSetChanged ();
	}

	protected void onItemClick (int position)
	{
		final int position2 = position;
		// This is the same object held in mData. The edited text goes into a copy, and the list
		// entry changes only once the server replies.
		final JLPPoint point = (JLPPoint) mAdapter.getItem (position2);

		// The dialog opens pre-filled with the point's current text.
		MultiLineEditDialog dlg = MultiLineEditDialog.createInstance ("Add Point", "Type here...", "Add", "Close", point.point);
		dlg.show (getChildFragmentManager (), "LESSON_PLAN_EDITOR", new MultiLineEditDialog.DialogActionListener ()
		{
			@Override
			public void onClickPositiveButton (DialogFragment dialog, String text)
			{
				// The server update keeps the existing point_id and sends the new text. position2
				// is used afterwards to write the text back into the list.
				updatePoint (position2, new JLPPoint (point.point_id, text));
			}

			@Override
			public void onClickNegativeButton ()
			{
			}
		});
	}

	protected final void onClickAdd ()
	{
		// This overload is called without initial text, so the dialog opens with only its hint.
		MultiLineEditDialog dlg = MultiLineEditDialog.createInstance ("Add Point", "Type here...", "Add", "Close");
		dlg.show (getChildFragmentManager (), "LESSON_PLAN_EDITOR", new MultiLineEditDialog.DialogActionListener ()
		{
			@Override
			public void onClickPositiveButton (DialogFragment dialog, String text)
			{
				addPoint (text);
			}

			@Override
			public void onClickNegativeButton ()
			{
			}
		});
	}

	/**
	 * Returns zero until onActivityCreated has set a list.
	 */
	public int getPointsCount ()
	{
		int count = 0;
		if (mData != null)
		{
			count = mData.size ();
		}

		return count;
	}

	final void showBusy (boolean flag)
	{
		if (flag)
		{
			// Every request below calls showBusy(false) in both its success and its error
			// callback, so the indicator closes whatever the outcome.
			Progressor.show (getActivity (), "", "Please wait...");
		}
		else
		{
			Progressor.dismiss ();
		}
	}

	protected void addPoint (final String pointText)
	{
		// When offline, the method returns before the indicator is shown, so nothing is left to
		// dismiss.
		if (!Utils.isInternetConnected (getActivity ()))
		{
			Utils.showShortToast (getActivity (), "NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}

		showBusy (true);

		StringRequest req = new StringRequest (Request.Method.POST, URL_add_point, new Response.Listener<String> ()
		{
			@Override
			public void onResponse (String response)
			{
				showBusy (false);
				Extension.log ("SUCCESS.RESPONSE: " + response);

				// The text is passed along from the closure because the server reply carries only
				// the new id.
				onPointAdded (pointText, response);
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
				// Volley calls getParams when it builds the request body, so the listener's
				// student and chapter ids are read at send time, not when addPoint is called.
				Map<String, String> params = new HashMap<String, String> ();
				params.put ("stud_id", String.valueOf (mListener.getStudentId ()));
				params.put ("chapter_id", String.valueOf (mListener.getChapterId ()));
				params.put ("section", getSection ());
				params.put ("point", pointText);
				params.put ("savelessonplan", "yes");
				Utils.dumpParams (URL_add_point, params);

				return params;
			}
		};

		Extension.addToRequestQueue (getActivity (), req, request_tag, false);
	}

	final void onPointAdded (String pointText, String response)
	{
		// The response body must be the new point id as a plain integer. Any other text is
		// reported and the point is not added.
		int id;
		try
		{
			// For example, "57" becomes id 57. parseInt does not trim, so a reply such as "57\n"
			// or an error page fails here and shows the toast.
			id = Integer.parseInt (response);
		}
		catch (NumberFormatException e)
		{
			Utils.showShortToast (getActivity (), "Could not add the point. Please try again.");
			return;
		}
		JLPPoint point = new JLPPoint (id, pointText);

		// notify listener
		mListener.onPointAdded (getSection (), point);
		mListView.smoothScrollToPosition (mData.size () + 1);
	}

	protected void updatePoint (final int position, final JLPPoint point)
	{
		if (!Utils.isInternetConnected (getActivity ()))
		{
			Utils.showShortToast (getActivity (), "NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}

		showBusy (true);

		StringRequest req = new StringRequest (Request.Method.POST, URL_update_point, new Response.Listener<String> ()
		{
			@Override
			public void onResponse (String response)
			{
				showBusy (false);
				Extension.log ("SUCCESS.RESPONSE: " + response);

				// The reply body is not checked. Any successful response applies the edit locally.
				onPointUpdated (position, point);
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
				Map<String, String> params = new HashMap<String, String> ();
				// Only the id and the new text are sent. The section and the student are not part
				// of an update.
				params.put ("point_id", String.valueOf (point.point_id));
				params.put ("point", point.point);
				params.put ("updatelp", "yes");
				Utils.dumpParams (URL_update_point, params);

				return params;
			}
		};

		Extension.addToRequestQueue (getActivity (), req, request_tag, false);
	}

	final void onPointUpdated (int position, JLPPoint point)
	{
		// This writes into the object already held in mData. position must still point at the same
		// entry, because the list could change while the request is pending.
		mData.get (position).point = point.point;
		mAdapter.notifyDataSetInvalidated ();

		// The host gets the section, the row index and the new text, so it can update its own
		// copy.
		mListener.onPointUpdated (getSection (), position, point.point);
		mListView.smoothScrollToPosition (position);
	}

	///////////////////////////////////////////////////////////////////////////
	// ABSTRACT
	///////////////////////////////////////////////////////////////////////////
	public abstract String getSection ();

	///////////////////////////////////////////////////////////////////////////
	// ADAPTER
	///////////////////////////////////////////////////////////////////////////
	protected class BasePointAdapter extends BaseAdapter
	{
		/**
		 * The adapter has no list of its own. It reads the enclosing fragment's mData on every
		 * call.
		 */
		Context _context;

		public BasePointAdapter (Context context)
		{
			_context = context;
		}

		@Override
		public int getCount ()
		{
			return (mData == null) ? 0 : mData.size ();
		}

		@Override
		public Object getItem (int position)
		{
			// When mData is null, getCount returns 0, so the list view never requests an item in
			// that state.
			return (mData == null) ? null : mData.get (position);
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				// A row layout is inflated only when there is no recycled view to reuse.
				view = LayoutInflater.from (_context).inflate (R.layout.smli_lesson_plan, parent, false);
			}

			JLPPoint point = (JLPPoint) getItem (position);

			TextView textView = (TextView) view.findViewById (R.id.text1);
			textView.setText (point.point);
			// The tag is rewritten on every bind, so a recycled row reports its current position.
			// For example, a view first bound at row 0 and reused for row 7 carries tag 7, and a
			// click edits point 7.
			textView.setTag (position);
			textView.setClickable (true);
			textView.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					final int pos = (int) v.getTag ();
					onItemClick (pos);
				}
			});

			return view;
		}
	}
}
