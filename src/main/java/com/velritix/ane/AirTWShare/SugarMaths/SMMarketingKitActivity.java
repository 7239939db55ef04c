/*
 * Shows a teacher's progress on marketing-kit tasks as a row of done/pending icons, loaded from a
 * server with one POST request. onCreate stores the teacher id from the intent and finds the six
 * icon views. onStart either sends the request or, if a parsed JMarketKit is already held in kit,
 * redraws from it. A successful response goes through dataLoaded into kit and then populateData.
 * onStop cancels the request by its tag and hides the progress dialog. A help popup is offered on
 * resume.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMarketKit;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMMarketingKitActivity extends FragmentActivity {

    /**
     * Used both as the key for the first-time check and as the dialog's fragment tag.
     */
    private static final String key = "teacher_panel_more_marketing_kit";
    private static final String msg = "Get free Banner, Brochures etc. by completing simple tasks!";

    private static final String request_tag = "tag_request_marketinginfo";
    private static final String URL_marketing_info = "http://www.tutorapp.example/app/get_teacher_marketinginfo.php";

    ImageView btnStatusBoard, btnStatusLeaflet, btnStatusBusinesscard,
            btnStatusLeads, btnStatusLocation, btnStatusVideo;

    /**
     * Stays null until a server response parses successfully, and onStart relies on that null to
     * choose between fetching and redrawing.
     */
    JMarketKit kit = null;
    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_marketing_kit);

        setTitle("Marketing Kit");

        Intent intent = getIntent();
        // Read back inside getParams when the request body is built, so it must be set here before
        // onStart triggers the fetch.
        mTeacherId = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");

        btnStatusBoard = (ImageView) findViewById(R.id.btnStatusBoard);
        btnStatusLeaflet = (ImageView) findViewById(R.id.btnStatusLeaflet);
        btnStatusBusinesscard = (ImageView) findViewById(R.id.btnStatusBusinesscard);
        btnStatusLeads = (ImageView) findViewById(R.id.btnStatusLeads);
        btnStatusLocation = (ImageView) findViewById(R.id.btnStatusLocation);
        btnStatusVideo = (ImageView) findViewById(R.id.btnStatusVideo);
    }

    @Override
    protected void onStart() {
        // onStop cancels any pending request, so a stop before the response arrives leaves kit
        // null and the next start fetches again; once loaded, coming back to the screen redraws
        // from the cached kit without a network call.
        if (kit == null) {
            fetchMarketingInfo();
        } else {
            populateData();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels by the same tag that fetchMarketingInfo queued its request under.
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs on every resume, so this check is the only thing limiting how often
        // the popup appears.
        if (Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    /**
     * Does nothing while kit is null. The icon names don't all match their fields: the leads icon
     * follows credits_earned and the location icon follows profile_page.
     */
    final void populateData() {
        if (kit != null) {
            btnStatusBoard.setImageResource(getStatusImage(kit.board));
            btnStatusLeaflet.setImageResource(getStatusImage(kit.leaflet));
            btnStatusBusinesscard.setImageResource(getStatusImage(kit.visiting_card));
            btnStatusLeads.setImageResource(getStatusImage(kit.credits_earned));
            btnStatusLocation.setImageResource(getStatusImage(kit.profile_page));
            btnStatusVideo.setImageResource(getStatusImage(kit.video));
        }
    }

    protected int getStatusImage(boolean status) {
        // For example, kit.video == false gives the pending drawable for the video icon.
        return status ? R.drawable.btn_img_done : R.drawable.btn_img_pending;
    }

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean busy) {
        if (busy) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    // //////////////////////// EVENT HANDLERS X B E G I N S //////////////////////////

    public void onClickExample(View v) {
        // The clicked view's tag must hold a URL String, or the cast fails with
        // ClassCastException.
        String url = (String) v.getTag();
        Uri uri = Uri.parse(url);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
    }

    // //////////////////////// EVENT HANDLERS X E N D S //////////////////////////


    // ///////////////////// DATA CONNECTION X B E G I N S //////////////////////////

    final void fetchMarketingInfo() {
        // When offline, only a toast is shown and no request is sent; kit stays null, so the next
        // onStart tries again.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);

            // The POST body comes from getParams below, and both listeners hide the busy dialog
            // before doing anything else.
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_marketing_info, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);

                    // successful response
                    // parse the response
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    dataLoaded(response);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // error response
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Server Error. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", SMMarketingKitActivity.this.mTeacherId);
                    // Besides the teacher id, the server gets the flag gettaskdetails=yes; the
                    // params are also dumped through Utils.dumpParams before being returned.
                    params.put("gettaskdetails", "yes");
                    Utils.dumpParams(URL_marketing_info, params);
                    return params;
                }
            };

            // Queued under request_tag so that onStop can cancel it.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    final void dataLoaded(String json) {
        // If parseJson returns null, the previous kit and icons are kept unchanged.
        JMarketKit newkit = JMarketKit.parseJson(json);
        if (newkit != null) {
            this.kit = newkit;
            populateData();
        }
    }

    // ///////////////////// DATA CONNECTION X E N D S //////////////////////////

}
