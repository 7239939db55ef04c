/*
 * Shows the friends a student has invited and lets each one's school and class be edited. The
 * student id comes from the launching intent, and getData posts it to the server. onDataLoaded
 * parses the reply into mData, which FriendsAdapter reads directly. A row's button opens
 * UpdateSchoolActivity, and the result returns through onActivityResult, which edits the matching
 * mData entry in place, refreshes the list and sends the change with updateServer. onStop cancels
 * requests still pending under both tags, and a load that never produced data is repeated on the
 * next onStart.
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
import android.view.View;
import android.view.ViewGroup;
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
import com.velritix.ane.AirTWShare.SugarMaths.Models.JInvitedFriend;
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

public class SMViewInvitedFriendActivity extends ListActivity {

    /**
     * Volley tag for the friend-list request, so onStop can cancel a fetch that is still pending.
     */
    final private static String request_tag = "tag_request_get_friends";
    final private static String URL_get_friends = "https://www.learning-portal.example/api/get_friends.php";
    private int stud_id;
    /**
     * Set in onStop only while mData is still null, so onStart repeats getData when the screen
     * comes back without ever having parsed a reply.
     */
    private boolean reloadOnStart;
    FriendsAdapter mAdapter;
    /**
     * Null until the first reply is parsed, and the adapter reports zero rows while it is null.
     * The row index sent to UpdateSchoolActivity is an index into this list.
     */
    List<JInvitedFriend> mData;

    /**
     * Request code that onActivityResult uses to pick out results coming back from
     * UpdateSchoolActivity.
     */
    private static final int REQUEST_UDPATE_SCHOOL = 910;
    private static final String URL_update_school = "https://www.learning-portal.example/api/update_friendinfo.php";
    final private static String request_update_school = "tag_update_school";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_view_invited_friends);

        // Defaults to 0 when the extra is missing; the value is sent as stud_id in both requests.
        stud_id = getIntent().getIntExtra("stud_id", 0);
        setTitle("INVITED FRIENDS");

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The first fetch starts here; later fetches start from onStart only when reloadOnStart
        // was set.
        getData();
   }

    @Override
    protected void onStart() {
        super.onStart();
        // A new adapter is built on every start, but it holds no copy of the rows: it reads the
        // activity's mData field each time.
        mAdapter = new FriendsAdapter(this);
        setListAdapter(mAdapter);
        if (reloadOnStart) {
            reloadOnStart = false;
            getData();
        }
     }

    @Override
    protected void onStop() {
        // A list that has been loaded, even an empty one, is not fetched again on return, so edits
        // made in memory stay on screen.
        if (mData == null) reloadOnStart = true;
        Progressor.dismiss(this);
        // Cancelling both tags stops replies from arriving after the activity has stopped; the
        // busy dialog is dismissed first for the same reason.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_update_school);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UDPATE_SCHOOL) {
            if (resultCode == RESULT_OK) {
                // The row index that populateData put into the launching intent; -1 means none
                // came back and the result is ignored.
                int pos = data.getIntExtra("position", -1);
                if(pos == -1)return;
                String school_name = data.getStringExtra("school_name");
                String school_id = data.getStringExtra("school_id");
                String cls = data.getStringExtra("class");

                Extension.log(String.format(Locale.getDefault(), "SCHOOL: %s, ID: %s, CLASS: %s", school_name, school_id, cls));

                // The local row is changed and redrawn first, so the new school and class show at
                // once, before the server call finishes.
                JInvitedFriend friend = mData.get(pos);
                friend.school = school_name;
                friend.class_name = cls;
                mAdapter.notifyDataSetChanged();

                // school_id is not stored on the friend; it is only forwarded to the server as
                // friend_schoolId.
                updateServer(friend, school_id);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Modal dialog with a single Ok button that cancels it; used for parse errors and failed
     * updates.
     */
    final void showMessage(String title, String msg){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.create().show();
   }

    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * true shows a progress dialog tied to this activity, and false dismisses it. Every request
     * path calls it with false in both its success and error listeners.
     */
    final void showBusy(boolean flag){
        if(flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
     }

    /**
     * With no connection it shows a toast and returns before the busy dialog appears, so there is
     * nothing to dismiss. Otherwise it posts stud_id with getfriends=yes. On success the body goes
     * to onDataLoaded; on failure a toast is shown.
     */
    final void getData(){
        if(!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_friends, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                onDataLoaded(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error contacting server. Check internet connection and try again.");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("getfriends", "yes");
                Utils.dumpParams(URL_get_friends, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * mData is replaced before parsing starts. A JSON error therefore leaves an empty or partly
     * filled list instead of the previous one, and because mData is no longer null, onStop will
     * not schedule a reload. Elements for which parseJsonObject returns null are skipped, and a
     * JSON error shows its message in a dialog.
     */
    final void onDataLoaded(String json){
        mData = new ArrayList<>();
        try{
            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("friends");
            for(int i=0; i<ar.length(); i++){
                JInvitedFriend f = JInvitedFriend.parseJsonObject(ar.getJSONObject(i));
                if(f != null)mData.add(f);
            }

            Extension.log("mData.size(): " + mData.size());

            // The list is refreshed only when at least one friend was parsed. For example, a reply
            // of {"friends":[]} leaves mData empty and skips the refresh.
            if(mData.size() > 0)
                mAdapter.notifyDataSetChanged();

        }catch (JSONException e){
            e.printStackTrace();
            showMessage("Error", e.getMessage());
        }
    }


    /**
     * Posts the friend's class, section and school with the chosen school id. Success only logs
     * the reply. Failure shows a dialog but keeps the local edit already made in onActivityResult.
     */
    final void updateServer(final JInvitedFriend friend, final String schoolId){
        if(!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_update_school, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showMessage("Error", "Error connecting to server. Check internet connection and try again.");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Read when Volley builds the body, so the friend fields are taken as they are at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("friend_id", String.valueOf(friend.friend_id));
                params.put("friend_class", friend.class_name);
                params.put("friend_section", friend.section);
                params.put("friend_school", friend.school);
                params.put("friend_schoolId", schoolId);
                params.put("updateinfo", "yes");
                Utils.dumpParams(URL_update_school, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_update_school, false);
   }

    /**
     * Adapter over the activity's mData; it uses each row's position as the row id.
     */
    private class FriendsAdapter extends BaseAdapter{
        LayoutInflater inflater;
        public FriendsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
         }

        @Override
        public int getCount() {
            // A null list counts as empty, which lets the adapter be attached before any data has
            // arrived.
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
         * Inflates a row only when none is being recycled, and keeps a ViewHolder in the row's tag
         * so the findViewById lookups run once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if(v == null){
                v = inflater.inflate(R.layout.smli_invited_friend, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }else{
                holder = (ViewHolder) v.getTag();
             }

            JInvitedFriend f = (JInvitedFriend) getItem(position);
            holder.populateData(f, position);

            return v;
        }
    }

    private class ViewHolder{
        public TextView textName, textClass, textSchool;
        public Button btnUpdate;

        public ViewHolder(View parent){
            textName = (TextView) parent.findViewById(R.id.textName);
            textClass = (TextView) parent.findViewById(R.id.textClass);
            textSchool = (TextView) parent.findViewById(R.id.textSchool);
            btnUpdate = (Button) parent.findViewById(R.id.btnUpdate);
        }

        /**
         * Rebinds the text and replaces the click listener on every call, because a recycled row
         * still holds the previous item's listener. The button reads "Edit" only when both class
         * and school are empty; for example, class "5" with an empty school gives "Update".
         */
        public void populateData(final JInvitedFriend item, final int position){
            textName.setText(item.friendname);
            textClass.setText("Class : " + item.class_name);
            textSchool.setText("School : " + item.school);

            if(item.class_name.isEmpty() && item.school.isEmpty())
                btnUpdate.setText("Edit");
            else
                btnUpdate.setText("Update");

            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SMViewInvitedFriendActivity.this, UpdateSchoolActivity.class);
                    // The friend travels as an intent extra, so JInvitedFriend has to be
                    // Parcelable or Serializable for this putExtra call to compile.
                    intent.putExtra("invited_friend", item);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, REQUEST_UDPATE_SCHOOL);
                }
            });
         }
    }
 }
