/*
 * Shows an organisation's people in two lists, officials and ordinary members, and a radio group
 * flips a ViewSwitcher between them. The host activity supplies the organisation item through
 * OrgDataListener. onActivityCreated works out whether the viewer may edit members and then calls
 * fetchMembers, which posts the organisation id with Volley and passes the reply to dataLoaded.
 * dataLoaded splits the parsed members by their official flag into officialData and memberData,
 * and the two adapters read these on every call. A row's action button opens
 * MyOrgUpgradeMemberActivity for that member; onStop cancels the tagged request and onStart
 * fetches again if it was cancelled.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMyOrgMember;
import com.velritix.ane.AirTWShare.Models.JMyOrgMemberData;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class OrgFragmentMembers extends Fragment {
    /**
     * Endpoint that receives the form-encoded POST whose fields are built in getParams.
     */
    private static final String URL_get_members = "https://cr.orgservice.example/heads/get_organisation_members_new.php";
    /**
     * Set on every members request so that onStop can drop it with a single cancelAll call.
     */
    private static final String request_tag = "get_members_request";

    /**
     * Host activity, set in onAttach; it supplies the organisation item used for the request and
     * for the upgrade screen.
     */
    OrgDataListener mListener;
    JOrgItem mOrgItem;
    RadioGroup radioGroup;
    RadioButton rbtnOfficials, rbtnMembers;
    ViewSwitcher viewSwitcher;
    ListView lvMembers, lvOfficials;

    /**
     * Both are null until the first successful reply, and while null the adapters report zero
     * rows.
     */
    JMyOrgMemberData officialData, memberData;
    OfficialMemberAdapter officialAdapter;
    MemberAdapter memberAdapter;

    RequestQueue requestQ;
    ImageLoader mImageLoader;

    Animation slide_in_left, slide_out_right;

    /**
     * True only when the viewer is an official holding the UPGRADE privilege; set in
     * onActivityCreated before the first fetch and read by both adapters to show or hide the row
     * button.
     */
    private boolean canUpdate = false;

    /**
     * The last request sent; either callback clears it to null. If onStop cancels it first, no
     * callback runs, so it stays set with isCanceled() true, which onStart checks.
     */
    private StringRequest pendingReq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mListener is already set here.
        mOrgItem = OrgFragmentMembers.this.mListener.getMyOrgItem();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement OrgDataListener; checking the cast once here lets later
            // calls rely on it.
            mListener = (OrgDataListener) activity;
        } catch (ClassCastException e) {
            String strErrMsg = activity.toString() + " must implement OrgFragmentMembersListner!";
            Extension.log(strErrMsg);
            e.printStackTrace();
            // Rethrown with a message naming the host, so a wrong host fails as soon as it
            // attaches.
            throw new ClassCastException(strErrMsg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_org_members_bak, container, false);

        radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup1);
        rbtnOfficials = (RadioButton) v.findViewById(R.id.rbtnOfficial);
        rbtnMembers = (RadioButton) v.findViewById(R.id.rbtnMember);
        viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);
        lvOfficials = (ListView) v.findViewById(R.id.list_officials);
        lvMembers = (ListView) v.findViewById(R.id.list_members);

        TextView textOfficials = (TextView) v.findViewById(R.id.emptyViewOfficials);
        TextView textMembers = (TextView) v.findViewById(R.id.emptyViewMembers);
        // Each empty view shows while its adapter's count is zero, including before any data has
        // arrived.
        lvOfficials.setEmptyView(textOfficials);
        lvMembers.setEmptyView(textMembers);

        officialAdapter = new OfficialMemberAdapter();
        memberAdapter = new MemberAdapter();

        lvOfficials.setAdapter(officialAdapter);
        lvMembers.setAdapter(memberAdapter);

        slide_in_left = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);

        viewSwitcher.setInAnimation(slide_in_left);
        viewSwitcher.setOutAnimation(slide_out_right);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read again so that canUpdate and the request use the item the host holds at this point.
        mOrgItem = OrgFragmentMembers.this.mListener.getMyOrgItem();

        // Example: an official without UPGRADE gets false, so every row in both lists hides its
        // button.
        canUpdate = mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.UPGRADE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // A ViewSwitcher with two children wraps around, so showNext and showPrevious each
                // flip to the other list.
                if (checkedId == R.id.rbtnOfficial) {

                    viewSwitcher.showNext();

                } else if (checkedId == R.id.rbtnMember) {
                    viewSwitcher.showPrevious();
                }
            }

        });

        // First load; canUpdate is already set, so rows built from this reply get the right button
        // state.
        fetchMembers();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A cancelled request never calls back and never clears pendingReq, so a cancelled
        // pendingReq means the lists were not loaded and must be fetched again.
        if (pendingReq != null && pendingReq.isCanceled()) {
            fetchMembers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings the switcher in line with the checked button when the fragment comes back. Index
        // 0 is expected for officials and 1 for members, and showNext flips between the two
        // children.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        int viewId = viewSwitcher.getDisplayedChild();

        if (checkedId == R.id.rbtnMember) {
            if (viewId != 1) {
                viewSwitcher.showNext();
            }
        } else if (checkedId == R.id.rbtnOfficial) {
            if (viewId != 0) {
                viewSwitcher.showNext();
            }
        }
    }

    @Override
    public void onStop() {
        if (requestQ != null) {
            // Cancelled requests deliver neither a response nor an error, so their callbacks will
            // not hide the progress dialog.
            requestQ.cancelAll(request_tag);
        }
        if (pendingReq != null) {
            // For that reason the dialog is dismissed here while a request is still outstanding.
            Progressor.dismiss(getActivity());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (requestQ != null) {
            // Stops the queue's dispatcher threads once the fragment is destroyed.
            requestQ.stop();
        }
        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {
        // Built on the application context so that the queue does not hold on to the activity.
        requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());

        mImageLoader = new ImageLoader(requestQ, new ImageLoader.ImageCache() {
            // LruCache counts entries by default, so at most 20 bitmaps are kept and the least
            // recently used one is dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

        });

    }

    /**
     * Passing true shows the shared "Please wait..." progress dialog; passing false dismisses it.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Opens the upgrade screen with the member and the organisation as extras. editing is true
     * when called from the officials list and false from the members list.
     */
    final void onClickMemberAction(JMyOrgMember member, boolean editing) {
        Intent i = new Intent(getActivity(), MyOrgUpgradeMemberActivity.class);
        i.putExtra("member", member);
        i.putExtra("org_item", mOrgItem);
        i.putExtra("editing", editing);
        startActivity(i);
    }

    /**
     * The button's tag holds the row's member, which OfficialMemberAdapter.getView sets just
     * before attaching this listener.
     */
    View.OnClickListener officialUpdateClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JMyOrgMember member = (JMyOrgMember) v.getTag();

            onClickMemberAction(member, true);
        }
    };

    /**
     * Same as the officials handler, for rows of the members list, and opens the screen with
     * editing false.
     */
    View.OnClickListener memberUpdateClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JMyOrgMember member = (JMyOrgMember) v.getTag();

            onClickMemberAction(member, false);
        }
    };

    /**
     * Builds a fresh officialData and memberData on each call, so a refetch replaces the lists
     * rather than adding to them. Example: a reply with three members, one of them official, gives
     * one official row and two member rows.
     */
    final void dataLoaded(String jsonResponse) {

        JMyOrgMemberData data = JMyOrgMemberData.parseJson(jsonResponse);

        officialData = new JMyOrgMemberData();
        memberData = new JMyOrgMemberData();

        // Each list keeps the order of the reply.
        for (int i = 0; i < data.members.size(); i++) {
            if (data.members.get(i).is_official) {
                officialData.members.add(data.members.get(i));
            } else {
                memberData.members.add(data.members.get(i));
            }
        }

        // Both adapters read the fields directly, so notifying them is enough to show the new
        // lists.
        officialAdapter.notifyDataSetChanged();
        memberAdapter.notifyDataSetChanged();

    }

    final void fetchMembers() {
        // Without a connection it only shows a toast; no request is sent and pendingReq is left as
        // it was.
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            // The queue and image loader are created on the first fetch and reused for every later
            // one.
            if (requestQ == null) {
                setupRequestQueue();
            }

            StringRequest req = new StringRequest(StringRequest.Method.POST, URL_get_members, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Callbacks are posted to the main thread, so they run after pendingReq has
                    // been assigned below, and clearing it here always follows setting it.
                    pendingReq = null;
                    showBusy(false);

                    Extension.log("SUCCESS RESPONSE: " + response);

                    dataLoaded(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    pendingReq = null;
                    showBusy(false);

                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error getting messages!\nCheck your internet connection and try again.");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley calls getParams when it builds the POST body, so the organisation id
                    // is read at send time and sent form-encoded along with the fixed get value.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                    params.put("get", "orgsmembers");

                    Utils.dumpParams(URL_get_members, params);

                    return params;
                }
            };

            req.setTag(request_tag);
            // Sets a 10 s first timeout and up to 3 retries, and each retry adds twice the current
            // timeout: 10 s, then 30 s, 90 s and 270 s, for up to four attempts.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));

            requestQ.add(req);
            // Assigned after add; the callbacks cannot run before this line because they are
            // delivered on the main thread.
            pendingReq = req;
        }
    }

    /**
     * Stored on each inflated row through setTag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        public NetworkImageView profileimageview;
        public TextView tvFirstname, tvDesignation, tvCompany, tvOrgDesignation, tvTimestamp;
        public Button btnAction;

        public void setOnClickListener(View.OnClickListener listener) {
            btnAction.setOnClickListener(listener);
        }

        public void setText(TextView tv, String text) {
            // Hides the view for null, empty or blank text. For example, "  " trims to length 0
            // and is hidden.
            if (text == null || TextUtils.isEmpty(text) || text.trim().length() < 1) {
                tv.setVisibility(View.GONE);
            } else {
                // recycled rows may have hidden this view before
                tv.setVisibility(View.VISIBLE);
                tv.setText(text);
            }
        }

    }

    /**
     * Serves officialData; it reports zero rows and has no items until the first reply.
     */
    private class OfficialMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return OrgFragmentMembers.this.officialData != null ? OrgFragmentMembers.this.officialData.members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return OrgFragmentMembers.this.officialData != null ? OrgFragmentMembers.this.officialData.members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change whenever a reload changes the order of
            // the rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder vh;

            // A null convertView means a new row; otherwise the holder stored on the recycled row
            // is reused.
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_member, parent, false);

                vh = new ViewHolder();

                vh.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);
                vh.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
                vh.tvDesignation = (TextView) v.findViewById(R.id.textDesignation);
                vh.tvCompany = (TextView) v.findViewById(R.id.textCompany);
                vh.tvOrgDesignation = (TextView) v.findViewById(R.id.textOrgDesignation);
                vh.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);
                vh.btnAction = (Button) v.findViewById(R.id.btnAction);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            // getView is only asked for positions below getCount, which is zero while officialData
            // is null, so this read has data behind it.
            JMyOrgMember member = officialData.members.get(position);

            vh.setText(vh.tvFirstname, member.firstname);
            vh.setText(vh.tvDesignation, member.designation);
            vh.setText(vh.tvCompany, member.companyname);
            vh.setText(vh.tvOrgDesignation, member.organisation_designation);
            // Set directly rather than through setText, so this view is never hidden.
            vh.tvTimestamp.setText("Member since " + member.date);

            // With no image URL, the null URL drops any load started for the recycled row, and
            // clearing the drawable removes its old picture.
            if (!TextUtils.isEmpty(member.profileimage)) {
                vh.profileimageview.setImageUrl(member.profileimage, mImageLoader);
            } else {
                vh.profileimageview.setImageUrl(null, mImageLoader);
                vh.profileimageview.setImageDrawable(null);
                vh.profileimageview.invalidate();
            }

            if (canUpdate) {
                vh.btnAction.setVisibility(View.VISIBLE);
                // The member goes into the button's tag, where the click handler reads it back.
                vh.btnAction.setTag(member);
                vh.setOnClickListener(officialUpdateClickHandler);
            } else {
                vh.btnAction.setVisibility(View.GONE);
            }

            return v;
        }

    }

    /**
     * Works like OfficialMemberAdapter but over memberData; it always hides the organisation
     * designation, and its button opens the screen with editing false.
     */
    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return OrgFragmentMembers.this.memberData != null ? OrgFragmentMembers.this.memberData.members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return OrgFragmentMembers.this.memberData != null ? OrgFragmentMembers.this.memberData.members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder vh;

            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_member, parent, false);

                vh = new ViewHolder();

                vh.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);
                vh.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
                vh.tvDesignation = (TextView) v.findViewById(R.id.textDesignation);
                vh.tvCompany = (TextView) v.findViewById(R.id.textCompany);
                vh.tvOrgDesignation = (TextView) v.findViewById(R.id.textOrgDesignation);
                vh.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);
                vh.btnAction = (Button) v.findViewById(R.id.btnAction);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            JMyOrgMember member = memberData.members.get(position);

            vh.setText(vh.tvFirstname, member.firstname);
            vh.setText(vh.tvDesignation, member.designation);
            vh.setText(vh.tvCompany, member.companyname);
            // Always hidden, since rows for ordinary members show no organisation designation.
            vh.tvOrgDesignation.setVisibility(View.GONE);
            vh.tvTimestamp.setText("Member since " + member.date);

            if (!TextUtils.isEmpty(member.profileimage)) {
                vh.profileimageview.setImageUrl(member.profileimage, mImageLoader);
            } else {
                vh.profileimageview.setImageUrl(null, mImageLoader);
                vh.profileimageview.setImageDrawable(null);
                vh.profileimageview.invalidate();
            }

            if (canUpdate) {
                vh.btnAction.setVisibility(View.VISIBLE);
                vh.btnAction.setTag(member);
                vh.setOnClickListener(memberUpdateClickHandler);
            } else {
                vh.btnAction.setVisibility(View.GONE);
            }

            return v;
        }

    }

}
