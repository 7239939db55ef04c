/*
 * Loads the family members for the host's matid with a POST request, fills a list adapter with the
 * parsed reply and forwards row taps to the host activity. It casts getActivity() to
 * MatManageFamilyMembersActivity to read the id and show-next flag and to report clicks, so it
 * works only inside that host. A fetch starts on resume only while the adapter is empty;
 * afterwards the host refreshes it through fetchMatFamilyMembers or onMemberAdded. A busy dialog
 * is shown before each request and dismissed in both the success and error callbacks, and requests
 * under the fragment's tag are canceled in onStop.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JFamilyMember;
import com.velritix.ane.AirTWShare.Models.JFamilyMemberData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatManageFamilyMembersFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private static final String URL_get_family_members = "https://server.example/heads/get_familyinfo.php";
    /**
     * Given to each fetch when it is queued and used in onStop to cancel them, so the two must
     * match.
     */
    private static final String request_tag = "tag_get_family_members";

    FamilyMembersAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mat_manage_family_members, container, false);
        Button btnNext = (Button)rootView.findViewById(R.id.btnNext);
        // The host's show_next flag decides whether Next appears, so the host must have set that
        // field before this view is built.
        btnNext.setVisibility(getShowNext() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate because setListAdapter and getListView need the
        // list view built in onCreateView; onResume, which runs later, relies on it being
        // non-null.
        mAdapter = new FamilyMembersAdapter();
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onStop() {
        // Drops queued or running fetches when the fragment stops; on the next resume a fetch
        // starts again only if the list is still empty.
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    public void onResume() {
        // An empty list, including one whose earlier fetch failed or was canceled, triggers a
        // fetch; a list that already has rows is kept as it is.
        if (mAdapter.getCount() < 1)
            fetchMatFamilyMembers();

        getActivity().setTitle(R.string.title_activity_mat_family_members);
        super.onResume();
    }

    public void onMemberAdded(JFamilyMember member) {
        // Appends locally without a server round trip, so the row appears at once but is not
        // reloaded from the server.
        mAdapter.addMember(member);
        mAdapter.notifyDataSetChanged();
    }

    private class ViewHolder
    {
        public TextView tvRelationType;
        public TextView tvName;
        public TextView tvDetails;
        public TextView tvMaritalStatus;
    }

    private class FamilyMembersAdapter extends BaseAdapter {

        /**
         * Null until the first reply is parsed or a member is added; getCount and getItem treat
         * null as zero rows.
         */
        JFamilyMemberData data;

        // Deserializes JSON into the family member data
        public void parseJson(String json) {
            // Replaces all earlier rows with the parsed reply, so members added locally before
            // this are discarded.
            data = JFamilyMemberData.parseJson(json);
        }

        public void addMember(JFamilyMember member)
        {
            // Creates an empty holder on demand so that a member added before any fetch is not
            // lost.
            if (data == null)
                data = new JFamilyMemberData();
            data.familymembers.add(member);
        }

        public int getCount() {
            if (data != null)
                return data.familymembers.size();
            return 0;
        }

        public Object getItem(int i) {
            if (data != null)
                return data.familymembers.get(i);
            return null;
        }

        public long getItemId(int i) {

            // The row position doubles as its id.
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            View v = view;
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its TextViews are
            // cached in the tag so that reused rows skip the findViewById lookups.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.item_list_mat_family_member, viewgroup, false);
                holder = new ViewHolder();
                holder.tvRelationType = (TextView) v.findViewById(R.id.textRelationType);
                holder.tvName = (TextView) v.findViewById(R.id.textName);
                holder.tvDetails = (TextView) v.findViewById(R.id.textDetails);
                holder.tvMaritalStatus = (TextView) v.findViewById(R.id.textMaritalStatus);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) v.getTag();
            }
            JFamilyMember member = (JFamilyMember)getItem(i);
            holder.tvRelationType.setText(member.relationtype);
            String name = member.relation_name;
            // Education is appended in brackets when present, e.g. name "Ravi" and education "MBA"
            // give "Ravi (MBA)".
            if (!TextUtils.isEmpty(member.education))
            {
                name += " (";
                name += member.education;
                name += ")";
            }
            holder.tvName.setText(name);

            // Profession, designation and company are joined with ", ", skipping empty parts; e.g.
            // "Engineer", "Lead" and an empty company give "Engineer, Lead".
            String details = member.profession;
            if (!TextUtils.isEmpty(member.designation))
            {
                if (details.length() > 0)
                    details += ", ";
                details += member.designation;
            }

            if (!TextUtils.isEmpty(member.companyname))
            {
                if (details.length() > 0)
                    details += ", ";
                details += member.companyname;
            }
            holder.tvDetails.setText(details);
            // Marital status is always wrapped in brackets, e.g. "Single" shows as "(Single)".
            holder.tvMaritalStatus.setText(String.format(Locale.getDefault(), "(%s)", member.marital_status));
            return v;
        }
    }

    /**
     * Shows a modal, non-cancelable warning only when offline; its Ok button just closes it and
     * does not retry the fetch.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(getActivity())){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Warning");
            alertDialogBuilder.setMessage("No Internet Connection!\nTry again.");
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // if this button is clicked, just close
                    // the dialog box and do nothing
                    dialog.dismiss();

                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each show(true) is paired with a show(false) in the matching request callback.
     */
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void onMembersLoaded(String response) {
        // The whole list is rebuilt from the reply and redrawn.
        mAdapter.parseJson(response);
        mAdapter.notifyDataSetChanged();
    }

    public final void fetchMatFamilyMembers() {
        // When offline, only the warning dialog is shown and no request is queued, so the list
        // stays as it was.
        if (!Utils.isInternetConnected(getActivity())) {
            checkInternet();
        }
        else {
            // creating request to send over web..
            showBusy(true);

            StringRequest loadFeed = new StringRequest(Request.Method.POST, URL_get_family_members,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onMembersLoaded(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                }
            }) {
                @Override
                protected Map<String,String> getParams() throws AuthFailureError {
                    // Posting parameters to php url.
                    Map<String,String> params = new HashMap<String, String>();
                    // Volley calls getParams when it builds the request body, so matid is read
                    // from the host at send time, not when the request is created.
                    params.put("matid", getMatId());
                    params.put("get", "familyinfo");
                    Utils.dumpParams(URL_get_family_members, params);
                    return params;
                }
            };

            int socketTimeout = 10000;
            // Volley grows the timeout by the multiplier on each retry: 10 s, then 30 s, 90 s and
            // 270 s, for up to four attempts in all.
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 3, 2);
            loadFeed.setRetryPolicy(retryPolicy);
            Extension.addToRequestQueue(getActivity(), loadFeed, request_tag);
        }
    }

    /**
     * Casts to the host class, so a different host activity would throw a ClassCastException here.
     */
    final String getMatId() { return ((MatManageFamilyMembersActivity)getActivity()).getMatId(); }

    final boolean getShowNext() { return ((MatManageFamilyMembersActivity)getActivity()).getShowNext(); }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null only when no data has been loaded, which is reported with a toast.
        JFamilyMember member = (JFamilyMember)mAdapter.getItem(position);
        if (member != null)
        {
            ((MatManageFamilyMembersActivity)getActivity()).onClickFamilyMember(member);
        }
        else
        {
            showToast("Unknown error!");
        }
    }
}
