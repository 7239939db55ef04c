/*
 * Shows a list of news items for one student, fetched with a Volley POST and parsed from JSON into
 * the JNewsItem list mData, which the inner NewsAdapter reads and each ViewHolder binds into a
 * row. Taps on a row's like, share, save, image and text areas call back into the activity, which
 * usually starts SMService with a stats update, then changes the in-memory item at once and
 * refreshes the list, so shown counts do not wait for the server. The title follows
 * Extension.parent, and when the launching intent asks for it, a dialog collects the parent type
 * after resume and reports it through SMService. The news request is queued under a tag and
 * cancelled by that tag in onStop.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class SMParentZoneActivity extends Activity {
    private static final String API_KEY = "YOUR_API_KEY";

    private static final String URL_get_news = "http://www.kidsapp.example/app/get_newsinfo.php";

    /**
     * Tag that links the request queued in fetchData to the cancel call in onStop.
     */
    private static final String request_get_news = "tag_get_news";
    /**
     * Number of saved items, read from "savecount" in the response and raised locally by
     * onClickSave; while it is 0 the saved-news menu item shows an info dialog instead of opening
     * SMSavedNewsActivity.
     */
    int mSaveCount = 0;

    NewsAdapter mAdapter;
    ListView mListView;
    /**
     * Stays null until a response is parsed; onStart uses that null to decide whether to fetch,
     * and the adapter reports zero rows while it is null.
     */
    List<JNewsItem> mData;

    /**
     * Taken from the intent extra, or -1 when the extra is absent; sent with the fetch and with
     * every SMService call.
     */
    private int stud_id;
    /**
     * While true, the title stays "PARENT ZONE" and the parent-type dialog is shown from
     * onPostResume; either dialog button sets it to false.
     */
    private boolean ask_parent_type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_parent_zone);

        Intent i = getIntent();
        stud_id = i.getIntExtra("stud_id", -1);
        ask_parent_type = i.getBooleanExtra("ask_parent_type", false);

        // The title follows Extension.parent only when no question is pending, ignoring case:
        // "Mother" gives "MOM ZONE", "FATHER" gives "DAD ZONE", and any other value keeps "PARENT
        // ZONE".
        String title = "PARENT ZONE";
        if(!ask_parent_type){
            if(Extension.parent.equalsIgnoreCase("mother")){
                title = "MOM ZONE";
            }
            else if(Extension.parent.equalsIgnoreCase("father")){
                title = "DAD ZONE";
            }
        }
        setTitle(title);

        mListView = (ListView) findViewById(R.id.listNews);
        TextView empty = (TextView) findViewById(R.id.emptyNews);
        // The ListView shows this text whenever the adapter count is 0, which covers both the time
        // before loading and a response with no items.
        mListView.setEmptyView(empty);
        mAdapter = new NewsAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching only while mData is null means coming back from another activity does not
        // reload; after a network error or a missing connection mData stays null, so the next
        // start tries again.
        if(mData == null){
            fetchData();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after every resume, so the question is asked again each time the
        // screen returns to the front until a button answers it.
        if(ask_parent_type){
            askParentType();
        }
    }

    @Override
    protected void onStop() {
        // Pending news requests are dropped so their callbacks do not run after the activity has
        // stopped.
        Extension.cancelPendingRequests(request_get_news);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.parentzone, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The saved-news item counts as handled whichever branch runs; every other id is passed to
        // the superclass.
        if (item.getItemId() == R.id.menu_saved_news) {
            if(mSaveCount > 0){
                Intent i = new Intent(this, SMSavedNewsActivity.class);
                i.putExtra("stud_id", stud_id);
                startActivity(i);
            }
            else{
                showMessage("Info", "\nYou have not saved any news items!\n");
            }
            handled = true;
        }
        else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Modal info dialog that the Ok button or a back press closes.
     */
    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * fetchData turns this on before queueing the request and both response callbacks turn it off.
     */
    final void showBusy(boolean visible) {
        if (visible) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void fetchData() {
        // Returns before showBusy, so no progress dialog is left open and mData stays null for a
        // later retry.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_news,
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

    private void dataLoaded(String jsonResponse){
        try{
            // The list is replaced before parsing starts, so from here on onStart will not
            // refetch, even if a JSONException follows.
            mData = new ArrayList<JNewsItem>();
            JSONObject root = new JSONObject(jsonResponse);

            // getInt and getJSONArray throw JSONException when the key is missing, which lands in
            // the catch below.
            mSaveCount = root.getInt("savecount");

            JSONArray ar = root.getJSONArray("news");
            for(int i = 0; i < ar.length(); i++){
                JSONObject jo = ar.getJSONObject(i);
                JNewsItem data = JNewsItem.parseJsonObject(jo);
                // Items for which parseJsonObject returns null are skipped rather than added.
                if(data != null){
                    mData.add(data);
                }
            }

            // With no items the adapter is not notified; it already reported zero rows, so the
            // empty view stays shown.
            if(mData != null && mData.size() > 0){
                mAdapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e){
            // The parse error message is shown to the user in a dialog and also logged.
            showMessage("Error", e.getMessage());
            Extension.log(e.getMessage());
        }
    }

    /**
     * An already-liked item only shows a toast and sends nothing; likes includes this user, so
     * likes 5 gives "You and 4 people liked this!", while 3 or fewer gives the plain message.
     * Otherwise a "like" stat goes to SMService and the item is marked liked with one more like.
     */
    final void onClickLike(int position, JNewsItem d){
        if(d.liked){
            if(d.likes > 3){
                showToast(String.format(Locale.getDefault(), "You and %d people liked this!", d.likes-1));
            }
            else{
                showToast("You already liked this!");
            }
        }
        else{
            String url = "http://www.kidsapp.example/app/update_news_stats.php";
            String stat = "like";
            Intent intent = new Intent(this, SMService.class);
            intent.putExtra("url", url);
            intent.putExtra("savestats", stat);
            intent.putExtra("news_id", d.news_id);
            intent.putExtra("stud_id", stud_id);
            startService(intent);

            // d came from mData.get(position) when the row was bound, so this change is what the
            // refreshed row reads.
            mData.get(position).liked = true;
            mData.get(position).likes++;
            mAdapter.notifyDataSetChanged();
            showToast("You liked this...");
        }
    }

    /**
     * A share is counted on every tap, with no check for an earlier share, and the send intent is
     * started afterwards.
     */
    final void onClickShare(int position, JNewsItem d){
        String url = "http://www.kidsapp.example/app/update_news_stats.php";
        String stat = "share";
        Intent intent = new Intent(this, SMService.class);
        intent.putExtra("url", url);
        intent.putExtra("savestats", stat);
        intent.putExtra("news_id", d.news_id);
        intent.putExtra("stud_id", stud_id);
        startService(intent);

        mData.get(position).shares++;
        mAdapter.notifyDataSetChanged();
        doShare(position, d);
    }

    /**
     * Works like onClickLike with the "save" stat, and also raises mSaveCount so the saved-news
     * menu item opens the list from then on.
     */
    final void onClickSave(int position, JNewsItem d){
        if(d.saved){
            if(d.saves > 3){
                showToast(String.format(Locale.getDefault(), "You and %d people saved this!", d.saves-1));
            }
            else{
                showToast("You already saved this!");
            }
        }
        else{
            String url = "http://www.kidsapp.example/app/update_news_stats.php";
            String stat = "save";
            Intent intent = new Intent(this, SMService.class);
            intent.putExtra("url", url);
            intent.putExtra("savestats", stat);
            intent.putExtra("news_id", d.news_id);
            intent.putExtra("stud_id", stud_id);
            startService(intent);
            mData.get(position).saved = true;
            mData.get(position).saves++;
            mSaveCount++;
            mAdapter.notifyDataSetChanged();
            showToast("Saved it for your perusal.");
        }
    }

    /**
     * Reports a "view" stat through SMService and adds one to the local view count shown in the
     * row.
     */
    final void stepViewCount(int position, JNewsItem d){
        String url = "http://www.kidsapp.example/app/update_news_stats.php";
        String stat = "view";
        Intent intent = new Intent(this, SMService.class);
        intent.putExtra("url", url);
        intent.putExtra("savestats", stat);
        intent.putExtra("news_id", d.news_id);
        intent.putExtra("stud_id", stud_id);
        startService(intent);

        mData.get(position).views++;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The text sent is the title, a blank line, the description, a newline, then the link; if the
     * app checked by Utils.whatsappInstalled is present, the intent goes straight to it, otherwise
     * to a chooser titled "Share via:".
     */
    final void doShare(int position, JNewsItem d){
        // Create the Intent from our Share action
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String s = d.news_title + "\n\n" + d.news_description + "\n" + d.news_link;
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);

        if(Utils.whatsappInstalled(this)) {
            sendIntent.setPackage(Utils.getWhatsAppPackageName());
            startActivity(sendIntent);
        }
        else {
            startActivity(Intent.createChooser(sendIntent, "Share via:"));
        }
    }

    final void onClickItemImage(int position, JNewsItem d){
        // A view is counted for every image tap before the media type is checked, so a type other
        // than "news" or "youtube" still counts a view but opens nothing.
        stepViewCount(position, d);
        if(d.mediatype.equalsIgnoreCase("news")) {
            Intent i = new Intent(this, SMWebViewActivity.class);
            i.putExtra("url", d.news_link);
            startActivity(i);
        }
        else if(d.mediatype.equalsIgnoreCase("youtube")){
            // The player gets the id that Utils.getVideoId extracts from news_link, not the link
            // itself.
            String video_id = Utils.getVideoId(d.news_link);
            Intent i = new Intent(this, YoutubePlayer.class);
            i.putExtra("youtube_url", video_id);
            startActivity(i);
        }
    }

    /**
     * Unlike an image tap, a text tap counts a view only for "news" items; "youtube" items open
     * the player without a view stat.
     */
    final void onClickTextItem(int position, JNewsItem d){
        if(d.mediatype.equalsIgnoreCase("news")) {
            stepViewCount(position, d);
            Intent i = new Intent(this, SMWebViewActivity.class);
            i.putExtra("url", d.news_link);
            startActivity(i);
        }
        else if(d.mediatype.equalsIgnoreCase("youtube")){
            String video_id = Utils.getVideoId(d.news_link);
            Intent i = new Intent(this, YoutubePlayer.class);
            i.putExtra("youtube_url", video_id);
            startActivity(i);
        }
    }

    /**
     * setCancelable(false) keeps back presses and outside touches from closing the dialog, so it
     * stays up until a button dismisses it. Each button stores the choice, sets the matching
     * title, and clears ask_parent_type so the next resume does not ask again.
     */
    final void askParentType(){
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setCancelable(false);
        // Inflated with a null root because the dialog supplies its own container through setView.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_parent_type, null);
        Button btnMother = (Button) v.findViewById(R.id.btnMother);
        Button btnFather = (Button) v.findViewById(R.id.btnFather);

        bld.setView(v);
        final AlertDialog dlg = bld.create();
        btnMother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParentType("mother");
                setTitle("MOM ZONE");
                dlg.dismiss();
                ask_parent_type = false;
                showToast("Thank you.");
            }
        });

        btnFather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParentType("father");
                setTitle("DAD ZONE");
                dlg.dismiss();
                ask_parent_type = false;
                showToast("Thank you.");
            }
        });
        dlg.show();
    }

    /**
     * Extension.parent is updated before the service call, so title choices that read it see the
     * new value at once; the service receives the choice as "parenttype" along with "updateinfo"
     * set to "yes".
     */
    final void setParentType(String parentType){
        String url = "http://www.kidsapp.example/app/update_parenttype.php";
        Extension.parent = parentType;

        Intent intent = new Intent(this, SMService.class);
        intent.putExtra("url", url);
        intent.putExtra("updateinfo", "yes");
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("parenttype", parentType);
        startService(intent);
    }

    /**
     * Reads mData straight from the activity, so any change to the list shows after
     * notifyDataSetChanged; the row id is simply the position.
     */
    private class NewsAdapter extends BaseAdapter{

        LayoutInflater inflater;

        public NewsAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which keeps the empty view visible before the first
            // load.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView with the holder kept in the view tag, and
         * populateData rebinds every field and listener because a recycled row still holds the
         * previous item's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            JNewsItem data = (JNewsItem) getItem(position);
            ViewHolder holder = null;
            if(v == null){
                v = inflater.inflate(R.layout.smli_parent_zone, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else{
                holder = (ViewHolder) v.getTag();
            }
            holder.populateData(position, data);
            return v;
        }
    }

    /**
     * Caches the row's child views so findViewById runs once for each inflated row rather than on
     * each bind.
     */
    private class ViewHolder {
        public TextView textTitle;
        public TextView textDate;
        public TextView textDesc;
        public TextView textViewCount;
        public ImageView msgImage;
        public ImageView play_icon;
        public View line;

        public RelativeLayout likeLayout;
        public RelativeLayout saveLayout;
        public RelativeLayout shareLayout;

        public TextView textLike;
        public TextView textShare;
        public TextView textSave;

        public ViewHolder(View parent) {
            textTitle = (TextView) parent.findViewById(R.id.textTitle);
            textDate = (TextView) parent.findViewById(R.id.textDate);
            textDesc = (TextView) parent.findViewById(R.id.textDesc);
            textViewCount = (TextView) parent.findViewById(R.id.textViewCount);
            msgImage = (ImageView) parent.findViewById(R.id.msgImage);
            play_icon = (ImageView) parent.findViewById(R.id.play_icon);
            play_icon.setVisibility(View.GONE);
            line = parent.findViewById(R.id.line);

            likeLayout = (RelativeLayout) parent.findViewById(R.id.likeLayout);
            saveLayout = (RelativeLayout) parent.findViewById(R.id.saveLayout);
            shareLayout = (RelativeLayout) parent.findViewById(R.id.shareLayout);

            textLike = (TextView) parent.findViewById(R.id.textLike);
            textShare = (TextView) parent.findViewById(R.id.textShare);
            textSave = (TextView) parent.findViewById(R.id.textSave);
        }

        public void populateData(final int position, final JNewsItem data){
            textTitle.setText(data.news_title);
            textDate.setText(data.date);
            textDesc.setText(data.news_description);
            textViewCount.setText(String.valueOf(data.views));

            // Image, visibility and play icon are reset first so a recycled row never shows the
            // previous item's picture or icon while the new image loads.
            msgImage.setVisibility(View.VISIBLE);
            msgImage.setImageBitmap(null);
            play_icon.setVisibility(View.GONE);

            if(!data.news_image.isEmpty()){
                // Spaces are encoded before loading, so "a b.jpg" becomes "a%20b.jpg"; fit and
                // centerCrop scale the picture to the view's bounds.
                String url = data.news_image.replaceAll(" ", "%20");
                Picasso.with(SMParentZoneActivity.this)
                        .load(url)
                        .fit()
                        .centerCrop()
                        .into(msgImage);
            }
            else{
                msgImage.setVisibility(View.GONE);
            }

            if(data.mediatype.equalsIgnoreCase("youtube")){
                play_icon.setVisibility(View.VISIBLE);
            }

            // A count of 0 shows as blank text, so likes 0 shows nothing and likes 2 shows "2".
            textLike.setText(data.likes > 0 ? String.valueOf(data.likes) : "");
            textShare.setText(data.shares > 0 ? String.valueOf(data.shares) : "");
            textSave.setText(data.saves > 0 ? String.valueOf(data.saves) : "");

            // Listeners are set again on each bind so they capture this row's current position and
            // item, not those of the item the view showed before.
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
            saveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSave(position, data);
                }
            });

            msgImage.setClickable(true);
            msgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickItemImage(position, data);
                }
            });

            // Title and description both open the item through onClickTextItem, so either can be
            // tapped.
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
