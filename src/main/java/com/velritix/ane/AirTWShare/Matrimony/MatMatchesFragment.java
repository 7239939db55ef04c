/*
 * Shows a scrollable list of match profiles that are parsed from a JSON string passed in the
 * fragment arguments, and opens a detail screen for whichever row is tapped. createInstance stores
 * the JSON and onCreate reads it back. onActivityCreated then builds the Volley queue and image
 * loader, parses the JSON into the adapter, attaches the adapter, and shows a warning dialog when
 * Utils reports no connection. The adapter draws each row as a name, a comma-joined detail line
 * and a network image fetched through the shared ImageLoader. onDestroy stops the queue.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

public class MatMatchesFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Argument key under which createInstance stores the JSON and onCreate reads it back.
	 */
	public static final String KEY_MATCHES_JSON = "matches_json";

	/**
	 * Raw JSON taken from the arguments; it is parsed once, when onActivityCreated builds the
	 * adapter.
	 */
	private String json;
	MatchesAdapter mAdapter;
	ImageLoader mImageLoader;
	/**
	 * Created by setupRequestQueue together with mImageLoader, which sits on top of it; stopped
	 * and cleared in onDestroy.
	 */
	RequestQueue requestQ;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment MatMatchesFragment.
	 */
	public static MatMatchesFragment createInstance(String matchesJson) {
		// Keeping the JSON in the arguments Bundle rather than a field means it is restored when
		// the system recreates the fragment through the empty constructor.
		MatMatchesFragment fragment = new MatMatchesFragment();
		Bundle args = new Bundle();
		args.putString(KEY_MATCHES_JSON, matchesJson);
		fragment.setArguments(args);
		return fragment;
	}

	// Constructor
	public MatMatchesFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the fragment to come from createInstance; with the bare constructor
		// getArguments() returns null here.
		json = getArguments().getString(KEY_MATCHES_JSON);
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before onActivityCreated ever created the
		// queue.
		if(requestQ != null) {
			requestQ.stop();
			requestQ = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_mat_matches, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The queue and loader must exist before rows render, since getView hands mImageLoader to
		// every NetworkImageView.
		if(requestQ==null)
			setupRequestQueue();

		mAdapter = new MatchesAdapter(getActivity());
		// Parsing before setListAdapter lets the first layout pass already see the profiles; if
		// parsing leaves data null, getCount reports 0 and the list is empty.
		mAdapter.parseJson(json);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);

		// The list is built whatever the result; the dialog only warns, and because it is not
		// cancelable it closes only through its Ok button.
		checkInternet();
	}

	final void checkInternet() {
		// CHECK INTERNET
		if(! Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	final void setupRequestQueue() {
		// get Volley RequestQueue
		requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());

		// get ImageLoader
		mImageLoader = new ImageLoader(requestQ, new ImageLoader.ImageCache() {
			// LruCache with the default sizeOf counts entries, so at most 20 bitmaps are kept and
			// the least recently used is evicted first.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	final void showBusy(final boolean flag) {
		if(flag == true) {
			Progressor.show(getActivity(), "", "Please wait...");
		}
		else {
			Progressor.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions map straight onto the profiles list because the adapter uses the position as
		// both index and id; putExtra accepting the profile means JMatProfile is Serializable or
		// Parcelable.
		JMatProfileData.JMatProfile profile = (JMatProfileData.JMatProfile) mAdapter.getItem(position);
		ViewHolder tag = (ViewHolder) view.getTag();
		
		Intent i = new Intent(getActivity(), MatMatchDetailActivity.class);
		i.putExtra("profile", profile);
		startActivity(i);
	}

	//Adapter for listview
	private class ViewHolder {
		public TextView name;
		public TextView details;
		public NetworkImageView profileimageview;
	}

	/**
	 * data stays null until parseJson runs, and getCount and getItem treat null as an empty list.
	 */
	private class MatchesAdapter extends BaseAdapter {

		LayoutInflater inflater;
		JMatProfileData data;

		public MatchesAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			data =null;
		}

		public void parseJson(String json) {
			data = JMatProfileData.parseJson(json);
		}

		@Override
		public int getCount() {
			return data!=null ? data.profiles.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (data!=null ? data.profiles.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup viewGroup) {
			ViewHolder holder;

			// Child views are inflated and looked up only when the ListView has no recycled view
			// to offer; otherwise the holder saved in the view's tag is reused.
			if(v==null) {
				v = inflater.inflate(R.layout.item_list_mat_profile, viewGroup, false);

				holder = new ViewHolder();
				holder.name = (TextView)v.findViewById(R.id.textName);
				holder.details = (TextView)v.findViewById(R.id.textDetails);
				holder.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			JMatProfileData.JMatProfile profile = (JMatProfileData.JMatProfile)getItem(position);
			if(profile != null) {
				holder.name.setText(profile.firstname + " " + profile.lastname);

				// Empty fields are skipped so no ", ," gaps appear; for example age 28, height
				// "170 cm" and only city "Springfield" set gives "28 Yrs. 170 cm, Springfield".
				String details = "";
				details += profile.age + " Yrs. ";
				details += profile.height;
				if(profile.religion.isEmpty()==false) details+=", "+profile.religion;
				if(profile.community.isEmpty()==false) details+=", "+profile.community;
				if(profile.language.isEmpty()==false) details+=", "+profile.language;
				if(profile.sub_caste.isEmpty()==false) details+=", "+profile.sub_caste;
				if(profile.city.isEmpty()==false) details+=", "+profile.city;
				if(profile.state.isEmpty()==false) details+=", "+profile.state;
				if(profile.country.isEmpty()==false) details+=", "+profile.country;
				if(profile.education.isEmpty()==false) details+=", "+profile.education;
				if(profile.profession_type.isEmpty()==false) details+=", "+profile.profession_type;
				holder.details.setText(details);

				// Setting a null URL clears any load left over from a recycled row, and clearing
				// the drawable keeps the previous profile's picture from showing.
				if(! TextUtils.isEmpty(profile.profileimage)) {
					holder.profileimageview.setImageUrl(profile.profileimage, mImageLoader);
				}
				else {
					holder.profileimageview.setImageUrl(null, mImageLoader);
					holder.profileimageview.setImageDrawable(null);
					holder.profileimageview.invalidate();
				}
			}

			return v;
		}

	}	// end MatchesAdapter
}
