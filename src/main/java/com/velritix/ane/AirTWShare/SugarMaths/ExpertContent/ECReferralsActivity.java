/*
 * Lists the people a student has referred and lets the student refer more or remind those who have
 * not installed the app. getReferrals posts the student id to the server when the activity is
 * created and again whenever the invite screen returns RESULT_OK. dataLoaded parses the reply into
 * mData, which ReferralAdapter reads directly, and keeps the reply's reflink string, which the
 * Remind button sends through WhatsApp. The empty layout and the Refer More button switch
 * according to whether any referral came back. Pending requests are cancelled by tag when the
 * activity is destroyed.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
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

public class ECReferralsActivity extends FragmentActivity {

    private static final String     URL_get_expert_referrals = "http://www.learning-portal.example/api/get_expert_referrals.php";

    /**
     * The same tag is used to queue the request and to cancel it in onDestroy, so the two must
     * stay equal.
     */
    private static final String     request_tag = "tag_request_ec_referrals";

    /**
     * This request code is matched in onActivityResult to decide whether to reload.
     */
    private static final int        REQUEST_INVITE_TEACHERS = 1;

    private int                     stud_id;
    /**
     * dataLoaded sets this, so it stays null until the first successful parse.
     */
    private String                  reflink;
    private ListView                mListView;
    private ViewGroup               emptyView;
    private Button                  btnReferMore;
    /**
     * Null before the first load, and the adapter treats null as zero rows.
     */
    List<JECReferralItem>           mData;
    private ReferralAdapter         mAdapter;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_ec_referrals);

        this.stud_id = this.getIntent().getIntExtra("stud_id", 0);
        setTitle("Referrals");
        this.mListView = (ListView)this.findViewById(R.id.listReferrals);
        this.emptyView = (ViewGroup)this.findViewById(R.id.layoutEmpty);
        this.mListView.setEmptyView(emptyView);
        this.btnReferMore = (Button)this.findViewById(R.id.btnReferMore);
        // The button stays hidden until a load returns at least one referral.
        this.btnReferMore.setVisibility(View.GONE);
        this.mData = null;
        this.mAdapter = new ReferralAdapter(ECReferralsActivity.this);
        this.mListView.setAdapter(this.mAdapter);
        // The placeholder is hidden after setAdapter so it does not show while the first request
        // is running.
        emptyView.setVisibility(View.GONE);
        getReferrals();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled before teardown so a late reply does not reach dataLoaded
        // on this activity.
        Extension.cancelPendingRequests(request_tag);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only when the invite screen reports success. A cancelled invite leaves
        // the list as it was.
        if(requestCode==REQUEST_INVITE_TEACHERS && resultCode==RESULT_OK){
            getReferrals();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The empty-state button and the Refer More button both lead to the same invite flow.
     */
    public void onClickReferNow(View view) {
        launchRefer();
    }

    public void onClickReferMore(View view) {
        launchRefer();
    }

    final void launchRefer(){
        Intent intent = new Intent(ECReferralsActivity.this, SMSPInviteContactsActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("invite_type", SMSPInviteContactsActivity.REFER_TEACHERS);
        intent.putExtra("title", "SELECT TEACHERS");
        // Several contacts can be chosen in one invite.
        intent.putExtra("select_single_contact", false);
        startActivityForResult(intent, REQUEST_INVITE_TEACHERS);
    }

    final void showBusy(boolean show){
        if(show)
            Progressor.show(ECReferralsActivity.this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void getReferrals(){
        // When offline, the method returns before showBusy, so there is no progress dialog to
        // dismiss and the current list stays.
        if(!Utils.isInternetConnected(ECReferralsActivity.this)){
            Utils.showShortToast(ECReferralsActivity.this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        //
        //request data
        //
        showBusy(true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_get_expert_referrals,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners dismiss the progress dialog first, so it closes on
                        // success and on failure alike.
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: "+response);
                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: "+error.getMessage());
                        Utils.showShortToast(ECReferralsActivity.this, "Error contacting server. Check internet connection and try again.");
                        // The empty layout is shown on failure as well as for an empty result.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //
                //create a map of the parameters
                //
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("getreferrals", "yes");
                Utils.dumpParams(URL_get_expert_referrals, params);
                return params;
            }
        };
        Extension.addToRequestQueue(ECReferralsActivity.this, request, request_tag, false);
    }

    final void dataLoaded(String response){
        // A fresh list replaces the old one and is announced at once, so old rows disappear before
        // parsing. If parsing throws, the list stays empty.
        mData = new ArrayList<>();
        mAdapter.notifyDataSetChanged();
        try {
            JSONObject root = new JSONObject(response);
            // A missing "reflink" or "referrals" key throws a JSONException, which lands in the
            // message dialog below.
            reflink = root.getString("reflink");
            JSONArray ar = root.getJSONArray("referrals");
            for(int i=0; i<ar.length(); i++){
                JSONObject obj = ar.getJSONObject(i);
                JECReferralItem refer = JECReferralItem.parseJsonObject(obj);
                // Entries that parseJsonObject turns into null are skipped. For example, 3 entries
                // with one unparseable give 2 rows.
                if(refer != null) {
                    mData.add(refer);
                }
            }
            // With at least one row the list is refreshed and Refer More is offered. Otherwise the
            // empty layout stands in for the list.
            if(mData.size()>0){
                mAdapter.notifyDataSetChanged();
                btnReferMore.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
                btnReferMore.setVisibility(View.GONE);
            }
        }catch (JSONException e){
            Utils.showMessage(ECReferralsActivity.this, "JSONException", e.getMessage());
        }
    }

    final void onClickRemind(JECReferralItem item){
        // Every row sends the same reflink from the last load. If WhatsApp is absent, an info
        // dialog is shown instead.
        if(!Utils.whatsappInstalled(ECReferralsActivity.this)){
            Utils.showMessage(ECReferralsActivity.this, "Info", "\nWhatsApp not installed!\n\nInstall WhatsApp and try again.\n");
        }else{
            launchWhatsApp(reflink);
        }
    }

    final void launchWhatsApp(String msg){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        // setPackage limits the plain-text share to the WhatsApp package, so no app chooser is
        // shown.
        share.setPackage(Utils.getWhatsAppPackageName());
        startActivity(share);
    }

    /**
     * The adapter reads the outer mData on every call, so replacing mData and calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    private class ReferralAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public ReferralAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
        }
        @Override public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }
        @Override public Object getItem(int position) {
            return (mData == null) ? null : mData.get(position);
        }
        @Override public long getItemId(int position) {
            return position;
        }
        /**
         * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder hlr;
            if(v == null) {
                v = inflater.inflate(R.layout.smli_ec_referral, parent, false);
                hlr = new ViewHolder(v);
                v.setTag(hlr);
            }else
                hlr = (ViewHolder)v.getTag();

            JECReferralItem item = (JECReferralItem)getItem(position);
            hlr.populateData(position, item);

            return v;
        }
    }

    private class ViewHolder {
        public TextView textName;
        public TextView textPhone;
        public TextView textEarned;
        public Button btnRemind;
        public ViewHolder(View parent){
            this.textName = (TextView)parent.findViewById(R.id.textName);
            this.textPhone = (TextView)parent.findViewById(R.id.textPhone);
            this.textEarned = (TextView)parent.findViewById(R.id.textEarned);
            this.btnRemind = (Button)parent.findViewById(R.id.btnRemind);
        }

        public void populateData(int position, JECReferralItem data) {
            this.textName.setText(data.referral_name);
            this.textPhone.setText(data.referral_phone);
            // Rows are recycled, so both branches set both visibilities. Otherwise a reused row
            // could keep the wrong label or button.
            if(data.appinstalled){
                this.textEarned.setVisibility(View.VISIBLE);
                this.btnRemind.setVisibility(View.GONE);
            }else{
                this.textEarned.setVisibility(View.GONE);
                this.btnRemind.setVisibility(View.VISIBLE);
                // The item rides in the button's tag and is read back at click time, so a recycled
                // row reminds with its current item.
                this.btnRemind.setTag(data);
                this.btnRemind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JECReferralItem refer = (JECReferralItem)v.getTag();
                        onClickRemind(refer);
                    }
                });
            }
        }
    }
}
