/*
 * Shows the relatives of the host's current matid as a list. When the fragment resumes with an
 * empty adapter, it POSTs matid and get=relatives to the relatives endpoint through Volley. The
 * response JSON is parsed by JMatRelativesData into the adapter. Tapping a row hands that relative
 * to the host activity, which opens its detail screen. Requests carry a tag, so onStop cancels
 * them and hides the progress dialog, and onDestroy stops the queue. The host must be
 * MatManageRelativesActivity, because matid and show_next are read through a cast to it.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatRelative;
import com.velritix.ane.AirTWShare.Models.JMatRelativesData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MatManageRelativesFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Every request this fragment sends carries this tag, so onStop can cancel them all in one
	 * call.
	 */
	private static final String request_tag = "tag_get_relatives";
	private static final String URL_get_relatives = "https://api.example/heads/get_relatives.php";
	
	RequestQueue requestQ;
	RelativesAdapter mAdapter;
	/**
	 * Records whether the progress dialog is up, so onStop dismisses it only while a fetch is in
	 * flight.
	 */
	private boolean busy;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_mat_manage_relatives, container, false);
		
		Button btnNext = (Button)rootView.findViewById(R.id.btnNext);
		// Next shows only when the host was started with show_next true, as part of the
		// step-by-step flow.
		btnNext.setVisibility(getShowNext() ? View.VISIBLE : View.GONE);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onDestroy nulls the queue, so it is built again here when the fragment is recreated.
		if (requestQ == null) {
			setupRequestQueue();
		}

		// A fresh adapter starts with no data and a count of 0, so the following onResume triggers
		// a load.
		mAdapter = new RelativesAdapter();
		
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);	
	}

	@Override
	public void onStop() {
		// cancel any pending requests
		if (requestQ != null) {
			// Volley delivers no response for a cancelled request, so its listeners do not run
			// after the fragment stops.
			requestQ.cancelAll(request_tag);
		}
		if (busy) showBusy(false);
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (requestQ != null) {
			// Stops the queue's worker threads. Setting the field to null makes any later fetch
			// build a new queue.
			requestQ.stop();
			requestQ = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() {
		// Loads only when the list is empty, so coming back from the detail or add screens keeps
		// the current rows. Reloads after an add or delete come from the host calling
		// fetchMatRelatives directly.
		if (mAdapter.getCount() < 1) {
			fetchMatRelatives();
		}
		
		getActivity().setTitle(R.string.title_activity_mat_relatives);
		super.onResume();
	}
	
	/**
	 * Appends to the list locally without asking the server.
	 */
	public void onRelativeAdded(JMatRelative relative) {
		mAdapter.addMember(relative);
		mAdapter.notifyDataSetChanged();
	}
	
	final void checkInternet() {
		if (!Utils.isInternetConnected(getActivity())) {
			// Build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			// Create the alert dialog and show it
			builder.create().show();
		}
	}
	
	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	final void setupRequestQueue() {
		requestQ = Volley.newRequestQueue(getActivity());
	}
	
	/**
	 * The progress dialog is shown and hidden through Progressor's static show and dismiss calls.
	 */
	final void showBusy(boolean flag) {
		busy = flag;
		if (flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}
	
	/**
	 * parseJson replaces all of the data, so each fetch shows the server's full list instead of
	 * adding to the old one.
	 */
	final void onRelativesLoaded(String json) {
		mAdapter.parseJson(json);
		mAdapter.notifyDataSetChanged();
	}
	
	/**************************************************************************************/
	/* HTTP Requests 																	  */
	/**************************************************************************************/
	public final void fetchMatRelatives() {
		
		// When offline, only the warning dialog is shown: no request is sent and busy stays unset.
		if (!Utils.isInternetConnected(getActivity())) { checkInternet(); return; }
		
		showBusy(true);
		
		// The queue can be null here after onDestroy, or if the host calls fetchMatRelatives
		// before onActivityCreated.
		if (requestQ == null) setupRequestQueue();
		
		StringRequest req = new StringRequest(Method.POST, URL_get_relatives,
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						showBusy(false);
						Extension.log("SUCCESS RESPONSE: " + response);
						onRelativesLoaded(response);
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("ERROR RESPONSE: " + error.getMessage());
						showToast("Error connecting to server!\nCheck your internet and try again.");
					}
				}) {
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String,String>();
				// Volley calls getParams while building the request body, so matid is read from
				// the host at send time.
				params.put("matid", getMatId());
				params.put("get", "relatives");
				Utils.dumpParams(URL_get_relatives, params);
				return params;
			}
			
		};
		req.setTag(request_tag);
		// Volley's DefaultRetryPolicy adds timeout times 2 to the timeout on each retry. With
		// 10000, the attempts time out at 10 s, 30 s, 90 s and 270 s: the first try plus 3
		// retries.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
		requestQ.add(req);
	}
	
	final MatManageRelativesActivity getParentActivity() {
		// The cast throws ClassCastException if the fragment sits in any other activity.
		return (MatManageRelativesActivity)getActivity();
	}
	
	final String getMatId() {
		return getParentActivity().getMatId();
	}
	
	final boolean getShowNext() {
		return getParentActivity().getShowNext();
	}
	
	private class RelativesAdapter extends BaseAdapter {
		
		/**
		 * Stays null until the first response arrives; getCount and getItem treat null as an empty
		 * list.
		 */
		JMatRelativesData data;
		
		public void parseJson(String json) {
			data = JMatRelativesData.parseJson(json);
		}
		
		/**
		 * Needs data to be parsed already, because it adds straight to data.relatives.
		 */
		public void addMember(JMatRelative relative) {
			data.relatives.add(relative);
		}

		@Override
		public int getCount() {
			return (data != null) ? data.relatives.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (data != null) ? data.relatives.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// A row's id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			ViewHolder holder;
			
			// A new row inflates the layout and finds its three TextViews once, storing them in a
			// ViewHolder tag. A recycled row reuses that tag instead of calling findViewById
			// again.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_mat_relative, parent, false);
				
				holder = new ViewHolder();
				holder.tvName = (TextView)v.findViewById(R.id.textName);
				holder.tvPhone = (TextView)v.findViewById(R.id.textPhone);
				holder.tvInfo = (TextView)v.findViewById(R.id.textInfo);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			
			JMatRelative relative = (JMatRelative)getItem(position);
			holder.tvName.setText(relative.relativename);
			holder.tvPhone.setText(relative.relativephone);
			holder.tvInfo.setText(relative.relativeinfo);
			
			return v;
		}
	}
	
	/**************************************************************************************/
	/* ViewHolder 																	      */
	/**************************************************************************************/
	private class ViewHolder {
		public TextView tvName, tvPhone, tvInfo;
	}

	/**************************************************************************************/
	/* OnItemClickListener 																  */
	/**************************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// getItem returns null only when no data has been loaded.
		JMatRelative relative = (JMatRelative)mAdapter.getItem(position);
		if (relative != null) {
			getParentActivity().onClickRelative(relative);
		} else {
			showToast("Unknown error!");
		}
	}
}
