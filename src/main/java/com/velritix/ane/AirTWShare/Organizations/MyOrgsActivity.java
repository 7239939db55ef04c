/*
 * Shows one organization, taken from the "myorg_item" intent extra, as a row of scrollable tabs,
 * and implements OrgDataListener to expose that org item and the member id and to handle join,
 * about-us, contact-info and custom-field actions. onCreate builds the tabs and adds Requests and
 * Settings only when the item's privileges allow. On every tab change it scrolls the tab strip so
 * the selected tab sits in the middle. Join requests and about-us or contact-info edits are posted
 * through Volley with a progress indicator showing while they run, and saved text is copied back
 * into the shared org item before the open tab redraws. The options menu and the share dialog
 * start other activities, or send an invite text through WhatsApp, Facebook or a system chooser.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.DateListener;
import com.velritix.ane.AirTWShare.Dialogs.AddCustomFieldsFragment;
import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.Dialogs.MyOrgAboutUsFragment;
import com.velritix.ane.AirTWShare.Dialogs.MyOrgContactInfoFragment;
import com.velritix.ane.AirTWShare.EditProfileActivity;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.MainActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatMyProfilesActivity;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyOrgsActivity extends FragmentActivity
    implements OrgDataListener
    ,DatePickerFragment.DatePickerFragmentListener
{
    /**
     * The organization being shown, unparceled from the launching intent. getMyOrgItem returns
     * this same reference and onOrgInfoSaved writes saved text into it, so readers of the item see
     * edits without a reload.
     */
    JOrgItem mOrgItem;

    private FragmentTabHost mTabhost;
    static final private String TAG_OFFICIAL_MSGS = "tab_official_msgs";
    static final private String TAG_OFFICIALS = "tab_officials";
    static final private String TAG_MEMBERS = "tab_members";
    static final private String TAG_REQUESTS = "tab_request";
    static final private String TAG_ABOUT_US = "tab_about_us";
    static final private String TAG_CONTACT_US = "tab_contact_us";
    static final private String TAG_INVITE_MORE = "tab_invite_more";
    static final private String TAG_SETTINGS = "tab_settings";

    /**
     * Set in onCreate to whether the user is an official holding the REQUEST privilege, and
     * decides whether the Requests tab is added.
     */
    private boolean requestsTabVisible = true;

    static final private String URL_join_org = "http://server.example/heads/join_organisation.php";
    /**
     * Tag that lets onDestroy cancel a join request that is still queued.
     */
    static final private String request_tag_join = "join_request_tag";

    /**
     * About-us saves and contact-info saves both post to this one endpoint; they differ only in
     * the type parameter and in which text field is filled.
     */
    static final private String URL_about_us = "http://server.example/heads/update_organisationinfo.php";
    static final private String request_tag_about_us = "aboutus_request_tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myorgs);

        Intent myIntent = getIntent();
        if(myIntent.hasExtra("myorg_item")){
            mOrgItem = myIntent.getParcelableExtra("myorg_item");
        }

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Worked out before any tab is added because it decides whether the Requests tab exists at
        // all, which also shifts the index of every tab after it.
        requestsTabVisible = mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.REQUEST);

        // FragmentTabHost uses each tab tag as the tag of its fragment, which is how
        // onOrgInfoSaved finds the About Us and Contact tabs later. A tab's fragment exists only
        // once that tab has been opened.
        mTabhost.addTab(mTabhost.newTabSpec(TAG_OFFICIAL_MSGS).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_official_msgs, R.drawable.ic_mail_black_24dp)),
                MyOrgOfficialMsgsFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_OFFICIALS).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_officials, R.drawable.ic_officials_black_24dp)),
                OrgOfficialsFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_MEMBERS).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_members, R.drawable.ic_people_black_24dp)),
                OrgMembersFragment.class, null);

        if(requestsTabVisible) {
            mTabhost.addTab(mTabhost.newTabSpec(TAG_REQUESTS).setIndicator(
                    getTabIndicator(mTabhost.getContext(), R.string.tab_requests, R.drawable.ic_group_add_black_24dp)),
                    MyOrgRequestsFragment.class, null);
        }

        mTabhost.addTab(mTabhost.newTabSpec(TAG_ABOUT_US).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_about_us, R.drawable.ic_info)),
                OrgAboutUsFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_CONTACT_US).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_contact_us, R.drawable.ic_phone)),
                OrgContactUsFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_INVITE_MORE).setIndicator(
                getTabIndicator(mTabhost.getContext(), R.string.tab_invite_more, android.R.drawable.ic_menu_share)),
                OrgInviteMoreFragment.class, null);

        // Settings depends only on the POST privilege, whether or not the user is an official.
        if(CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST)) {
            mTabhost.addTab(mTabhost.newTabSpec(TAG_SETTINGS).setIndicator(
                    getTabIndicator(mTabhost.getContext(), R.string.tab_settings, R.drawable.ic_settings_black_24dp)),
                    MyOrgSettingsFragment.class, null);
        }

        // Every tab gets a fixed 150dp width converted to pixels and rounded to the nearest pixel.
        // For example, density 2.0 gives (int)(300 + 0.5) = 300 px, and the scroll math below uses
        // this same width.
        final float tab_width_dp = 150;
        float scale = this.getResources().getDisplayMetrics().density;
        final double tab_width = (int) (tab_width_dp * scale + 0.5f);
        // Runs after every addTab call, so the conditional tabs are widened as well.
        for(int i=0; i < mTabhost.getTabWidget().getTabCount(); i++)
        {
            View tabView = mTabhost.getTabWidget().getChildTabViewAt(i);
            tabView.getLayoutParams().width = (int)tab_width;
        }

        // get screen size
        Point size = new Point();
        // Display width in pixels, the same unit as tab_width; it is read once here and captured
        // by the listener.
        getWindowManager().getDefaultDisplay().getSize(size);
        final double screenWidth = size.x;

        final HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Centers the selected tab. With a 1080 px screen and 300 px tabs, floor(1080/300)
                // - 1 = 2, so one tab sits on each side, and initialOffset = (1080 - 300 - 600)/2
                // = 90. For tab 4, currentX = 1200 - 300 - 90 = 810, which puts the tab's left
                // edge at 390 px, exactly (1080 - 300)/2.
                int tabCountVisible = (int) (Math.floor(screenWidth / tab_width) - 1);
                // Keeping the count even puts the same number of tabs on each side. In that case
                // the whole formula reduces to the tab's start minus (screenWidth - tab_width)/2.
                tabCountVisible = (tabCountVisible/2) * 2; // to make it an even number
                int initialOffset = (int)((screenWidth - tab_width - (tab_width * tabCountVisible))/2);
                int currentX;
                currentX = (int)(mTabhost.getCurrentTab()*tab_width);

                currentX = currentX - (int)(tabCountVisible/2*tab_width) - initialOffset;
                // The first tabs give a negative x. HorizontalScrollView clamps scrollTo to its
                // content bounds, so tab 0 simply scrolls to the left edge.
                mHorizontalScrollView.scrollTo(currentX, 0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Drops a join request still in flight so its callbacks do not run against this activity
        // after it has been destroyed.
        Extension.cancelPendingRequests(request_tag_join);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        // Fragments on the support back stack are popped first. Back leaves the activity only when
        // none remain, and then reports RESULT_CANCELED to a caller that started it for a result.
        if(mgr.getBackStackEntryCount() == 0)
        {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            this.finish();
        }
        else{
            mgr.popBackStack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("reshowing", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myorgs_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the four menu ids handled here returns true; every other id is passed to the
        // superclass.
        boolean consumed = false;

        int id = item.getItemId();
        if(id == R.id.menu_global_member_directory)
        {
            startGlobalMembersActivity();
            consumed = true;
        }
        else if(id == R.id.menu_matrimony)
        {
            startGlobalMyMatrimonyProfilesActivity();
            consumed = true;
        }
        else if(id == R.id.menu_change_org)
        {
            changeOrganization();
            consumed = true;
        }
        else if(id == R.id.menu_edit_profile)
        {
            editProfile();
            consumed = true;
        }
        else
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    final void startGlobalMembersActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }

    final void startGlobalMyMatrimonyProfilesActivity()
    {
        Intent intent = new Intent(this, MatMyProfilesActivity.class);
        startActivity(intent);
    }

    final void changeOrganization()
    {
        Intent intent = new Intent(this, MyOrgsListActivity.class);
        startActivity(intent);
    }

    final void editProfile()
    {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    private View getTabIndicator(Context context, int title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon_imageview);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    //region OrgDataListener implementation

    @Override
    public JOrgItem getMyOrgItem() {
        return mOrgItem;
    }

    @Override
    public String getUserId_2() {
        return Utils.getMemberId(this);
    }

    @Override
    public void sendJoinRequest ()
    {
        // Checked before showBusy, so the no-connection path never leaves a progress indicator on
        // screen.
        if(Utils.isInternetConnected(this) == false)
        {
            showToast("No internet connection!\nPlease connect to internet and try again.");
            return;
        }

        showBusy(true);

        // The member id is read once here. The org id, by contrast, is read inside getParams when
        // Volley builds the request body.
        final String userId = getUserId_2();

        StringRequest req = new StringRequest(Request.Method.POST, URL_join_org,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Extension.log("SUCCESS RESPONSE: " + response);
                    // Both callbacks hide the busy indicator, so each outcome undoes the
                    // showBusy(true) above.
                    showBusy(false);
                    showJoinSuccessDialog();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showBusy(false);
                    showToast("Error sending join request!");
                }
            }
        ){
            @Override
            protected Map<String, String> getParams()
                throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", userId);
                params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));

                params.put("joinorg", "yes");

                Utils.dumpParams(URL_join_org, params);

                return params;
            }
        };
        // Tagged with request_tag_join so that onDestroy can cancel it.
        Extension.addToRequestQueue(this, req, request_tag_join, false);
    }

    @Override
    public void aboutUs ()
    {
        Extension.log("MyOrgsActivity.aboutUs ()");

        MyOrgAboutUsFragment fragment = new MyOrgAboutUsFragment();
        // Uses the framework FragmentManager, which is separate from the support manager that
        // hosts the tabs.
        fragment.show(getFragmentManager(), "about_us");
    }

    @Override
    public void sendAboutUsToServer (Dialog dialog, String aboutUs)
    {
        // An about-us save sends an empty contact_info; sendContactInfoToServer does the reverse
        // and sends an empty about_us.
        sendDataToServer(dialog, aboutUs, "", "about");
    }

    @Override
    public void contactInfo ()
    {
        MyOrgContactInfoFragment df = new MyOrgContactInfoFragment();
        df.show(getFragmentManager(), "contact_info");
    }

    @Override
    public void sendContactInfoToServer (Dialog dialog, String contactInfo)
    {
        sendDataToServer(dialog, "", contactInfo, "contact");
    }

    @Override
    public void addCustomFields ()
    {
        AddCustomFieldsFragment df = new AddCustomFieldsFragment();
        df.show(getFragmentManager(), "custom_fields");
    }

    /**
     * Shared POST for both editable texts. The dialog is cancelled only on success, so after an
     * error it stays open with the typed text for another try. postType also decides which field
     * onOrgInfoSaved updates.
     */
    void sendDataToServer (final Dialog dialog, final String aboutUsText, final String contactInfoText, final String postType)
    {
        if(Utils.isInternetConnected(this) == false)
        {
            showToast("No internet connection!\nPlease connect to internet and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_about_us,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS RESPONSE: " + response);
                    dialog.cancel();
                        showToast("Data saved successfully!");
                    onOrgInfoSaved(aboutUsText, contactInfoText, postType);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                }
            }
        ){
            @Override
            protected Map<String, String> getParams()
                throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("about_us", aboutUsText);
                params.put("contact_info", contactInfoText);
                params.put("type", postType);
                params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));

                Utils.dumpParams(URL_about_us, params);

                return params;
            }
        };

        req.setShouldCache(false);
        Extension.addToRequestQueue(this, req, request_tag_about_us, false);
    }

    // keep the org item in step with what was saved and show it on the open tab
    final void onOrgInfoSaved(String aboutUsText, String contactInfoText, String postType)
    {
        FragmentManager mgr = getSupportFragmentManager();
        // Any postType other than "about" is treated as contact info. The text goes into the
        // shared org item first, and then the tab fragment re-reads it. If that tab was never
        // opened there is no fragment, and only the item is updated.
        if(postType.equals("about")) {
            mOrgItem.about_us = aboutUsText;
            OrgAboutUsFragment f = (OrgAboutUsFragment) mgr.findFragmentByTag(TAG_ABOUT_US);
            if(f != null) f.showText();
        } else {
            mOrgItem.contact_info = contactInfoText;
            OrgContactUsFragment f = (OrgContactUsFragment) mgr.findFragmentByTag(TAG_CONTACT_US);
            if(f != null) f.showText();
        }
    }

    //endregion

    //region UI Helpers

    final void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean busy)
    {
        // Progressor is shown and dismissed without any handle, so every show needs exactly one
        // dismiss on each exit path, as both request methods do.
        if(busy)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void showJoinSuccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Success");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("Join request has been sent!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //endregion

    //region DatePickerFragmentListener

    private DateListener mDateListener;

    /**
     * Closes the picker dialog first and then forwards the date unchanged. If no mDateListener has
     * been set, the picked date is dropped.
     */
    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int month, int day) {
        dialog.dismiss();
        if(mDateListener != null)
            mDateListener.onDatePicked(year, month, day);
    }

    //endregion

    //region SHARE

    public void onClickBtnInviteMore(View v)
    {
        // Shown with the framework fragment manager; the dialog reaches back to this activity
        // through getActivity.
        ShareDialog df = new ShareDialog();
        df.show(getFragmentManager(), "share_dlg");
    }

    // public static: the framework refuses to show a fragment it could not recreate
    public static class ShareDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Requires the host to be a MyOrgsActivity, because the share methods are called on it
            // directly.
            final MyOrgsActivity activity = (MyOrgsActivity) getActivity();
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Share with:");
            builder.setItems(R.array.share_options_array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row position in R.array.share_options_array, so these cases
                    // must follow that array's order. Any other position does nothing.
                    switch(which)
                    {
                        case 0:
                            activity.shareWithWhatsApp();
                            break;
                        case 1:
                            activity.shareWithFacebook();
                            break;
                        case 2:
                            activity.shareWithOthers();
                            break;
                    }
                }
            });
            builder.setCancelable(true);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private String getInviteMessage()
    {
        // Locale.getDefault() controls how the %d org id is formatted. For example, id 42 under an
        // English locale ends the text with "organization id: 42 while signing up".
        String msg = String.format(Locale.getDefault(),
                "Join %s online at %s\nor\nDownload app from %s\n\nIMPORTANT: Use organization id: %d while signing up",
                mOrgItem.organisation_name,
                getString(R.string.app_web_link),
                getString(R.string.app_playstore_link),
                mOrgItem.organisation_id);
        return msg;
    }

    final void shareWithWhatsApp ()
    {
        // Checked first because startActivity throws ActivityNotFoundException when an ACTION_SEND
        // pinned to a package finds no activity to handle it.
        if(Utils.whatsappInstalled(this) == false)
        {
            showToast("WhatsApp is not installed!");
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getInviteMessage());
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);
    }

    final void shareWithFacebook ()
    {
        // Gives up only when neither the Facebook app nor Messenger is installed. When both are
        // present, Messenger is preferred.
        if(Utils.hasFBAppInstalled(this) == false
                && Utils.hasFBMessengerInstalled(this) == false)
        {
            showToast("Facebook is not installed!");
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        final String inviteMsg = getInviteMessage();
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, inviteMsg);
        if(Utils.hasFBMessengerInstalled(this))
            share.setPackage(Utils.getFBMessengerPackageName());
        else
            share.setPackage(Utils.getFBAppPackageName());
        startActivity(share);
    }

    final void shareWithOthers()
    {
        String inviteMsg = getInviteMessage();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, inviteMsg);
        sendIntent.setType("text/plain");
        // No package is set, so the chooser lists every app that accepts a plain-text ACTION_SEND.
        startActivity(Intent.createChooser(sendIntent, "Share with:"));
    }

    //endregion
}
