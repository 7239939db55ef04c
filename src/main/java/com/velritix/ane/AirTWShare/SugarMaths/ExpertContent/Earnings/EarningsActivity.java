/*
 * Hosts three tabs (referrals, Q & A, contest) for one student and fetches that student's referral
 * list once when created. The student id comes from the launching intent. The POST reply supplies
 * a referral link and a referral list, kept in reflink and mData. Fragments read these through the
 * EarningsListener methods, and if the referrals fragment already exists it also receives the data
 * directly. Two XML click handlers open the contact picker to refer teachers.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Earnings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.EarningsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECReferralItem;
import com.velritix.ane.AirTWShare.SugarMaths.SMSPInviteContactsActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarningsActivity extends FragmentActivity implements EarningsListener {
    /*_________________________________________________________________________________________________
	|	Static Member Variables
	|________________________________________________________________________________________________
	*/
    private static final String request_tag = "tag_request_ec_referrals";
    private static final String URL_get_expert_referrals = "http://www.quizserver.example/api/get_expert_referrals.php";

    private static final String TAG_REFERRALS = "tab_referrals";
    private static final String TAG_QNA = "tab_qna";
    private static final String TAG_CONTEST = "tab_contest";
    private static final int REQUEST_INVITE_TEACHERS = 1;

    /*_________________________________________________________________________________________________
	|	Member Variables
	|________________________________________________________________________________________________
	*/
    private int stud_id;

    /**
     * Null until a reply with a "reflink" key is parsed; getRefLink returns it as it is.
     */
    private String reflink;
    /**
     * Null until the first reply arrives; ReferralsFragment treats null as not loaded yet.
     */
    List<JECReferralItem> mData;

    private FragmentTabHost mTabhost;

    /*_________________________________________________________________________________________________
	|	Life Cycle Callbacks
	|________________________________________________________________________________________________
	*/
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_earnings);

        // Defaults to 0 when the launching intent carries no stud_id.
        stud_id = getIntent().getIntExtra("stud_id", 0);

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab. The tab host creates each tab's fragment when it is shown
        // and tags it with the tab's tag, which is how dataLoaded finds the referrals fragment.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Setup the tabs.
        mTabhost.addTab(mTabhost.newTabSpec(TAG_REFERRALS).setIndicator(getTabIndicator(mTabhost.getContext(), "REFERRALS")),
                ReferralsFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_QNA).setIndicator(getTabIndicator(mTabhost.getContext(), "Q & A")),
                QNAFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_CONTEST).setIndicator(getTabIndicator(mTabhost.getContext(), "CONTEST")),
                ContestsFragment.class, null);

        // Called after the tabs are added, so the referrals fragment may already exist when the
        // reply comes back.
        getReferrals();
    }

    /*_________________________________________________________________________________________________
	|	Private Helpers
	|________________________________________________________________________________________________
	*/
    private View getTabIndicator(Context context, int title) {
        // This overload takes a string resource id, which TextView.setText(int) looks up in
        // resources.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_earnings, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    private View getTabIndicator(Context context, String title) {
        // Inflated with no parent, because the tab host attaches the indicator itself.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_earnings, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*_________________________________________________________________________________________________
	|	Activity XML Callbacks
	|________________________________________________________________________________________________
	*/
    public void onClickReferNow(View view) {
        // Both refer buttons are wired from the layout XML and open the same picker.
        launchRefer();
    }

    public void onClickReferMore(View view) {
        launchRefer();
    }

    final void launchRefer() {
        // Opens the contact picker with multi-select for teachers; its result comes back to
        // onActivityResult with REQUEST_INVITE_TEACHERS.
        Intent intent = new Intent(this, SMSPInviteContactsActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("invite_type", SMSPInviteContactsActivity.REFER_TEACHERS);
        intent.putExtra("title", "SELECT TEACHERS");
        intent.putExtra("select_single_contact", false);
        startActivityForResult(intent, REQUEST_INVITE_TEACHERS);
    }

    /*_________________________________________________________________________________________________
	|	Private Helpers
	|________________________________________________________________________________________________
	*/
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void getReferrals() {
        // Offline, only a toast is shown and mData stays null, so the referrals tab stays in its
        // not-loaded state.
        if (!Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        // The progress dialog stays up until one of the two listeners below dismisses it.
        showBusy(true);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_get_expert_referrals, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                dataLoaded(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                Utils.showShortToast(EarningsActivity.this, "Error contacting server. Check internet connection and try again.");
            }
        }) {

            // Volley builds the POST form body from this map when the request is sent; stud_id is
            // read from the field at that time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("getreferrals", "yes");

                Utils.dumpParams(URL_get_expert_referrals, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, strReq, request_tag, false);
    }

    final void dataLoaded(String response) {
        // mData is replaced before parsing, so after a JSONException it holds whatever entries
        // were added before the failure, and the fragment is not updated.
        mData = new ArrayList<JECReferralItem>();
        try {
            JSONObject obj = new JSONObject(response);
            // getString and getJSONArray throw when the key is missing, which sends control to the
            // catch block.
            reflink = obj.getString("reflink");

            JSONArray ar = obj.getJSONArray("referrals");

            for (int i = 0; i < ar.length(); i++) {
                JSONObject entry = ar.getJSONObject(i);
                // Entries that parse to null are dropped.
                JECReferralItem referral = JECReferralItem.parseJsonObject(entry);
                if (referral != null) {
                    mData.add(referral);
                }
            }

            // Update data on Referrals fragment.
            ReferralsFragment fragment = (ReferralsFragment) getSupportFragmentManager().findFragmentByTag(TAG_REFERRALS);
            // The fragment is null if its tab has not been created; in that case it pulls mData
            // through getReferralsData in its own onResume.
            if (fragment != null) {
                // An empty list is sent as null, so the fragment shows its empty layout and hides
                // the Refer More button.
                if (mData.size() > 0) {
                    fragment.setData(mData);
                } else {
                    fragment.setData(null);
                }
            }
        } catch (JSONException e) {
            Utils.showMessage(this, "JSONException", e.getMessage());
        }


    }

    /*****************************************************************************************************

     *	EarningsListener 																						    *

     *****************************************************************************************************
     */

    @Override
    public int getStudId() {
        // Exposed to the tab fragments through EarningsListener.
        return stud_id;
    }

    @Override
    public String getRefLink() {
        return reflink;
    }

    @Override
    public List<JECReferralItem> getReferralsData() {
        // Returns the activity's own list, not a copy; null means the request has not completed.
        return mData;
    }

}
