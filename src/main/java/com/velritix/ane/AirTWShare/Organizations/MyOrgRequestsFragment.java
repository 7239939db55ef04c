/*
 * Lists the requests of the organisation picked in the host MyOrgsActivity and lets the user
 * accept or deny each one from a popup menu. onCreate takes the JOrgItem from the host, and each
 * resume clears statusMap and POSTs the organisation id to fetch the list. The inner adapter
 * parses the response and binds each row. Choosing Accept or Deny POSTs the request id and status.
 * On success the pair goes into statusMap, and the row's button turns into a disabled "Accepted"
 * or "Denied" label. One lazily built RequestQueue is shared; onPause cancels by tag and onDestroy
 * stops it.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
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
import com.velritix.ane.AirTWShare.Models.JOrgRequest;
import com.velritix.ane.AirTWShare.Models.JOrgRequestData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyOrgRequestsFragment extends ListFragment {

    /**
     * Built on the first network call and nulled in onDestroy, so every sender checks for null
     * first.
     */
    RequestQueue requestQ;

    private static final String request_tag = "get_request_request";
    private static final String update_request_tag = "get_request_request";

    private static final String URL_get_requests = "https://backend.example/heads/get_requests.php";
    private static final String URL_update_request_status = "https://backend.example/heads/update_request.php";

    /**
     * Maps a request id to the status sent for it ("accept" or "reject") after the server has
     * confirmed it. Rows whose id is here show that status instead of the Update button.
     */
    Map<Integer, String> statusMap;

    RequestsAdapter mAdapter;

    JOrgItem mOrgItem;

    public MyOrgRequestsFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host, so only MyOrgsActivity can hold this fragment. The item read here
        // supplies the organisation id for every fetch.
        MyOrgsActivity act = (MyOrgsActivity)getActivity();
        mOrgItem = act.getMyOrgItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_org_requests, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new RequestsAdapter();
        getListView().setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new, empty map on each resume drops statuses recorded before the pause; the rows then
        // follow the freshly fetched list.
        statusMap = new HashMap<Integer, String>();
        fetchRequests();
    }

    @Override
    public void onPause() {

        if (requestQ != null) {
            requestQ.cancelAll(request_tag);
            requestQ.cancelAll(update_request_tag);
            // Cancelled Volley requests call neither listener, so the busy dialog they would have
            // closed is dismissed here.
            showBusy(false);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (requestQ != null) {
            requestQ.stop();
            requestQ = null;
        }

        super.onDestroy();
    }

    /**
     * Returns true when statusMap holds the id. Each key is unboxed before ==, so ids compare by
     * value: after onRequestStatusUpdated(42, "accept"), statusChanged(42) is true and
     * statusChanged(7) is false.
     */
    final boolean statusChanged(int requestId) {

        boolean ischanged = false;
        Set<Map.Entry<Integer, String>> entries = statusMap.entrySet();

        for (Map.Entry<Integer, String> entry : entries) {

            if (entry.getKey() == requestId) {

                ischanged = true;
                break;
            }
        }

        return ischanged;
    }

    /**
     * Returns "Update" when the id has no entry. A stored "accept" becomes "Accepted" and "reject"
     * becomes "Denied"; any other stored string is returned unchanged.
     */
    final String getUpdatedStatus(int requestId) {

        String status = "Update";

        Set<Map.Entry<Integer, String>> entries = statusMap.entrySet();

        for (Map.Entry<Integer, String> entry : entries) {

            if (entry.getKey() == requestId) {

                status = entry.getValue();

                if (TextUtils.equals(status, "accept")) {
                    status = "Accepted";
                }

                if (TextUtils.equals(status, "reject")) {
                    status = "Denied";
                }

                break;

            }
        }

        return status;
    }

    /**
     * Opens the accept or deny menu anchored to the row's button. The chosen action is sent for
     * the request bound to that row.
     */
    final void onClickItemAction(View v, final JOrgRequest request) {

        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                boolean flag = false;

                if (item.getItemId() == R.id.menu_request_accept) {

                    flag = true;
                    updateRequestStatus(request.request_id, "accept");
                }

                else if (item.getItemId() == R.id.menu_request_deny) {

                    flag = true;
                    updateRequestStatus(request.request_id, "reject");
                }

                // True only for the two known items, so any other menu item is not treated as
                // handled.
                return flag;
            }
        });

        // The listener is attached before the menu is inflated and shown; it needs only to exist
        // by the time the user taps.
        inflater.inflate(R.menu.org_requests, popup.getMenu());

        popup.show();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
    }

    final void showBusy(boolean flag) {

        if (flag) {

            Progressor.show(getActivity(), "", "Please wait...");
        }

        else {

            Progressor.dismiss();
        }

    }

    final String getOrganisationId() {

        // The numeric organisation id is sent to the server as a string parameter.
        return String.valueOf(mOrgItem.organisation_id);
    }

    final void dataLoaded(String json) {

        mAdapter.parseJson(json);
        mAdapter.notifyDataSetChanged();
    }

    final void fetchRequests() {

        if (!Utils.isInternetConnected(getActivity())) {

            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }

        else {

            showBusy(true);

            if (requestQ == null) {
                setupRequestQueue();
            }

            StringRequest request = new StringRequest(Request.Method.POST, URL_get_requests,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // process response here
                            Extension.log("SUCCESS RESPONSE: " + response);
                            dataLoaded(response);
                            showBusy(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // process error response here
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showBusy(false);

                            showToast("Error getting data!\nCheck your internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("organisation_id", getOrganisationId());
                    params.put("get", "orgsrequests");

                    Utils.dumpParams(MyOrgRequestsFragment.URL_get_requests, params);

                    return params;
                }
            };

            request.setTag(request_tag);
            // 10 s timeout with up to 3 retries; in Volley each retry grows the timeout by twice
            // itself: 10 s, 30 s, 90 s, 270 s.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            requestQ.add(request);
        }

    }

    /**
     * Records the confirmed status and redraws, so getView disables that row's button with its new
     * label.
     */
    final void onRequestStatusUpdated(int requestId, String status) {

        statusMap.put(requestId, status);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * status is "accept" or "reject", the values onClickItemAction passes, and it is sent as is in
     * the status parameter.
     */
    final void updateRequestStatus(final int requestId, final String status) {

        if (!Utils.isInternetConnected(getActivity())) {

            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }

        else {

            showBusy(true);

            if (requestQ == null) {
                setupRequestQueue();
            }

            StringRequest request = new StringRequest(Request.Method.POST, URL_update_request_status,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // process response here
                            Extension.log("SUCCESS RESPONSE: " + response);
                            showBusy(false);

                            // statusMap changes only after the server answers with success; on
                            // error the row keeps its enabled Update button and can be tried
                            // again.
                            onRequestStatusUpdated(requestId, status);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // process error response here
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showBusy(false);

                            showToast("Error updating status!\nCheck your internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("request_id", String.valueOf(requestId));
                    params.put("status", status);
                    params.put("update", "yes");

                    Utils.dumpParams(MyOrgRequestsFragment.URL_update_request_status, params);

                    return params;
                }
            };

            request.setTag(update_request_tag);
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            requestQ.add(request);

        }

    }

    /**
     * data stays null until the first fetch succeeds, and getCount reports 0 until then.
     */
    private class RequestsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        JOrgRequestData data = null;

        public RequestsAdapter() {

            // Create a new LayoutInflater because we need one to create our views in code.
            inflater = LayoutInflater.from(getActivity());
        }

        public void parseJson(String json) {

            data = JOrgRequestData.parseJson(json);
        }

        @Override
        public int getCount() {

            return data != null ? data.requests.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return data != null ? data.requests.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // Once data is loaded the id is the server's request_id; the position is used only
            // when data is null.
            return data != null ? ((JOrgRequest)getItem(position)).request_id : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            if (v == null) {

                // The row layout cannot be inflated without an inflater, so one is taken again
                // from the activity if this field is null.
                if (inflater == null) {
                    Extension.log("STRANGE BEHAVIOUR! inflater is NULL!");
                    inflater = LayoutInflater.from(getActivity());
                }

                v = inflater.inflate(R.layout.item_list_org_request, parent, false);

                holder = new ViewHolder();
                holder.tvFirstname = (TextView)v.findViewById(R.id.textFirstName);
                holder.tvTimestamp = (TextView)v.findViewById(R.id.textTimestamp);
                holder.btnUpdate = (Button)v.findViewById(R.id.btnAction);

                v.setTag(holder);
            }

            else {

                holder = (ViewHolder)v.getTag();
            }

            // Set data
            JOrgRequest req = (JOrgRequest)getItem(position);

            holder.tvFirstname.setText(req.firstname);
            holder.tvTimestamp.setText(req.date);

            // Both branches set the label and enabled state, so a recycled row never shows the
            // status of the request it held before.
            if (statusChanged(req.request_id)) {

                holder.btnUpdate.setText(getUpdatedStatus(req.request_id));
                holder.btnUpdate.setEnabled(false);
            }

            else {

                holder.btnUpdate.setText("Update");
                holder.btnUpdate.setEnabled(true);
                // The button's tag is set to the current request at every bind, so a recycled
                // row's listener acts on the request now shown, not an earlier one.
                holder.btnUpdate.setTag(req);
                holder.setOnClickListener();
            }

            return v;
        }

        private class ViewHolder {

            public TextView tvFirstname;
            public TextView tvTimestamp;
            public Button btnUpdate;

            /**
             * Replaces the button's click listener at every bind. The listener reads the request
             * from the clicked view's tag instead of holding a position.
             */
            public void setOnClickListener() {

                btnUpdate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        JOrgRequest req = (JOrgRequest)v.getTag();
                        onClickItemAction(v, req);
                    }
                });
            }
        }
    }
}
