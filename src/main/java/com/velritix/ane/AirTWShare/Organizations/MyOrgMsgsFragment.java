/*
 * Base list screen that loads an organisation's messages over HTTP with Volley, shows them in a
 * list and leaves the variable parts to subclasses through abstract hooks. The host activity, cast
 * to OrgDataListener in onAttach, supplies the organisation item, so attaching must happen before
 * onCreate reads it. On each start, if the subclass allows it, fetchMessages posts the subclass's
 * parameters, the adapter parses the response using the subclass's JSON array name, and then
 * onFinishLoadingMessages runs. Fetch requests tagged request_tag are cancelled on pause and the
 * queue is stopped on destroy. A posted message's JSON can be pushed to the top of the list
 * through onMessagePosted.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Models.JOrgMessage;
import com.velritix.ane.AirTWShare.Models.JOrgMsgsData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the JSON array name, the fetch parameters, the post-button action, whether
 * fetching is allowed, a post-load hook and a message-click handler. The listener, org item,
 * adapter and request queue are fields that subclasses read directly.
 */
public abstract class MyOrgMsgsFragment
        extends ListFragment
        implements AdapterView.OnItemClickListener {

    public enum MSGSTYPE {
        Official, Member
    }

    /**
     * Set in onAttach and read in onCreate and onActivityCreated, so it is non-null for the whole
     * time the fragment is attached.
     */
    OrgDataListener mListener;
    /**
     * Read from the listener in onCreate and read again in onActivityCreated, so subclasses see
     * the host's current item.
     */
    JOrgItem mOrgItem;
    /**
     * Holds the post-message controls. It is null until onCreateView runs, so enableMessagePosting
     * must not be called before then.
     */
    ViewGroup actionLayout;
    Button btnPostMsg;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OrgDataListener fails here at attach time, with an
        // exception naming the activity, instead of failing later at first use.
        try {
            mListener = (OrgDataListener)activity;
        }
        catch(ClassCastException e) {
            String msg = activity.toString()
                    + " must implement OrgDataListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on mListener, which onAttach has already set.
        mOrgItem = mListener.getMyOrgItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_myorg_msgs, container, false);

        actionLayout = (ViewGroup)v.findViewById(R.id.layout_action);
        btnPostMsg = (Button)v.findViewById(R.id.btnPostMsg);
        // attach listener
        btnPostMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class only wires the button. What posting does is left to the subclass.
                onClickPostMsg();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here because the list view exists only after onCreateView.
        // ListFragment's getListView needs the inflated layout to hold a ListView with the android
        // list id.
        mOrgItem = mListener.getMyOrgItem();
        mAdapter = new MyOrgMsgsAdapter();
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible again, so the message list is
        // reloaded on each return, not only once.
        if (canFetchMessages())
            fetchMessages();
    }

    @Override
    public void onPause() {
        // Only requests tagged request_tag are cancelled. Volley delivers no callback for a
        // cancelled request, so the busy indicator is cleared here instead.
        if (requestQ != null)
            requestQ.cancelAll(request_tag);
        showBusy(false);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The queue is nulled after stopping, so any later fetch or post builds a new one through
        // setupRequestQueue.
        if (requestQ != null) {
            requestQ.stop();
            requestQ = null;
        }
        super.onDestroy();
    }

    public void enableMessagePosting(boolean enable) {
        // set send messages action layout visibility
        actionLayout.setVisibility((enable) ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects the post API's response to be one message object. On success it inserts that message
     * at index 0. On any parse failure the list stays unchanged and the user gets a toast.
     */
    protected final void onMessagePosted(String msgJson) {
        try {
            JSONObject root = new JSONObject(msgJson);
            JOrgMessage msg = JOrgMessage.parseObject(root);
            mAdapter.addItemTop(msg);
            mAdapter.notifyDataSetChanged();
        }
        catch(JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException WHILE PARSING RESPONSE FROM POST MESSAGE API CALL: " + je.getMessage());
            showToast("Could not show the posted message.");
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Extension.log("Exception WHILE PARSING REPONSE FROM POST MESSAGE API CALL: " + ex.getMessage());
            showToast("Could not show the posted message.");
        }
    }

    // ===============================================================
    // common actions
    // ===============================================================

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        // The queue is built on the application context, not the activity. It is created lazily by
        // the first fetch or post.
        requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
    }

    /**
     * Progressor is used as one shared indicator: true shows it, false dismisses it.
     */
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    // ===============================================================
    // custom MyOrgMsgsAdapter
    // ===============================================================

    protected MyOrgMsgsAdapter mAdapter;
    /**
     * Data stays null until the first successful load, and getCount reports 0 until then. Each
     * load replaces the whole data set.
     */
    protected class MyOrgMsgsAdapter extends BaseAdapter {

        JOrgMsgsData data = null;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        public MyOrgMsgsAdapter() {
        }

        public void parseMsgsJson(String json) {
            // The array name comes from the subclass, so one adapter can read different message
            // lists from the response.
            data = JOrgMsgsData.parseJson(json, getJsonArrayName());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (data != null) ? data.messages.size() : 0;
        }

        /**
         * Inserts at position 0 without notifying. The caller must call notifyDataSetChanged
         * afterwards, as onMessagePosted does.
         */
        public void addItemTop(JOrgMessage item) {
            data.messages.add(0, item);
        }

        @Override
        public Object getItem(int position) {
            return (data != null) ? data.messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // A message's id is simply its current position, so ids shift when an item is added at
            // the top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            // Row views are inflated only when there is no recycled view. The TextView lookups are
            // cached in a ViewHolder tag so recycled rows skip findViewById.
            if (v == null) {
                v = inflater.inflate(R.layout.item_list_org_message, parent, false);
                holder = new ViewHolder();
                holder.tvPostedBy = (TextView)v.findViewById(R.id.textPostedBy);
                holder.tvMessage = (TextView)v.findViewById(R.id.textMessage);
                holder.tvDatestamp = (TextView)v.findViewById(R.id.textTimestamp);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder)v.getTag();

            JOrgMessage msg = (JOrgMessage)getItem(position);
            holder.tvPostedBy.setText(msg.posted_by);
            holder.tvMessage.setText(msg.message);
            holder.tvDatestamp.setText(msg.date);

            return v;
        }

        private class ViewHolder {
            public TextView tvPostedBy;
            public TextView tvMessage;
            public TextView tvDatestamp;
        }
    }

    // ===============================================================
    // Volley Interface
    // ===============================================================

    RequestQueue requestQ;

    /**
     * Tags fetch requests so that onPause cancels only these and not requests tagged by
     * subclasses.
     */
    private static final String request_tag = "get_msgs_request";
    private static final String URL_get_msgs = "http://server.example/heads/get_officialmsgs.php";

    /**
     * Parses the response into the adapter, then lets the subclass react to the new count through
     * onFinishLoadingMessages.
     */
    final void dataLoaded(String json) {
        mAdapter.parseMsgsJson(json);
        mAdapter.notifyDataSetChanged();
        onFinishLoadingMessages();
    }

    /**
     * Unlike the adapter method of the same name, this one starts a network reload instead of only
     * redrawing.
     */
    public void notifyDataSetChanged() {
        fetchMessages();
    }

    final void fetchMessages() {
        // With no connection, only a toast is shown. No request is queued and the busy indicator
        // is never raised.
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet " +
                    "connection and try again.");
        }
        else {
            // show busy mesage
            showBusy(true);
            // check queue
            if (requestQ== null)
                setupRequestQueue();

            // The body is form parameters. Volley calls getParams when it builds the request, so
            // the subclass's map is read at send time.
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_get_msgs, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // clear busy message
                            showBusy(false);
                            // process json
                            Extension.log("SUCCESS RESPONSE: " + response);
                            dataLoaded(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // clear busy message
                            showBusy(false);
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showToast("Error getting messages!\nCheck your internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> params = getLoadMessagesParams();
                    Utils.dumpParams(URL_get_msgs, params);
                    return params;
                }
            };
            req.setTag(request_tag);
            // The request starts with a 10000 ms timeout, up to 3 retries and a backoff multiplier
            // of 2. Volley adds timeout times multiplier on each retry, so the attempts use 10 s,
            // 30 s, 90 s and 270 s.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));

            requestQ.add(req);
        }
    }

    // ===============================================================
    // OnItemClick
    // ===============================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to the adapter's message list, and the click is handed to the
        // subclass.
        JOrgMessage msg = (JOrgMessage)mAdapter.getItem(position);
        onClickedMessage(msg);
    }

    // ===============================================================
    // Abstract Interface
    // ===============================================================

    protected abstract String getJsonArrayName();
    protected abstract Map<String,String> getLoadMessagesParams();
    protected abstract void onClickPostMsg();
    protected abstract boolean canFetchMessages();
    protected abstract void onFinishLoadingMessages();
    protected abstract void onClickedMessage(JOrgMessage msg);

}
