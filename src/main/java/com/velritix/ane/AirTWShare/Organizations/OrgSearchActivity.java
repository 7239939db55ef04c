package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches organisations by name, id or place. Tapping a result opens it in MyOrgsActivity,
 * where a member who has not joined yet is asked to send a join request.
 */
public class OrgSearchActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String URL_search_orgs = "http://server.example/heads/search_organisations.php";
    private static final String request_tag = "search_orgs_request";

    EditText editSearch;
    ListView lvResults;
    TextView tvEmpty;
    ResultsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_search);

        editSearch = (EditText) findViewById(R.id.edit_search);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchOrgs();
                    return true;
                }
                return false;
            }
        });

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOrgs();
            }
        });

        lvResults = (ListView) findViewById(R.id.list_orgs);
        tvEmpty = (TextView) findViewById(R.id.textEmpty);
        lvResults.setEmptyView(tvEmpty);
        mAdapter = new ResultsAdapter();
        lvResults.setAdapter(mAdapter);
        lvResults.setOnItemClickListener(this);
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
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

    final String getSearchText() {
        return editSearch.getText().toString().trim();
    }

    final void onResultsLoaded(String json) {
        mAdapter.setItems(JOrgItem.parseList(json));
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getCount() < 1)
            tvEmpty.setText("No organisation found for \"" + getSearchText() + "\"");
    }

    final void searchOrgs() {
        final String text = getSearchText();
        if (TextUtils.isEmpty(text)) {
            showToast("Please enter the name, id or place of the organisation!");
            return;
        }
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_search_orgs,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS RESPONSE: " + response);
                        onResultsLoaded(response);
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.getMemberId(OrgSearchActivity.this));
                params.put("search", text);
                params.put("get", "searchorgs");
                Utils.dumpParams(URL_search_orgs, params);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
        Extension.addToRequestQueue(this, req, request_tag, false);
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

    private class ResultsAdapter extends BaseAdapter {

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
                v = LayoutInflater.from(OrgSearchActivity.this).inflate(R.layout.item_list_org, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) v.findViewById(R.id.textOrgName);
                holder.tvAddress = (TextView) v.findViewById(R.id.textOrgAddress);
                holder.tvStatus = (TextView) v.findViewById(R.id.textOrgStatus);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JOrgItem item = items.get(position);
            holder.tvName.setText(item.organisation_name + " (ID: " + item.organisation_id + ")");
            String address = item.address;
            if (!TextUtils.isEmpty(item.city) && !TextUtils.equals(item.city, address))
                address = TextUtils.isEmpty(address) ? item.city : address + ", " + item.city;
            holder.tvAddress.setText(address);
            holder.tvStatus.setText(MyOrgsListActivity.getStatusText(item));
            return v;
        }
    }
}
