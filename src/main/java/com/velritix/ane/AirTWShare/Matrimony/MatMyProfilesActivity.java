/*
 * Lists the signed-in member's own matrimony profiles, which are fetched from the server each time
 * the screen resumes. fetchProfiles POSTs the member id through a Volley StringRequest. A
 * successful response body is parsed into the adapter and the list is refreshed, while a failure
 * shows a toast. Each row carries edit and search icons that start the matching activity with that
 * profile. The request is tagged so onStop can cancel it, onDestroy stops the queue, and the queue
 * and image loader are created on the first fetch made with a connection.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatMyProfile;
import com.velritix.ane.AirTWShare.Models.JMatMyProfileData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MatMyProfilesActivity extends ListActivity {

    /**
     * Endpoint for the profiles POST; request_tag groups the requests so onStop can cancel them
     * together.
     */
    private static final String URL_mat_myprofiles = "https://server.example/heads/get_matrimonyprofiles.php";
    private static final String request_tag = "myprofiles_request";

    MyProfilesAdapter mAdapter;
    ImageLoader mImageLoader;
    /**
     * Stays null until the first fetch with a connection calls setupRequestQueue. Rows render only
     * after a response is parsed, so mImageLoader already exists by then.
     */
    RequestQueue requestQ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_my_profiles);

        // init
        mAdapter = new MyProfilesAdapter();
        // The adapter starts with no data, so the list is empty until the first response arrives.
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate reloads the list on every return, such as
        // after coming back from the create, edit or search screens.
        fetchProfiles();
    }

    @Override
    protected void onStop() {
        if(requestQ !=null) {
            // Volley does not deliver responses for cancelled requests, so their listeners never
            // hide the busy dialog; it is dismissed here instead.
            requestQ.cancelAll(request_tag);
            Progressor.dismiss(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(requestQ !=null) {
            // The queue is not nulled here because the activity is finishing and will not fetch
            // again.
            requestQ.stop();
        }
        super.onDestroy();
    }

    /**
     * Has the public void (View) signature that an android:onClick attribute in a layout requires.
     */
    public void onClickCreateProfile(View v) {
        startActivity(new Intent(this, MatSignupActivity.class));
    }

    final void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
    	// get Volley RequestQueue
        requestQ = Volley.newRequestQueue(getApplicationContext());
    	
    	// get ImageLoader
		mImageLoader = new ImageLoader(requestQ, new ImageLoader.ImageCache() {
			// Counts entries rather than bytes, so at most 20 bitmaps are cached, least recently
			// used evicted first.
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
        if(flag==true) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * The member id sent as user_id in the POST body.
     */
    final String getUserId_2() {
        return Utils.getMemberId(this);
    }

    /**
     * The adapter's data object is replaced, so notifyDataSetChanged is needed or the ListView
     * keeps its old row count.
     */
    final void onProfilesReceived(String responseJson) {
        mAdapter.parseJson(responseJson);
        mAdapter.notifyDataSetChanged();
    }

    final void fetchProfiles() {

        // Without a connection no request or queue is created, and the list keeps whatever it
        // showed before.
        if(! Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }
        else {
            // Both listeners below hide this dialog again; onStop covers a request cancelled
            // before it answers.
            showBusy(true);

            // Volley request
            if(requestQ==null) {
                setupRequestQueue();
            }
            StringRequest req = new StringRequest(Request.Method.POST, URL_mat_myprofiles,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onProfilesReceived(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server!\nCheck your internet connection and try again.");
                        }
                    }
            ) {
                // Volley calls getParams when it builds the POST body and form-encodes the
                // returned map as user_id and get=matprofiles.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", getUserId_2());
                    params.put("get", "matprofiles");

                    Utils.dumpParams(URL_mat_myprofiles, params);

                    return params;
                }
            };
            req.setTag(request_tag);
            // DefaultRetryPolicy adds timeout × multiplier after each failure, so the attempt
            // timeouts run 10 s, 30 s, 90 s and 270 s, which is up to four attempts before the
            // error listener fires.
            req.setRetryPolicy(new DefaultRetryPolicy(10*1000, 3, 2.0f));
            requestQ.add(req);
        }
        //-if INTERNET OK
    }

    /**
     * Passes the chosen profile to the search screen as the "profile" extra.
     */
    final void onClickSearchIcon(JMatMyProfile profile) {
        Extension.log("Item clicked: "+profile.firstname +", MAT ID: "+ profile.matid);

        // launch MatSearchActivity
        Intent i = new Intent(this, MatSearchActivity.class);
        i.putExtra("profile", profile);
        startActivity(i);
    }

    /**
     * Passes the chosen profile to the edit screen; changes show up because onResume refetches on
     * return.
     */
    final void onClickEditIcon(JMatMyProfile profile) {
        Extension.log("Edit icon clicked: "+ profile.firstname +", MAT ID: "+ profile.matid);

        // launch MatEditProfileActivity
        Intent i = new Intent(this, MatEditProfileActivity.class);
        i.putExtra("profile", profile);
        startActivity(i);
    }

    //Adapter for listview
    private class ViewHolder {
        public TextView tvName;
        public NetworkImageView ivProfileImage;
        public ImageView btnEdit;
        public ImageView btnSearch;
    }

    /**
     * data is null until parseJson runs; getCount and getItem then report an empty list.
     */
    private class MyProfilesAdapter extends BaseAdapter {

        JMatMyProfileData data;

        public MyProfilesAdapter() {
            data = null;
        }

        public void parseJson(String json) {
            data = JMatMyProfileData.parseJson(json);
        }

        @Override
        public int getCount() {
            return (data!=null ? data.profiles.size() : 0);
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

            if(v==null) {
                // Inflates from the enclosing activity, so the adapter needs no stored Context.
                v = LayoutInflater.from(MatMyProfilesActivity.this).inflate(R.layout.item_list_mat_my_profile, viewGroup, false);

                holder = new ViewHolder();
                holder.tvName = (TextView)v.findViewById(R.id.textName);
                holder.ivProfileImage = (NetworkImageView) v.findViewById(R.id.profile_imageview);
                holder.btnEdit = (ImageView) v.findViewById(R.id.btnEditProfile);
                holder.btnSearch = (ImageView) v.findViewById(R.id.btnSearchMatches);

                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            // Reads the list directly; getView runs only while getCount is above 0, which already
            // implies data is non-null.
            final JMatMyProfile profile = data.profiles.get(position);
            if(profile != null) {
                holder.tvName.setText(profile.firstname);

                if(! TextUtils.isEmpty(profile.profileimage)) {
                    holder.ivProfileImage.setImageUrl(profile.profileimage, mImageLoader);
                }
                else {
                    holder.ivProfileImage.setImageUrl(null, mImageLoader);
                    holder.ivProfileImage.setImageDrawable(null);
                    holder.ivProfileImage.invalidate();
                }

                // Every bind sets a new tag and listener, so a recycled row's buttons act on the
                // profile it now shows rather than the one it first held.
                holder.btnSearch.setTag(profile);
                holder.btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMatMyProfile p = (JMatMyProfile)v.getTag();
                        onClickSearchIcon(p);
                    }
                });
                holder.btnEdit.setTag(profile);
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMatMyProfile p = (JMatMyProfile)v.getTag();
                        onClickEditIcon(p);
                    }
                });
            }

            return v;
        }

    }
}
