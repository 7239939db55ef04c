/*
 * Shows the messages of the host's conversation as a list of sent and received bubbles. fetchData
 * posts the conversation id to the details endpoint on every onResume while online, and again
 * after each successful send through onMsgSent. processData puts the parsed JSON into the adapter
 * and scrolls to the last message. The send button validates the text and hands it to
 * ViewChatDetailsActivity.sendMsg, so this fragment must be hosted by that activity. The queue is
 * created on first fetch, cancelled in onStop, and stopped and dropped in onDestroy.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JChatDetail;
import com.velritix.ane.AirTWShare.Models.JChatDetailsData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ViewChatDetailsFragment extends ListFragment implements AdapterView.OnItemClickListener{

    /******************* VOLLEY *************************/
    RequestQueue requestQ;
    /**
     * Tag for fetch requests, so onStop can cancel them.
     */
    private static final String TAG_REQUEST = "tag_request_get_chat_details";
    private static final String URL_get_details = "https://chat.example/heads/view_message_details.php";
    /**
     * Created together with the queue and backed by an in-memory LRU cache of 20 entries.
     */
    ImageLoader mImageLoader;

    EditText editNewMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Extension.log("ViewChatDetailsFragment.onCreateView()");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_view_chat_details, container, false);

        editNewMsg = (EditText)v.findViewById(R.id.edit_new_msg);
        final ImageButton btnSendMsg = (ImageButton)v.findViewById(R.id.btn_sendmsg);
        btnSendMsg.setOnClickListener(onClickSendMsg);

        // The adapter is created here but only attached in onActivityCreated, once the list view
        // exists.
        mAdapter = new ChatDetailsAdapter(getActivity());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Extension.log("ViewChatDetailsFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        // getListView requires the inflated layout to contain a ListView with id
        // android.R.id.list.
        getListView().setOnItemClickListener(this);
        // This only warns; the data itself is loaded in onResume.
        checkInternet();
    }

    @Override
    public void onResume() {
        Extension.log("ViewChatDetailsFragment.onResume()");
        super.onResume();
        // onResume runs after onActivityCreated and on every return to the foreground, so the
        // whole conversation is reloaded each time.
        if(Utils.isInternetConnected(getActivity()))fetchData();
    }

    @Override
    public void onStop() {
        Extension.log("ViewChatDetailsFragment.onStop()");
        // Cancels an outstanding fetch and removes the progress indicator before the fragment
        // stops being visible.
        if(requestQ != null) requestQ.cancelAll(TAG_REQUEST);
        Progressor.dismiss(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(requestQ != null) {
            // Stops the queue's worker threads. Clearing the field makes fetchData build a new
            // queue if it is called again.
            requestQ.stop();
            requestQ = null;
        }
        super.onDestroy();
    }

    /**
     * Expects timestamps in "dd-MM-yyyy HH:mm". If parsing fails, dt keeps the current time, so
     * the label shows now. formatSameDayTime shows only the SHORT time for a same-day stamp and
     * the MEDIUM date otherwise.
     */
    final String formattedDateTimeLabel(String timestamp){
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        Date dt = new Date();
        try {
            dt = sdf.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final Date now = new Date();
        final String ret = (String)DateUtils.formatSameDayTime(dt.getTime(), now.getTime(), DateFormat.MEDIUM, DateFormat.SHORT);
        Extension.log("DATETIMESTAMP: " + timestamp + " - TO: " + ret);
        return ret;
    }

    final void checkInternet(){
        if(!Utils.isInternetConnected(getActivity())){
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog customDialog = builder.create();
            customDialog.show();

        }

    }

    /**
     * Replaces the adapter data wholesale. The selection is posted so it runs after the list has
     * laid out the new rows, which leaves the newest message in view.
     */
    final void processData(final String json){
        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Uses the application context. The LruCache does not override sizeOf, so its limit of 20
     * counts bitmaps, not bytes.
     */
    final void setupRequestQueue(){
        final Context cx = getActivity();
        final Context ctx = cx.getApplicationContext();
        requestQ = Volley.newRequestQueue(ctx);
        mImageLoader = new ImageLoader(requestQ, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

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

    /**
     * Shares the single Progressor indicator with the host activity.
     */
    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(getActivity(),"","Please wait...");
        }else {
            Progressor.dismiss();
        }
    }

    final String getUserId(){
        return Utils.getMemberId(getActivity());
    }

    final String getGlobalId(){
        return Utils.getGlobalId(getActivity());
    }

    /**
     * Casts the host, so a different host activity would throw ClassCastException.
     */
    final String getConversationId(){
        return ((ViewChatDetailsActivity) getActivity()).getConversationId();
    }

    /**
     * Posts the conversation id with the getmsgdet flag. On success it parses and shows the reply;
     * on error it shows a toast.
     */
    final void fetchData(){
        showBusy(true);
        if (requestQ == null) setupRequestQueue();


        final StringRequest sr = new StringRequest(Request.Method.POST, URL_get_details, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS: RESPONSE: " +response);
                processData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("Error RESPONSE: " + error.getMessage());
                Toast.makeText(getActivity(), "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("conversation_id", getConversationId());
                params.put("getmsgdet", "yes");
                return params;
            }

        };
        sr.setTag(TAG_REQUEST);
        // Up to 3 retries with backoff 2.0. Volley adds timeout × multiplier on each retry, so the
        // timeouts run 10 s, 30 s, 90 s and 270 s.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000,
                3,
                2.0F));
        // Caching is turned off so every fetch asks the server and new messages appear.
        sr.setShouldCache(false);
        requestQ.add(sr);
    }

    final View.OnClickListener onClickSendMsg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = getActivity().getWindow().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            final String msg = editNewMsg.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input is rejected.
            if(msg == null || TextUtils.isEmpty(msg) || msg.length() < 1){
                Toast.makeText(getActivity(), "Please type a message to send!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The host performs the send and calls onMsgSent back on this fragment when it
            // succeeds.
            final ViewChatDetailsActivity activity = (ViewChatDetailsActivity)getActivity();
            activity.sendMsg(msg);
        }
    };

    /**
     * Clears the field and reloads the full conversation, so the sent message appears as the
     * server stored it.
     */
    public final void onMsgSent(){
        editNewMsg.setText("");
        fetchData();
    }

    /**
     * Holds no data until the first parse, so getCount reports 0 and the list is empty.
     */
    private class ChatDetailsAdapter extends BaseAdapter{
        LayoutInflater inflater;
        JChatDetailsData data;

        public ChatDetailsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            data = null;
        }

        public void parseJson(String json){
            // Each parse replaces the previous data rather than appending to it.
            data = JChatDetailsData.parseJson(json);
        }


        public Object getData(){
            return data;
        }

        @Override
        public int getCount() {
            return (data != null) ? data.messages_details.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (data != null) ? data.messages_details.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final JChatDetail dt = (JChatDetail)getItem(position);
            // A message counts as sent when its sender_id equals the current member id parsed as
            // an int; a member id that is not numeric throws NumberFormatException.
            final boolean sent = (Integer.valueOf(getUserId()) == dt.sender_id);
            ViewHolder holder;
            // Recycled rows reuse their holder. The holder's fields are still reassigned below,
            // because which TextViews apply depends on the sender of the current row.
            if (v == null) {
                v = inflater.inflate(R.layout.item_list_chatmsg, parent, false);
                holder = new ViewHolder();
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // A single row layout holds both a sent group and a received group; the one not in use
            // is hidden with GONE so it takes no space.
            if(sent){
                holder.message = (TextView)v.findViewById(R.id.text_message_sent);
                holder.datestamp = (TextView)v.findViewById(R.id.text_timestamp_sent);
                v.findViewById(R.id.group_sent).setVisibility(View.VISIBLE);
                v.findViewById(R.id.group_received).setVisibility(View.GONE);
            }else{
                holder.message = (TextView)v.findViewById(R.id.text_message_received);
                holder.datestamp = (TextView)v.findViewById(R.id.text_timestamp_received);
                v.findViewById(R.id.group_sent).setVisibility(View.GONE);
                v.findViewById(R.id.group_received).setVisibility(View.VISIBLE);
            }

            holder.message.setText(dt.message);
            holder.datestamp.setText(formattedDateTimeLabel(dt.datestamp));
            return v;
        }

        private class ViewHolder {
            public TextView message;
            public TextView datestamp;
        }
    }
    /**
     * Assigned in onCreateView and attached as the list adapter in onActivityCreated.
     */
    ChatDetailsAdapter mAdapter;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JChatDetail dt  = (JChatDetail)mAdapter.getItem(position);

    }
}
