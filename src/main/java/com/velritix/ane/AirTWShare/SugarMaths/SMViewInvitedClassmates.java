/*
 * Lists the classmates this student has invited and lets the user edit each one's name and phone.
 * getData posts the student id, and onDataLoaded builds an adapter whose row buttons open an edit
 * dialog. Saving posts the new values through updateData, and onUpdated writes them into the list
 * item. fetchPending and fetchCancelled record a fetch interrupted by onStop, so onStart fetches
 * again once. Fetches and updates use separate request tags, and onStop cancels both.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JInvitedClassmate;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMViewInvitedClassmates extends ListActivity {

    /**
     * Separate tags let onStop track the interrupted fetch apart from the update requests.
     */
    private static final String request_tag = "tag_request_get_classmates";
    private static final String request_update = "tag_request_update";
    private static final String URL_get_classmates = "https://www.app-server.example/api/get_classmates.php";
    private static final String URL_update = "https://www.app-server.example/api/update_classmateinfo.php";

    private int stud_id;
    /**
     * fetchPending is true from queueing until either callback runs; fetchCancelled is set when
     * onStop interrupts a pending fetch, and onStart consumes it.
     */
    private boolean fetchPending;
    private boolean fetchCancelled;
    /**
     * mData is rebuilt on each successful parse; mAdapter is replaced only when that parse yields
     * at least one classmate.
     */
    List<JInvitedClassmate> mData;
    ArrayAdapter<JInvitedClassmate> mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_view_invited_classmates);

        stud_id = getIntent().getIntExtra("stud_id", 0);
        setTitle("INVITED FRIENDS");

        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The list is fetched once per creation; onStart fetches it again only if onStop cancelled it.
        getData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the fetch, so each interruption leads to exactly one new
        // fetch.
        if(fetchCancelled){
            fetchCancelled = false;
            getData();
        }
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        // The progress dialog is dismissed only when a fetch was in flight, and that fetch is
        // marked for retry.
        if(fetchPending){
            fetchPending = false;
            fetchCancelled = true;
            Progressor.dismiss(this);
        }
        // Cancelled updates are not retried, so a save interrupted here leaves the row unchanged.
        Extension.cancelPendingRequests(request_update);
        super.onStop();
    }

    final void showMessage(@NonNull String title, @NonNull String msg){
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(msg).setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void showToast(@NonNull String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * true shows the progress dialog and false dismisses it.
     */
    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(this, "", "Please wait...");
        }else{
            Progressor.dismiss();
        }
    }

    final void getData(){
        if(!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }else {
            showBusy(true);

            final StringRequest req = new StringRequest(Request.Method.POST, URL_get_classmates, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    fetchPending = false;
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: "+response);
                    onDataLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    fetchPending = false;
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: "+error.getMessage());
                    showToast("Error contacting server. Check internet connection and try again.");
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("getclassmates", "yes");
                    Utils.dumpParams(URL_get_classmates, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
            // Set after queueing; Volley delivers its callbacks later on the main thread, so this
            // runs before either callback can clear it.
            fetchPending = true;
        }
    }

    /**
     * Expects an object with a "classmates" array; entries that parse to null are skipped. A
     * missing key or malformed JSON lands in the catch block, which shows the exception message in
     * a dialog.
     */
    final void onDataLoaded(@NonNull String json){
        mData = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray ar = jObj.getJSONArray("classmates");
            for(int i=0; i< ar.length(); i++){
                JInvitedClassmate icm = JInvitedClassmate.parseJsonObject(ar.getJSONObject(i));
                if(icm != null) {
                    mData.add(icm);
                }
            }

            Extension.log("mData.size(): " + mData.size());

            // With no classmates, no adapter is set and the list keeps whatever it showed before.
            if(mData.size() > 0){
                // The base adapter writes the item's toString into textName, and the lines below
                // then overwrite it with the contact name.
                mAdapter = new ArrayAdapter<JInvitedClassmate>(this, R.layout.smli_invited_classmate, R.id.textName, mData) {
                    @NonNull
                    @Override
                    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        final JInvitedClassmate item = getItem(position);

                        // The position is captured, so each row's button opens the edit dialog for
                        // that row's item.
                        final int pos = position;
                        TextView textName = (TextView)v.findViewById(R.id.textName);
                        TextView textPhone = (TextView)v.findViewById(R.id.textPhone);

                        textName.setText(item.contactname);
                        textPhone.setText(item.phone);

                        Button btnUpdateMobile = (Button)v.findViewById(R.id.btnUpdateMobile);
                        btnUpdateMobile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doClickMobileUpdate(pos);
                            }
                        });

                        return v;
                    }
                };
                setListAdapter(mAdapter);
            }
        }catch (JSONException e){
            e.printStackTrace();
            showMessage("Error", e.getMessage());
        }
    }

    /**
     * Opens a dialog prefilled with the item's name and phone; Save sends the trimmed values with
     * the classmate id, and Cancel only shows a toast.
     */
    final void doClickMobileUpdate(final int position){
        JInvitedClassmate item = mAdapter.getItem(position);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_edit_classmate, null);
        final EditText editName = (EditText)v.findViewById(R.id.editName);
        final EditText editPhone = (EditText)v.findViewById(R.id.editPhone);
        editName.setText(item.contactname);

        // A phone value starting with "<" is a placeholder, not a real number
        if(!item.phone.startsWith("<")) {
            editPhone.setText(item.phone);
        }

        final int pos = position;
        final JInvitedClassmate classmate = item;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast("Changes discarded!");
            }
        });
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is passed along so onUpdated can change the same list item after
                // the server replies.
                updateData(pos, classmate.classmate_id, editName.getText().toString().trim(), editPhone.getText().toString().trim());
            }
        });
        builder.create().show();
    }

    /**
     * Posts classmate_id, namestring, phonestring and updateinfo=yes under request_update; without
     * a connection only a toast is shown.
     */
    final void updateData(final int position, final int id, final String name, final String number){
        if(!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }else {
            showBusy(true);

            final StringRequest req = new StringRequest(Request.Method.POST, URL_update, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: "+response);
                    // Any successful response, whatever its body, goes to onUpdated.
                    onUpdated(position, name, number, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: "+error.getMessage());
                    showToast("Error contacting server. Check internet connection and try again.");
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("classmate_id", String.valueOf(id));
                    params.put("namestring", name);
                    params.put("phonestring", number);
                    params.put("updateinfo", "yes");
                    Utils.dumpParams(URL_update, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_update, false);
        }
    }

    /**
     * Writes the entered values into the adapter's item at that position and redraws the list
     * without fetching it again.
     */
    final void onUpdated(int position, @NonNull String name, @NonNull String number, @NonNull String msg){
        JInvitedClassmate item = mAdapter.getItem(position);
        item.contactname = name;
        item.phone = number;
        mAdapter.notifyDataSetChanged();
    }
}
