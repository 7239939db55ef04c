package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of organisations loaded from the server (MyOrgsListActivity, OrgSearchActivity); tapping
 * one opens it in MyOrgsActivity.
 */
public abstract class OrgListActivity extends Activity implements AdapterView.OnItemClickListener {

    private final String mRequestTag;

    OrgsAdapter mAdapter;

    OrgListActivity(String requestTag) {
        mRequestTag = requestTag;
    }

    /** The name line of an organisation's row. */
    String getNameText(JOrgItem item) {
        return item.organisation_name;
    }

    /** Binds the list_orgs list to the adapter and this listener; returns its empty view. */
    final TextView setupList() {
        ListView lvOrgs = (ListView) findViewById(R.id.list_orgs);
        TextView emptyView = (TextView) findViewById(R.id.textEmpty);
        lvOrgs.setEmptyView(emptyView);
        mAdapter = new OrgsAdapter();
        lvOrgs.setAdapter(mAdapter);
        lvOrgs.setOnItemClickListener(this);
        return emptyView;
    }

    @Override
    protected void onDestroy() {
        Extension.cancelPendingRequests(mRequestTag);
        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /** Fills the list from the server's answer. */
    void onOrgsLoaded(String json) {
        mAdapter.setItems(JOrgItem.parseList(json));
        mAdapter.notifyDataSetChanged();
    }

    /** Posts params to url, if connected, and hands the answer to onOrgsLoaded. */
    final void loadOrgs(final String url, final Map<String, String> params) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS RESPONSE: " + response);
                        onOrgsLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server!\nCheck your internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Utils.dumpParams(url, params);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
        Extension.addToRequestQueue(this, req, mRequestTag, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JOrgItem item = (JOrgItem) mAdapter.getItem(position);
        Intent i = new Intent(this, MyOrgsActivity.class);
        i.putExtra("myorg_item", item);
        startActivity(i);
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvAddress;
        public TextView tvStatus;
    }

    class OrgsAdapter extends BaseAdapter {

        List<JOrgItem> items = new ArrayList<JOrgItem>();

        public void setItems(List<JOrgItem> list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).organisation_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(OrgListActivity.this).inflate(R.layout.item_list_org, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) v.findViewById(R.id.textOrgName);
                holder.tvAddress = (TextView) v.findViewById(R.id.textOrgAddress);
                holder.tvStatus = (TextView) v.findViewById(R.id.textOrgStatus);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JOrgItem item = items.get(position);
            holder.tvName.setText(getNameText(item));
            String address = item.address;
            if (!TextUtils.isEmpty(item.city) && !TextUtils.equals(item.city, address))
                address = TextUtils.isEmpty(address) ? item.city : address + ", " + item.city;
            holder.tvAddress.setText(address);
            holder.tvStatus.setText(getStatusText(item));
            return v;
        }
    }

    static String getStatusText(JOrgItem item) {
        if (item.is_owner)
            return "Owner";
        if (item.is_official)
            return "Official";
        if (item.join_status == 3)
            return "Member";
        if (item.join_status == 2)
            return "Join request pending";
        return "Not a member";
    }
}
