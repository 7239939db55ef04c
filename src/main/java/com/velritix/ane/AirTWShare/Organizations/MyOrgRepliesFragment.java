/*
 * Shows the replies to one organisation message as a list and lets the user post a new reply from
 * a dialog. On every resume it asks the host MyOrgRepliesActivity for the message id and POSTs it
 * with Volley. The response string goes to the inner adapter, which parses it into a
 * JOrgRepliesData and the list redraws. Posting sends the user, organisation and message ids with
 * the text, and the JSON answer is parsed into a JOrgReply and put at the top of the list. One
 * lazily built RequestQueue serves both calls: onPause cancels by tag, and onDestroy stops the
 * queue and nulls it.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgRepliesData;
import com.velritix.ane.AirTWShare.Models.JOrgReply;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrgRepliesFragment extends ListFragment {

    /**
     * Null until the first network call builds it through setupRequestQueue, and null again after
     * onDestroy, so every sender checks it before adding a request.
     */
    RequestQueue requestQ;

    /**
     * Each kind of request carries one of these tags so onPause can cancel pending requests by
     * name.
     */
    private static final String request_tag = "get_replies_request";
    private static final String request_tag_postreply = "post_reply_request";

    private static final String URL_get_replies = "http://backend.example/heads/get_replies.php";
    private static final String URL_post_reply = "http://backend.example/heads/reply_officialmsg.php";

    // Our adapter for populating data in the list.
    MyOrgRepliesAdapter mAdapter;

    public MyOrgRepliesFragment() {
        // Required empty constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myorg_replies, container, false);

        Button btnPostReply = (Button)v.findViewById(R.id.btnPostReply);
        btnPostReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPostReply();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getListView only works once onCreateView has returned a view, and the adapter takes its
        // LayoutInflater from the activity, so both are set up here.
        mAdapter = new MyOrgRepliesAdapter();
        getListView().setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replies are reloaded on each resume, so coming back to the screen shows the server's
        // current list rather than a cached one.
        String msgId = getMessageId();
        fetchReplies(msgId);
    }

    @Override
    public void onPause() {

        // Volley delivers no callback for a cancelled request, so listeners that touch the paused
        // fragment do not run; the queue itself is kept for the next resume.
        if (requestQ != null) {
            requestQ.cancelAll(request_tag);
            requestQ.cancelAll(request_tag_postreply);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Once it is nulled, the next fetch or post builds a fresh queue through
        // setupRequestQueue.
        if (requestQ != null) {
            requestQ.stop();
            requestQ = null;
        }

        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        // The application context keeps the queue from holding a reference to the activity.
        requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
    }

    /**
     * Every request path calls this with true before queuing and with false in both its success
     * and error listener, so the dialog is closed however the request ends.
     */
    final void showBusy(boolean flag) {

        if (flag) {

            Progressor.show(getActivity(), "", "Please wait...");
        }

        else {

            Progressor.dismiss();
        }

    }

    final String getUserId() {

        return Utils.getMemberId(getActivity());
    }

    /**
     * Casts the host, so this throws ClassCastException if the fragment is placed in any other
     * activity; the same holds for getOrganisationId.
     */
    final String getMessageId() {

        MyOrgRepliesActivity act = (MyOrgRepliesActivity)getActivity();
        return act.getMessageId();
    }

    final String getOrganisationId() {

        MyOrgRepliesActivity act = (MyOrgRepliesActivity)getActivity();
        return act.getOrganisationId();
    }

    final void onClickPostReply() {

        readMessage();
    }

    /**
     * Builds the reply dialog from read_message and waits for Post or Cancel; nothing is sent
     * until Post is pressed.
     */
    final void readMessage() {

        // custom dialog
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.read_message, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        final EditText editMsg = (EditText)v.findViewById(R.id.edit_msg);

        // With this off, back presses and touches outside do not dismiss the dialog, so only the
        // two buttons close it.
        builder.setCancelable(false);

        // cancel
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // User clicked cancel button
            }
        });

        // post
        builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
            // Text is trimmed before sending; an empty or blank entry becomes "" and is still
            // passed to postReply.
            public void onClick(DialogInterface dialog, int id) {

                // User clicked post button
                String msg = editMsg.getText().toString().trim();

                // post message
                postReply(msg);
            }
        });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Without a connection it only shows a toast and sends nothing. Otherwise it opens the busy
     * dialog and queues a POST whose success handler passes the raw body to onReplyPosted.
     */
    final void postReply(final String msg) {

        if (!Utils.isInternetConnected(getActivity())) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }

        else {

            showBusy(true);

            if (requestQ == null) {
                setupRequestQueue();
            }

            StringRequest request = new StringRequest(Request.Method.POST, URL_post_reply,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // process response here
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onReplyPosted(response);
                            showBusy(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // process error response here
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showBusy(false);

                            showToast("Error while posting message!");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", getUserId());
                    params.put("organisation_id", getOrganisationId());
                    params.put("message", msg);
                    params.put("message_id", getMessageId());
                    params.put("replymsg", "yes");

                    Utils.dumpParams(MyOrgRepliesFragment.URL_post_reply, params);

                    return params;
                }
            };

            request.setTag(request_tag_postreply);
            // Timeout is 10000 ms with 0 retries: a timeout goes straight to the error listener
            // and the POST is not sent a second time, so the multiplier has no effect.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));
            requestQ.add(request);
        }
    }

    /**
     * Parses the server's answer to a post as one reply object. JSON or other errors are only
     * logged, and the list stays as it was.
     */
    final void onReplyPosted(String json) {

        try {

            JSONObject obj = new JSONObject(json);
            JOrgReply reply = JOrgReply.parseJsonObject(obj);

            // addItemTop needs a loaded reply list; if none has arrived yet, a full fetch is done
            // instead and brings in the new reply with the rest.
            if (mAdapter.data == null) {
                fetchReplies(getMessageId());
                return;
            }

            mAdapter.addItemTop(reply);
            mAdapter.notifyDataSetChanged();
        }

        catch(JSONException je) {

            je.printStackTrace();
            Extension.log("JSONException while parsing JSON response: " + je.getMessage());
        }

        catch(Exception e) {

            e.printStackTrace();
            Extension.log("Exception while parsing JSON response: " + e.getMessage());
        }

    }

    /**
     * Replaces the adapter's whole data set with the parsed response and then redraws the list.
     */
    final void dataLoaded(String json) {

        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same connection check, busy dialog and lazy queue setup as postReply; the message id is
     * captured as a final parameter for getParams.
     */
    final void fetchReplies(final String messageId) {

        if (!Utils.isInternetConnected(getActivity())) {

            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }

        else {

            showBusy(true);

            if (requestQ == null) {
                setupRequestQueue();
            }

            StringRequest request = new StringRequest(Request.Method.POST, URL_get_replies,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // process response here
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);

                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // process error response here
                            showBusy(false);
                            Extension.log("ERROR RESPONSE: " + error.getMessage());

                            showToast("Error getting messages!\nCheck your internet connection and try again.");
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("message_id", messageId);
                            params.put("get", "replymsgs");

                            Utils.dumpParams(MyOrgRepliesFragment.URL_get_replies, params);

                            return params;
                        }
            };

            request.setTag(request_tag);
            // Up to 3 retries with multiplier 2: in Volley each retry adds timeout times 2, so the
            // waits run 10 s, 30 s, 90 s, then 270 s before the error listener runs.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            requestQ.add(request);

        }

    }

    /**
     * Holds the parsed reply list; data stays null until the first successful fetch, and getCount
     * reports 0 until then.
     */
    private class MyOrgRepliesAdapter extends BaseAdapter {

        LayoutInflater inflater;
        JOrgRepliesData data = null;

        public MyOrgRepliesAdapter() {

            // Create a new LayoutInflater because we need one to create our views in code.
            inflater = LayoutInflater.from(getActivity());
        }

        public void parseJson(String json) {

            data = JOrgRepliesData.parseJson(json);
        }

        @Override
        public int getCount() {

            return data != null ? data.replies.size() : 0;
        }

        /**
         * Index 0 puts the new reply first in the list. data must not be null here, and
         * onReplyPosted checks that before calling.
         */
        public void addItemTop(JOrgReply item) {

            data.replies.add(0, item);
        }

        @Override
        public Object getItem(int position) {

            return data != null ? data.replies.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // The id is simply the position, so ids shift by one when a reply is inserted at the
            // top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            View v = convertView;
            ViewHolder holder;

            if (v == null) {

                v = inflater.inflate(R.layout.item_list_org_message, parent, false);

                holder = new ViewHolder();
                holder.tvPostedBy = (TextView)v.findViewById(R.id.textPostedBy);
                holder.tvMessage = (TextView)v.findViewById(R.id.textMessage);
                holder.tvDatestamp = (TextView)v.findViewById(R.id.textTimestamp);

                v.setTag(holder);
            }

            else {

                holder = (ViewHolder)v.getTag();
            }

            // set data
            JOrgReply reply = (JOrgReply)getItem(position);

            // getItem returns null only when data is null, but then getCount is 0 and the list
            // asks for no rows.
            holder.tvPostedBy.setText(reply.posted_by);

            holder.tvMessage.setText(reply.message);

            holder.tvDatestamp.setText(reply.date);

            return v;
        }

        private class ViewHolder {

            public TextView tvPostedBy;
            public TextView tvMessage;
            public TextView tvDatestamp;
        }


    }

}
