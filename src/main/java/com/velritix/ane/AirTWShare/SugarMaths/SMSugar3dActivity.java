/*
 * Shows a scrolling list of video rows and a button that opens an external app. On start the rows
 * come from the cached mData list if present, otherwise from a Volley GET of a remote JSON list,
 * and from a bundled raw resource if that request fails or its body yields no list. Each row gets
 * a Picasso thumbnail whose click records a tracking event and opens YoutubePlayer with the
 * extracted video id. mData survives recreation through the saved-instance Bundle, and
 * requestPending stops onStart from queuing a second request while one is in flight.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JS3dYoutubeItem;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching intent to carry an int "stud_id"; the layout must contain
 * scrollViewSugar3d, container and btnOpenSugar3dNow.
 */
public class SMSugar3dActivity extends FragmentActivity {

    private static final String request_tag = "tag_request";
    private static final String URL_json = "http://www.edu-portal.example/3dvideos.txt";

    /**
     * Attached to each thumbnail as its view tag so one shared click listener can recover the row
     * position and video URL.
     */
    private class Tag {
        public int index;
        public String video_url;

        public Tag(int i, String url) {
            index = i;
            video_url = url;
        }
    } // class Tag

    /**
     * Defaults to 0 when the intent has no "stud_id" extra; sent with every tracking event.
     */
    int stud_id;
    private ScrollView scrollView;
    private LinearLayout container;
    LayoutInflater inflater;
    /**
     * Holds only items parsed from the network response; items from the bundled fallback are never
     * stored here, so a later onStart tries the network again.
     */
    ArrayList<JS3dYoutubeItem> mData;
    /**
     * Set just before the request is queued and cleared in both the success and error listeners.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_sugar3d);

        stud_id = getIntent().getIntExtra("stud_id", 0);
        setTitle("SUGAR 3D");

        // A recreated activity reuses the list saved in onSaveInstanceState, so fetchData skips
        // the network.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelableArrayList("data");
        }

        inflater = LayoutInflater.from(this);

        scrollView = (ScrollView) findViewById(R.id.scrollViewSugar3d);
        container = (LinearLayout) findViewById(R.id.container);

        ImageView btnOpenSugar3dNow = (ImageView) findViewById(R.id.btnOpenSugar3dNow);
        btnOpenSugar3dNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchOrInstallSugar3d();
            }
        });
    } // onCreate()

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so old rows are removed first to
        // avoid duplicates; while a request is pending no rows are added here, and its listener
        // fills the container.
        container.removeAllViews();
        if (!requestPending) {
            fetchData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The "data" key is read back both in onCreate and in onRestoreInstanceState.
        if (mData != null) {
            outState.putParcelableArrayList("data", mData);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Usually already set in onCreate from the same Bundle; this only fills it if that did not
        // happen.
        if (mData == null) {
            mData = savedInstanceState.getParcelableArrayList("data");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onClick_back_arrow(View view) {
        onBackPressed();
    }

    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg).setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing! just to close the box.
                        dialog.cancel();
                    }
                }).create().show();
    } // showMessage()

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    } // showToast()

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    } // showBusy()

    final void fetchData() {

        // Cached items are shown directly with no network call and no busy indicator.
        if (mData != null) {
            processData(mData);
            return;
        }

        // With no connection the method returns after the toast, so no rows are shown, not even
        // the bundled fallback list.
        if (Utils.isInternetConnected(this) == false) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(
                Request.Method.GET
                , URL_json
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners clear the flag before anything else so a later onStart can fetch
                // again.
                requestPending = false;
                showBusy(false);
                dataLoaded(response);
            }
        } // onResponse()
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestPending = false;
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                Extension.log("USING LOCAL DATA FOR YOUTUBE VIDEO LIST.");
                // Passing null makes processData load the bundled list instead of the network one.
                processData(null);
            }
        } // onErrorResponse()
        ); // StringRequest()

        requestPending = true;
        Extension.addToRequestQueue(this, req, request_tag, true);
    } // fetchData()

    /**
     * If parseJson returns null for an empty or malformed body, processData falls back to the
     * bundled list.
     */
    final void dataLoaded(String json) {
        List<JS3dYoutubeItem> items = parseJson(json);
        processData(items);
    } // dataLoaded()

