/*
 * Shows the matrimony profiles registered under one organisation as a list fetched from the server
 * with a Volley POST. The organisation item comes from the "org_item" intent extra or from saved
 * state, and its id is sent as the request parameter. Every resume refetches the list, the adapter
 * parses the response JSON, and the list is redrawn. Each row's edit and search buttons open the
 * edit or search screen with that row's profile. The fetch uses one shared tag, and any pending
 * request with that tag is cancelled when the activity stops.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Matrimony.MatEditProfileActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatSearchActivity;
import com.velritix.ane.AirTWShare.Models.JMatMyProfile;
import com.velritix.ane.AirTWShare.Models.JMatMyProfileData;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MyOrgMatMyProfilesActivity extends ListActivity {

	/**
	 * Tag under which the fetch is queued, so onStop can cancel exactly these requests.
	 */
	private final static String request_tag 		= "myprofiles_request";
	private final static String URL_mat_myprofiles 	= "https://api.orgserver.example/heads/get_matrimonyprofiles_org.php";
	
	JOrgItem mOrgItem;
	MyProfilesAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorg_mat_my_profiles);
		// A saved state bundle takes priority over the launching intent, so the organisation
		// survives recreation even if the intent changes.
		if( savedInstanceState != null ) {
			mOrgItem = savedInstanceState.getParcelable("org_item");
		}
		else {
			mOrgItem = getIntent().getParcelableExtra("org_item");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh adapter starts with null data, so the list is empty until the fetch issued in
		// onResume returns.
		mAdapter = new MyProfilesAdapter();
		this.setListAdapter(mAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the list after returning from the create, edit or
		// search screens.
		fetchProfiles();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if( mOrgItem != null )
			outState.putParcelable("org_item", mOrgItem);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// onCreate has usually restored the item already; this only fills it when that left it
		// null.
		if( mOrgItem == null ) {
			mOrgItem = state.getParcelable("org_item");
		}
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onStop() {
		// Cancelling by tag stops queued or in-flight fetches from calling back into a stopped
		// activity.
		Extension.cancelPendingRequests( request_tag );
		super.onStop();
	}
	
	public void onClickCreateProfile( View v ) {
		startActivity( new Intent( this, MyOrgMatSignupActivity.class ).putExtra( "org_item", mOrgItem ) );
	}
	
	final void showToast( String msg ) {
		Toast.makeText( this, msg, Toast.LENGTH_SHORT ).show();
	}
	
	final void showBusy( boolean flag ) {
		if( flag )
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	final String getUserId_2() {
		return Utils.getMemberId( this );
	}
	
	/**
	 * The parsed result replaces all previous rows rather than merging with them; if it is null,
	 * getCount reports zero rows.
	 */
	final void onProfilesReceived( String responseJson ) {
		mAdapter.parseJson( responseJson );
		mAdapter.notifyDataSetChanged();
	}
	
	final void fetchProfiles() {
		// With no connection the method returns before showing the busy indicator or queuing
		// anything.
		if( Utils.isInternetConnected( this ) == false ) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}
		
		showBusy( true );
		
		StringRequest req = new StringRequest( StringRequest.Method.POST, URL_mat_myprofiles, 
												new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				showBusy( false );
				Extension.log( "SUCCESS RESPONSE: " + response );
				onProfilesReceived( response );
			} 
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy( false );
				Extension.log( "ERROR RESPONSE: " + error.getMessage() );
				showToast("Error connecting to server!\nCheck your internet connection and try again.");
			}
		} ) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put( "organisation_id", String.valueOf( mOrgItem.organisation_id) );
				params.put( "get", "matprofiles" );
				Utils.dumpParams(URL_mat_myprofiles, params);
				return params;
			}
		};
		
		// Volley's policy grows each retry's timeout by twice the current one: 10 s, then 30 s, 90
		// s and 270 s across the first try and three retries.
		req.setRetryPolicy( new DefaultRetryPolicy( 10*1000, 3, 2.0f ) );
		Extension.addToRequestQueue(this, req, request_tag);
	}
	
	final void onClickSearchIcon( JMatMyProfile profile ) {
		Extension.log("Item clicked: " + profile.firstname + ", MAT ID: " + profile.matid );
		Intent i = new Intent( this, MatSearchActivity.class );
		i.putExtra( "profile", profile );
		startActivity( i );
	}
	
	final void onClickEditIcon( JMatMyProfile profile ) {
		Extension.log("Edit icon clicked: " + profile.firstname  + ", MAT ID: " + profile.matid);
		Intent i = new Intent( this, MatEditProfileActivity.class );
		i.putExtra( "profile", profile );
		startActivity( i );
	}
	
	private class MyProfilesAdapter extends BaseAdapter {

		/**
		 * Null until the first response is parsed; every accessor treats null as an empty list.
		 */
		JMatMyProfileData data;
		
		public MyProfilesAdapter() {
			this.data = null;
		}
		
		public void parseJson( String json ) {
			data = JMatMyProfileData.parseJson( json );
		}
		
		@Override
		public int getCount() {
			return data != null? data.profiles.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null? data.profiles.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A new row view is inflated only when none is recycled; its child lookups are cached
			// once in a ViewHolder stored as the view's tag.
			if( v == null ) {
				v = LayoutInflater.from( MyOrgMatMyProfilesActivity.this )
							.inflate(R.layout.item_list_mat_my_profile, parent, false);
				
				holder = new ViewHolder();
				holder.tvName = (TextView) v.findViewById(R.id.textName);
				holder.ivProfileImage = (NetworkImageView) v.findViewById(R.id.profile_imageview);
				holder.btnEdit = (ImageView) v.findViewById(R.id.btnEditProfile);
				holder.btnSearch = (ImageView) v.findViewById(R.id.btnSearchMatches);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			
			// getView is only called for positions below getCount, which is nonzero only when data
			// is set, so data is non-null here.
			JMatMyProfile profile = data.profiles.get(position);
			if( profile != null ) {
				holder.tvName.setText( profile.firstname );
				if( TextUtils.isEmpty( profile.profileimage ) == false )
					holder.ivProfileImage.setImageUrl(profile.profileimage, Extension.getImageLoader( MyOrgMatMyProfilesActivity.this ));
				else {
					// Clearing the image stops a recycled row from still showing the previous
					// profile's picture.
					holder.ivProfileImage.setImageDrawable(null);
					holder.ivProfileImage.invalidate();
				}
				
				// The profile is stored on the button at every bind, so a recycled button always
				// reports the profile of the row it now shows.
				holder.btnSearch.setTag( profile );
				holder.btnSearch.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JMatMyProfile p = (JMatMyProfile) v.getTag();
						onClickSearchIcon( p );
					}
				} );
				
				holder.btnEdit.setTag( profile );
				holder.btnEdit.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JMatMyProfile p = (JMatMyProfile) v.getTag();
						onClickEditIcon( p );		
					}
				} );
			}
			
			return v;
		}
	}
	
	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById calls.
	 */
	private class ViewHolder {
		public TextView tvName;
		public NetworkImageView ivProfileImage;
		public ImageView btnEdit;
		public ImageView btnSearch;
	}
}
