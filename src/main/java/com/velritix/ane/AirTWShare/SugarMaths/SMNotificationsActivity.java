/*
 * Shows a student's notifications as a list fetched from a server by POST, and lets the user hide
 * one of them or clear them all. onStart calls getNotifications only while mData is null. The
 * response goes through dataLoaded, which fills mData and then starts SMService to report the
 * first id as viewed. NotifAdapter reads mData directly, so each change to the list is followed by
 * notifyDataSetChanged. A hide click sends a request, and only on success starts the shared
 * slide-out animation, whose end listener removes the row at selectedRow.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JNotification;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMNotificationsActivity extends ListActivity {
    // URLs for notification requests
    private static final String		URL_get_notifications			= "https://www.notify-server.example/api/get_notifs.php";
    /**
     * Not requested from this class; it is handed to SMService as the "url" extra in
     * updateNotificationsViewed.
     */
    private static final String		URL_notifications_viewed		= "https://www.notify-server.example/api/update_notifviews.php";
    private static final String		URL_hide_notification			= "https://www.notify-server.example/api/hide_notifs.php";
    private static final String		URL_clear_all_notifications		= "https://www.notify-server.example/api/hide_allnotifs.php";
    // tag used to cancel the request
    private static final String		request_tag						= "tag_get_notifications";
    /**
     * Each request kind is queued under its own tag so that onStop can cancel all three.
     */
    private static final String		request_hide_notif				= "tag_hide_notification";
    private static final String		request_clear_all				= "tag_clear_all_notifications";
    /**
     * selectedRow is the adapter position of the row being hidden, read when the animation ends.
     * stud_id comes from the launching intent and is -1 when that extra is absent.
     */
    private int	selectedRow, stud_id;
    /**
     * One animation instance is shared by every row; its end listener acts on whatever selectedRow
     * holds at that moment.
     */
    private Animation animation;

    NotifAdapter					mAdapter;
    /**
     * Null means "not loaded" or "cleared": the adapter then shows no rows and onStart fetches
     * again.
     */
    List<JNotification>				mData = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_notifications);

        // retrieve student id
        stud_id = getIntent().getIntExtra("stud_id", -1);
        // set title
        setTitle("NOTIFICATIONS");
        // create adapter
        mAdapter = new NotifAdapter(this);
        // Set before any data exists; getCount returns 0 while mData is null, so the list starts
        // empty.
        setListAdapter(mAdapter);
        // animation
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        // When the slide-out finishes, the hidden item is dropped from mData and the list redrawn.
        // For example, hiding position 2 of 5 rows leaves 4 rows, and the later ones shift up by
        // one.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If mData was set to null by a clear-all, or the index no longer exists, the
                // exception is printed and the list is left unchanged.
                try {
                    mData.remove(selectedRow);
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to this screen keeps the loaded list without a new request; only a null list
        // (first start, parse failure or clear-all) triggers a fetch.
        if(mData == null)
            getNotifications();
    }

    @Override
    protected void onStop() {
        // Cancelling stops Volley from delivering the responses, whose listeners would otherwise
        // touch the dialog and the list after the activity has stopped.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_hide_notif);
        Extension.cancelPendingRequests(request_clear_all);
        Progressor.dismiss(this);

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if( item.getItemId() == R.id.menu_clear_all ) {
            // With nothing to clear, no request or dialog is made; returning true marks the item
            // as handled.
            if(mData == null || mData.size() < 1) {
                showToast("No notifications to clear!");
                return res;
            }

            // The request is only sent from the positive button; Cancel just closes the dialog.
            new AlertDialog.Builder(SMNotificationsActivity.this)
                    .setCancelable(true)
                    .setTitle("CLEAR ALL")
                    .setMessage("\nDo you wish to clear all notifications?\n")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton("CLEAR ALL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            doClearAllNotifications();
                        }
                    })
                    .create()
                    .show();
        }
        else {
            // Any other menu item goes to the default handling.
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    final void showMessage(String title, String msg) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dlg.show();
    }

    final void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Each request shows the busy dialog before queueing, and both of its listeners hide it as
     * their first step.
     */
    final void showBusy(boolean show) {
        if( show )
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void getNotifications() {
        // The check comes before showBusy, so an offline attempt never leaves the progress dialog
        // open.
        if( ! Utils.isInternetConnected(this) ) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Build string request
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_get_notifications, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);

                Extension.log("SUCCESS.RESPONSE: " + response);

                // Parsing and display are handled by dataLoaded. On the error path mData keeps its
                // previous value, which is null on a first load, so the next onStart retries.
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

            // Volley calls this when building the POST body: the student id as a decimal string
            // plus a flag naming the action.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("getnotifs", "yes");

                Utils.dumpParams(URL_get_notifications, params);

                return params;
            }
        };

        // Queued under request_tag so that onStop can cancel it.
        Extension.addToRequestQueue(this, strReq, request_tag, false);
    }

    final void dataLoaded(String json) {
        try {
            // The list is replaced before parsing. On a JSONException it is reset to null, so
            // onStart will fetch again.
            mData = new ArrayList<JNotification>();

            // The reply must be an object holding a "notifs" array; if either is missing, the
            // parse throws and execution goes to the catch block below.
            JSONArray ar = new JSONObject(json).getJSONArray("notifs");
            for(int i=0; i < ar.length(); ++i) {

                JNotification n = JNotification.parseJsonObject(ar.getJSONObject(i));
                // Entries that parseJsonObject turns into null are skipped. For example, 3 entries
                // with one unparsable entry give 2 rows.
                if( n != null )
                    mData.add(n);
            }

            // Guarding on a non-empty list matters because updateNotificationsViewed reads element
            // 0.
            if( mData.size() > 0 ) {
                mAdapter.notifyDataSetChanged();

                // hit server and update notifications view.
                updateNotificationsViewed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mData = null;
            mAdapter.notifyDataSetChanged();
            // The parser's message is shown to the user in a dismissible dialog.
            showMessage("Error", e.getMessage());
        }
    }

    final void updateNotificationsViewed() {
        // The id of the first entry, in the order the server sent them, is reported as the last
        // viewed notification.
        int last_id = mData.get(0).notification_id;

        Intent intent =  new Intent(this, SMService.class);
        intent.putExtra("url", URL_notifications_viewed);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("lastnotifviewed", last_id);
        intent.putExtra("updateviews", "yes");

        // The update runs in SMService, not in the Volley queue, so onStop does not cancel it and
        // no busy dialog is shown.
        startService(intent);
    }

    /**
     * parent is the row view to animate, and position is the adapter position it was bound with.
     * The item is removed locally only after the server reports success.
     */
    final void onClickHide(final View parent, final int position, final JNotification notification) {
        if( ! Utils.isInternetConnected(this) ) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Build string request
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_hide_notification, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);

                Extension.log("SUCCESS.RESPONSE: " + response);

                // On a server error the row stays in place. selectedRow is stored here and read by
                // the animation's end listener.
                parent.startAnimation(animation);
                selectedRow = position;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);

                Extension.log("ERROR.RESPONSE: " + error.getMessage());

                showToast("Error communicating with server. Check internet connection and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Only the notification id is sent; the student id is not part of this request.
                params.put("notif_id", String.valueOf(notification.notification_id));
                params.put("hidenotif", "yes");

                Utils.dumpParams(URL_hide_notification, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, strReq, request_hide_notif, false);
    }

    final void doClearAllNotifications() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Build string request
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_clear_all_notifications, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);

                Extension.log("SUCCESS.RESPONSE: " + response);

                // The list becomes null rather than empty, so the adapter shows no rows and the
                // next onStart will fetch again.
                mData = null;
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);

                Extension.log("ERROR.RESPONSE: " + error.getMessage());

                showToast("Error communicating with server. Check internet connection and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("hideall", "yes");

                Utils.dumpParams(URL_clear_all_notifications, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, strReq, request_clear_all, false);
    }

    /**
     * Adapter for notifications.
     */
    private class NotifAdapter extends BaseAdapter {
        LayoutInflater	inflater;

        public NotifAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the adapter is safe to attach before any data
            // arrives.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // New rows are inflated and given a ViewHolder as their tag; recycled rows reuse that
            // holder instead of looking their views up again.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_notification, parent, false);

                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();

            final JNotification notification = (JNotification) getItem(position);
            holder.populateData(v, position, notification);

            return v;
        }
    }

    /**
     * Caches a row's date, message and hide button views so that rebinding a recycled row needs no
     * view lookups.
     */
    private class ViewHolder {
        public TextView		textDate, textMessage;
        public Button		btnHide;

        public ViewHolder(View parent) {
            textDate = (TextView) parent.findViewById(R.id.textDate);
            textMessage = (TextView) parent.findViewById(R.id.textMessage);
            btnHide = (Button) parent.findViewById(R.id.btnHide);
        }

        /**
         * The click listener is replaced on every bind, so a recycled button always refers to its
         * current position and notification rather than those of an earlier row.
         */
        public void populateData(final View view, final int position, final JNotification notification) {
            textDate.setText(notification.date);
            textMessage.setText(notification.notification);

            btnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHide(view, position, notification);
                }
            });
        }
    }
}
