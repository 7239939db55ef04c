package com.velritix.ane.AirTWShare.Organizations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the organisations the member belongs to (or has asked to join); tapping one opens it in
 * MyOrgsActivity.
 */
public class MyOrgsListActivity extends OrgListActivity {

    private static final String URL_get_myorgs = "http://server.example/heads/get_myorganisations.php";
    private static final String request_tag = "myorgs_list_request";

    public MyOrgsListActivity() {
        super(request_tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorgs_list);

        setupList();

        Button btnSearch = (Button) findViewById(R.id.btnSearchOrgs);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyOrgsListActivity.this, OrgSearchActivity.class));
            }
        });

        Button btnCreate = (Button) findViewById(R.id.btnCreateOrg);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyOrgsListActivity.this, OrgCreateActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refetch so organisations created or joined meanwhile show up
        fetchMyOrgs();
    }

    final String getUserId_2() {
        return Utils.getMemberId(this);
    }

    final void fetchMyOrgs() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUserId_2());
        params.put("get", "myorgs");
        loadOrgs(URL_get_myorgs, params);
    }
}
