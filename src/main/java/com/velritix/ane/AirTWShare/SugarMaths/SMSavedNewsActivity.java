/*
 * Shows a student's saved news items in a list that is fetched from a web endpoint and parsed into
 * JNewsItem objects held in mData. onStart calls fetchData while mData is still null, and the
 * Volley response goes to dataLoaded, which fills mData and refreshes NewsAdapter. NewsAdapter
 * builds rows through ViewHolder, whose click listeners call back into the activity's like, share
 * and open handlers. Those handlers start SMService with a stat name, raise the matching counter
 * in mData locally and refresh the list, so counts change on screen without a refetch. YouTube
 * rows get thumbnails through the activity, which acts as the thumbnail view's initialization
 * listener.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JNewsItem;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSavedNewsActivity extends Activity
        implements YouTubeThumbnailView.OnInitializedListener {

    /**
     * Tag passed to Extension.addToRequestQueue together with the fetch request.
     */
    private static final String request_get_news = "tag_get_news";
    private static final String URL_get_news = "http://www.newsapp.example/api/get_savednews.php";
    /**
     * Key passed to YouTubeThumbnailView.initialize in getView for each YouTube row it binds.
     */
    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * Student id from the launching intent, or -1 when the extra is absent; it is sent as a
     * parameter with the fetch and with every stat update.
     */
    private int stud_id;

    ListView mListView;
    /**
     * Stays null until a response reaches dataLoaded; onStart uses the null to decide whether to
     * fetch, and the adapter treats null as an empty list.
     */
    List<JNewsItem> mData;
    NewsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_parent_zone);
        stud_id = getIntent().getIntExtra("stud_id", -1);
        setTitle("SAVED ITEMS");
        mListView = (ListView)findViewById(R.id.listNews);
        TextView empty = (TextView)findViewById(R.id.emptyNews);
        // The empty view shows whenever the adapter count is zero, both before data arrives and
        // when the server returns no usable items.
        mListView.setEmptyView(empty);
        mAdapter = new NewsAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetches only while nothing is loaded, so coming back from the web view or player keeps
        // the list and its locally raised counts. A failed or offline fetch leaves mData null, so
        // the next onStart tries again.
        if (mData == null)
            fetchData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
        // The tag holds the id that getView stored just before calling initialize. Each initialize
        // call gets its own loader, which is released once its first thumbnail has loaded or failed.
        String videoid = (String)youTubeThumbnailView.getTag();
        youTubeThumbnailLoader.setVideo(videoid);
        youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                youTubeThumbnailLoader.release();
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                youTubeThumbnailLoader.release();
            }
        });
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
        Extension.log("YouTubeThumbnailView initialization Failed!");
    }

    /**
     * Cancelable dialog whose single Ok button just closes it; used here for JSON parse errors.
     */
    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each fetch that shows the indicator clears it in both the success and the error callback.
     */
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void fetchData() {
        // When offline only a toast is shown and mData stays null, so the fetch is retried on the
        // next onStart.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {
            showBusy(true);
            // POST whose form body comes from getParams below; the raw response string goes to
            // dataLoaded on success.
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_get_news,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting data. Check internet connection and try again.");
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("getnews", "yes");
                    Utils.dumpParams(URL_get_news, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_get_news, false);
        }
    }

    private void dataLoaded(String json) {
        try {
            // mData is replaced before parsing, so a JSONException leaves an empty, non-null list
            // and onStart will not fetch again.
            mData = new ArrayList<JNewsItem>();
            JSONObject obj = new JSONObject(json);
            // Expects a top-level object holding a "news" array, as in {"news":[{...},{...}]}; a
            // missing key or malformed text throws JSONException, handled below.
            JSONArray ar = obj.getJSONArray("news");
            for(int i = 0; i < ar.length(); i++) {
                JNewsItem item = JNewsItem.parseJsonObject(ar.getJSONObject(i));
                // Entries for which parseJsonObject returns null are skipped, so the list can be
                // shorter than the array.
                if (item != null)
                    mData.add(item);
            }
            // With zero items the adapter is not notified and the empty view stays visible.
            if (mData != null && mData.size() > 0)
                mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // The parse error text is both shown in a dialog and logged.
            showMessage("Error", e.getMessage());
            Extension.log(e.getMessage());
        }
    }

    /**
     * Reads mData from the activity directly, so every change to mData must be followed by
     * notifyDataSetChanged for rows to update.
     */
    private class NewsAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public NewsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not follow items across a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final JNewsItem data = (JNewsItem)getItem(position);
            ViewHolder holder;
            // Stays empty unless the item is YouTube media; the empty value drives the
            // recycled-row check below.
            String videoId = "";
            if (data.mediatype.equalsIgnoreCase("youtube")) {
                videoId = getVideoId(data.news_link);
            }
            // A fresh row is inflated and its ViewHolder cached in the view tag, so recycled rows
            // skip the findViewById lookups.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_saved_news, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
                // recycled row: drop a thumbnail left over from a previous video item
                if (videoId.length() < 1)
                    holder.thumbnailView.setImageBitmap(null);
            }
            // Binds text, image, counts and click listeners; position and item are captured for
            // the click handlers.
            holder.populateData(position, data);
            // For YouTube rows the tag carries the id to onInitializationSuccess. initialize runs
            // on every bind, and each call gets a loader that is released after one thumbnail. The
            // divider is hidden here, overriding what populateData chose.
            if (data.mediatype.equalsIgnoreCase("youtube")) {
                holder.thumbnailView.setTag(videoId);
                holder.thumbnailView.initialize(API_KEY, SMSavedNewsActivity.this);
                holder.line.setVisibility(View.GONE);
            }
            return v;
        }

    }

    /**
     * A like counts once per loaded item: if liked is already set only a toast appears, for
     * example likes 5 gives "You and 4 people liked this!" while 3 or fewer gives "You already
     * liked this!". Otherwise the "like" stat goes to SMService and the local count and flag are
     * updated.
     */
    final void onClickLike(int position, JNewsItem item) {
        if (item.liked) {
            if (item.likes > 3)
                showToast(String.format(Locale.getDefault(), "You and %d people liked this!", (item.likes - 1)));
            else
                showToast("You already liked this!");
        }
        else {
            String url = "http://www.newsapp.example/api/update_news_stats.php";
            String stat = "like";
            Intent service = new Intent(this, SMService.class);
            service.putExtra("url", url);
            service.putExtra("savestats", stat);
            service.putExtra("news_id", item.news_id);
            service.putExtra("stud_id", stud_id);
            startService(service);
            // The listener captured item from getItem(position), so while mData has not been
            // replaced this is the same object as item.
            mData.get(position).likes += 1;
            item.liked = true;
            mAdapter.notifyDataSetChanged();
            showToast("You liked this...");
        }
    }

    /**
     * Every tap counts a share, unlike likes; the stat is sent and the count raised before the
     * share sheet opens.
     */
    final void onClickShare(int position, JNewsItem item) {
        String url = "http://www.newsapp.example/api/update_news_stats.php";
        String stat = "share";
        Intent service = new Intent(this, SMService.class);
        service.putExtra("url", url);
        service.putExtra("savestats", stat);
        service.putExtra("news_id", item.news_id);
        service.putExtra("stud_id", stud_id);
        startService(service);
        mData.get(position).shares += 1;
        mAdapter.notifyDataSetChanged();

        doShare(position, item);
    }

    /**
     * Records a view by sending the "view" stat and adding one to views, which textViewCount shows
     * after the refresh.
     */
    final void stepViewCount(int position, JNewsItem item) {
        String url = "http://www.newsapp.example/api/update_news_stats.php";
        String stat = "view";
        Intent service = new Intent(this, SMService.class);
        service.putExtra("url", url);
        service.putExtra("savestats", stat);
        service.putExtra("news_id", item.news_id);
        service.putExtra("stud_id", stud_id);
        startService(service);
        mData.get(position).views += 1;
        mAdapter.notifyDataSetChanged();
    }

    final void doShare(int position, JNewsItem item) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // Shared text is the title, a blank line, the description, a newline, then the link.
        share.putExtra(android.content.Intent.EXTRA_TEXT, item.news_title + "\n\n" + item.news_description + "\n" + item.news_link);
        // When WhatsApp is installed the intent goes straight to it with no chooser; otherwise the
        // system chooser titled "Share via:" appears.
        if (Utils.whatsappInstalled(this)) {
            share.setPackage(Utils.getWhatsAppPackageName());
            startActivity(share);
        }
        else
            startActivity(Intent.createChooser(share, "Share via:"));
    }

    /**
     * A tap on the image or thumbnail counts a view for any media type; "news" then opens the link
     * in SMWebViewActivity, "youtube" opens YoutubePlayer with the extracted id under
     * "youtube_url", and other types only count the view.
     */
    final void onClickItemImage(int position, JNewsItem item) {
        stepViewCount(position, item);
        if (item.mediatype.equalsIgnoreCase("news")) {
            Intent intent = new Intent(this, SMWebViewActivity.class);
            intent.putExtra("url", item.news_link);
            startActivity(intent);
        }
        else if (item.mediatype.equalsIgnoreCase("youtube")) {
            String video_id = getVideoId(item.news_link);
            Intent intent = new Intent(this, YoutubePlayer.class);
            intent.putExtra("youtube_url", video_id);
            startActivity(intent);
        }
    }

    /**
     * A tap on the title or description counts a view and opens the web view only for "news"
     * items; for other types it does nothing.
     */
    final void onClickTextItem(int position, JNewsItem item) {
        if (item.mediatype.equalsIgnoreCase("news")) {
            stepViewCount(position, item);
            Intent intent = new Intent(this, SMWebViewActivity.class);
            intent.putExtra("url", item.news_link);
            startActivity(intent);
        }
    }

    /**
     * The same extraction feeds both the thumbnail tag in getView and the player intent, so the
     * two refer to the same id.
     */
    final String getVideoId(String youtubeUrl) {
        return Utils.getVideoId(youtubeUrl);
    }

    /**
     * Row views looked up once per inflated row and reused while the row is recycled.
     */
    private class ViewHolder {

        public TextView textTitle;
        public TextView textDate;
        public TextView textDesc;
        public TextView textViewCount;
        public ImageView msgImage;
        public View line;
        public YouTubeThumbnailView thumbnailView;

        public RelativeLayout likeLayout;
        public TextView textLike;
        public RelativeLayout shareLayout;
        public TextView textShare;

        public ViewHolder(View parent) {
            textTitle = (TextView)parent.findViewById(R.id.textTitle);
            textDate = (TextView)parent.findViewById(R.id.textDate);
            textDesc = (TextView)parent.findViewById(R.id.textDesc);
            textViewCount = (TextView)parent.findViewById(R.id.textViewCount);
            msgImage = (ImageView)parent.findViewById(R.id.msgImage);
            thumbnailView = (YouTubeThumbnailView) parent.findViewById(R.id.thumbnailView);
            line = parent.findViewById(R.id.line);
            likeLayout = (RelativeLayout)parent.findViewById(R.id.likeLayout);
            shareLayout = (RelativeLayout)parent.findViewById(R.id.shareLayout);
            textLike = (TextView)parent.findViewById(R.id.textLike);
            textShare = (TextView)parent.findViewById(R.id.textShare);
        }

        public void populateData(final int position, final JNewsItem data) {
            textTitle.setText(data.news_title);
            textDate.setText(data.date);
            textDesc.setText(data.news_description);
            textViewCount.setText(String.valueOf(data.views));
            // With an image URL the picture is shown and loaded through Picasso after spaces
            // become %20, so "a b.jpg" becomes "a%20b.jpg", and the divider is hidden. Without one
            // the image is cleared and hidden, so a recycled row shows no old picture, and the
            // divider is shown.
            if (!data.news_image.isEmpty()) {
                msgImage.setVisibility(View.VISIBLE);
                String url = data.news_image.replaceAll(" ", "%20");
                Picasso.with(SMSavedNewsActivity.this).load(url).fit().into(msgImage);
                line.setVisibility(View.GONE);
            }
            else {
                msgImage.setImageBitmap(null);
                msgImage.setVisibility(View.GONE);
                line.setVisibility(View.VISIBLE);
            }
            // Zero likes or shares show as blank text rather than "0", while the view count always
            // shows its number.
            textLike.setText(data.likes > 0 ? String.valueOf(data.likes) : "");
            textShare.setText(data.shares > 0 ? String.valueOf(data.shares) : "");
            // Listeners are replaced on every bind, so a recycled row acts on its current item and
            // position.
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLike(position, data);
                }
            });
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickShare(position, data);
                }
            });
            msgImage.setClickable(true);
            msgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickItemImage(position, data);
                }
            });
            thumbnailView.setClickable(true);
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickItemImage(position, data);
                }
            });
            textTitle.setClickable(true);
            textDesc.setClickable(true);
            textTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTextItem(position, data);
                }
            });
            textDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTextItem(position, data);
                }
            });
        }

    }
}
