package com.velritix.ane.AirTWShare.Organizations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Searches organisations by name, id or place. Tapping a result opens it in MyOrgsActivity,
 * where a member who has not joined yet is asked to send a join request.
 */
public class OrgSearchActivity extends OrgListActivity {

    private static final String URL_search_orgs = "http://server.example/heads/search_organisations.php";
    private static final String request_tag = "search_orgs_request";

    EditText editSearch;
    TextView tvEmpty;

    public OrgSearchActivity() {
        super(request_tag);
    }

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

        tvEmpty = setupList();
    }

    final String getSearchText() {
        return editSearch.getText().toString().trim();
    }

    @Override
    String getNameText(JOrgItem item) {
        return item.organisation_name + " (ID: " + item.organisation_id + ")";
    }

    @Override
    final void onOrgsLoaded(String json) {
        super.onOrgsLoaded(json);
        if (mAdapter.getCount() < 1)
            tvEmpty.setText("No organisation found for \"" + getSearchText() + "\"");
    }

    final void searchOrgs() {
        final String text = getSearchText();
        if (TextUtils.isEmpty(text)) {
            showToast("Please enter the name, id or place of the organisation!");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Utils.getMemberId(OrgSearchActivity.this));
        params.put("search", text);
        params.put("get", "searchorgs");
        loadOrgs(URL_search_orgs, params);
    }
}