    final void processData(List<JS3dYoutubeItem> items) {
        List<JS3dYoutubeItem> data = items;

        // Network items are copied into a fresh mData list, replacing any earlier cache; fallback
        // items are shown but not cached.
        if (data == null) {
            data = loadVideosData();
        } else {
            mData = new ArrayList<>();
            mData.addAll(data);
        }

        // Both sources can yield null, for example a bundled file without a "videolist" array, and
        // then nothing is drawn.
        if (data == null)
            return;

        addYoutubeButtons(data);
    } // processData()

    /**
     * Returns null for an empty string or when the top-level object or its "videolist" array
     * cannot be read. If one element fails partway through, the items gathered so far are returned
     * as a partial list. Entries that JS3dYoutubeItem.parseJsonObject turns into null are skipped.
     */
    private List<JS3dYoutubeItem> parseJson(String json) {
        List<JS3dYoutubeItem> items = null;

        if (TextUtils.isEmpty(json) == true)
            return items;

        try {
            JSONArray ar = (new JSONObject(json)).getJSONArray("videolist");

            items = new ArrayList<>();
            for (int i = 0; i < ar.length(); i++) {
                JS3dYoutubeItem item = JS3dYoutubeItem.parseJsonObject(ar.getJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            } // for
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing json file (in SMSugar3dActivity.java): " + e.getMessage();
            Extension.log(msg);
        } // catch

        return items;
    } //parseJson()

    final List<JS3dYoutubeItem> loadVideosData() {
        InputStream is = null;
        // Stays empty if the resource read fails, so parseJson then returns null.
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.sugar3dvideos);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
            Extension.log("IOException: " + e.getMessage());
        } finally {
            // The stream is closed on both the success and exception paths; a failure while
            // closing is only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return parseJson(json);
    } // loadVideosData()

    /**
     * The index is the item's position in the list and is stored in the thumbnail's Tag for
     * tracking.
     */
    final void addToScrollView(int index, JS3dYoutubeItem item) {
        // Inflated with a null parent and then appended to container, so rows appear in list
        // order.
        View view = inflater.inflate(R.layout.smli_sugar3d, null);

        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(item.title);

        ImageView thumb = (ImageView) view.findViewById(R.id.ivThumb);
        // fit() sizes the image to the ImageView's measured bounds, and centerCrop() fills them
        // without distortion.
        Picasso.with(this)
                .load(item.thumb_url)
                .fit()
                .centerCrop()
                .into(thumb);
        thumb.setClickable(true);
        thumb.setTag(new Tag(index, item.video_url));
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tag tag = (Tag) v.getTag();
                // The tracking code is one-based: the first row, index 0, gives "yvideo1".
                String trackCode = "yvideo" + String.valueOf(tag.index + 1).trim();
                String url = tag.video_url;

                Utils.trackStudentPanelEvent(SMSugar3dActivity.this, String.valueOf(stud_id), trackCode);

                // Only the id extracted from the stored URL is passed to the player, under the
                // "youtube_url" key.
                String video_id = Utils.getVideoId(url);
                Intent intent = new Intent(SMSugar3dActivity.this, YoutubePlayer.class);
                intent.putExtra("youtube_url", video_id);
                startActivity(intent);
            }
        });

        container.addView(view);
    } // addToScrollView()

    private void addYoutubeButtons(List<JS3dYoutubeItem> data) {
        if (data == null)
            return;

        // Position i becomes each row's index, so tracking codes follow list order.
        for (int i = 0; i < data.size(); i++) {
            JS3dYoutubeItem item = data.get(i);
            addToScrollView(i, item);
        }
    } // addYoutubeButtons()

    final void launchOrInstallSugar3d() {

        Utils.trackStudentPanelEvent(this, String.valueOf(stud_id), "opensugar3d");

        PackageManager packageManager = getPackageManager();
        // Returns null when the package is not installed, which sends the user to the store
        // listing instead.
        Intent sugar3dIntent = packageManager.getLaunchIntentForPackage("com.sugarscience.android");

        if (sugar3dIntent == null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + "com.sugarscience.android"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + "com.sugarscience.android")));
            }
        } else {
            // Launches only if at least one activity resolves the launch intent; otherwise the
            // click only records the tracking event.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(sugar3dIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) {
                startActivity(sugar3dIntent);
            }
        }
    } // launchOrInstallSugar3d()

} // class SMSugar3dActivity
