/*
 * Lists the student's referrals, each showing either an earned label or a remind button, inside
 * the earnings tabs. The host must implement EarningsListener. The fragment pulls the referral
 * list from the host on each resume, and the host can also hand the list over through setData.
 * Tapping remind shares the host's referral link through WhatsApp. The adapter reads the mData
 * field that setData assigns.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Earnings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.EarningsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECReferralItem;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.List;

public class ReferralsFragment extends Fragment {
    /*_________________________________________________________________________________________________
	|	Variables
	|________________________________________________________________________________________________
	 */
    private ListView mListView;
    private ViewGroup emptyView;
    private Button btnReferMore;

    private ReferralAdapter mAdapter;
    /**
     * Holds the same list object the host passes in through setData or getReferralsData.
     */
    private List<JECReferralItem> mData;

    private EarningsListener mListener;

    /*_________________________________________________________________________________________________
	|	Life Cycle Callbacks
	|________________________________________________________________________________________________
	*/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the only source of the data and the referral link, so attaching to anything
        // else fails at once with ClassCastException.
        if (context instanceof EarningsListener) {
            mListener = (EarningsListener) context;
        } else {
            String err = context.toString() + " must implement EarningsListener!";
            Extension.log(err);
            throw new ClassCastException(err);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same check for the Activity form of the callback. With the support Fragment,
        // super.onAttach(Context) calls this variant when the host is an activity, so both assign
        // the same host.
        try {
            mListener = (EarningsListener) activity;
        } catch (ClassCastException e) {
            String err = activity.toString() + " must implement EarningsListener!";
            Extension.log(err);
            e.printStackTrace();
            throw new ClassCastException(err);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smfr_earnings_referrals, container, false);

        mListView = (ListView) view.findViewById(R.id.listReferrals);
        emptyView = (ViewGroup) view.findViewById(R.id.layoutEmpty);
        // The list shows emptyView whenever it has no adapter or the adapter has no rows.
        mListView.setEmptyView(emptyView);

        btnReferMore = (Button) view.findViewById(R.id.btnReferMore);
        // Hidden until setData receives a non-null list.
        btnReferMore.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls the host's list each time the fragment resumes, which covers a reply that arrived
        // before this fragment's view existed; null means the request has not finished, so nothing
        // is bound.
        List<JECReferralItem> tmpData = mListener.getReferralsData();
        if (tmpData == null) {
            mListView.refreshDrawableState();
        } else {
            setData(tmpData);
        }
    }

    /*_________________________________________________________________________________________________
	|	Public Helpers
	|________________________________________________________________________________________________
	*/
    public void setData(List<JECReferralItem> tmpData) {
        // A non-null list gets a fresh adapter on each call, so calling again with a new list
        // rebinds. An empty non-null list gives zero rows, so the list's empty view shows while
        // Refer More becomes visible.
        if (tmpData != null) {
            mData = tmpData;
            mAdapter = new ReferralAdapter(getActivity());
            mListView.setAdapter(mAdapter);

            btnReferMore.setVisibility(View.VISIBLE);
        } else {
            // The host passes null when the reply had no referrals.
            emptyView.setVisibility(View.VISIBLE);
            btnReferMore.setVisibility(View.GONE);
        }
    }

    /*_________________________________________________________________________________________________
	|	Private Helpers
	|________________________________________________________________________________________________
	 */
    final void onClickRemind(JECReferralItem data) {
        // Stops with an info dialog when WhatsApp is missing, because the share intent below
        // targets only its package.
        if (!Utils.whatsappInstalled(getActivity())) {
            Utils.showMessage(getActivity(), "Info", "\nWhatsApp not installed!\n\nInstall WhatsApp and try again.\n");
            return;
        }

        // The message is the host's referral link, the same for every row; it is null if the
        // referral reply has not been parsed.
        String msg = mListener.getRefLink();
        launchWhatsApp(msg);
    }

    final void launchWhatsApp(String msg) {
        // A plain-text SEND intent limited by setPackage to WhatsApp, so no app chooser appears.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.setPackage(Utils.getWhatsAppPackageName());
        startActivity(share);
    }

    /*_________________________________________________________________________________________________
	|	Private Inner Classes
	|________________________________________________________________________________________________
	 */
    private class ViewHolder {
        public TextView textName;
        public TextView textPhone;
        public TextView textEarned;
        public Button btnRemind;

        public ViewHolder(View parent) {
            textName = (TextView) parent.findViewById(R.id.textName);
            textPhone = (TextView) parent.findViewById(R.id.textPhone);
            textEarned = (TextView) parent.findViewById(R.id.textEarned);
            btnRemind = (Button) parent.findViewById(R.id.btnRemind);
        }

        public void populateData(int position, JECReferralItem data) {
            textName.setText(data.referral_name);
            textPhone.setText(data.referral_phone);

            // Referrals who installed the app show the earned label; the others get the remind
            // button.
            if (data.appinstalled) {
                textEarned.setVisibility(View.VISIBLE);
                btnRemind.setVisibility(View.GONE);
            } else {
                textEarned.setVisibility(View.GONE);
                btnRemind.setVisibility(View.VISIBLE);
                // The tag and listener are set again on every bind, so a recycled row reminds the
                // referral it now shows.
                btnRemind.setTag(data);
                btnRemind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JECReferralItem data = (JECReferralItem) v.getTag();
                        onClickRemind(data);
                    }
                });
            }
        }
    }

    private class ReferralAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public ReferralAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null mData reads as zero rows.
            return (mData == null ? 0 : mData.size());
        }

        @Override
        public Object getItem(int position) {
            return (mData == null ? null : mData.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // A new row gets a holder stored in its tag; a recycled row reuses it, so the view
            // lookups run once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.smli_ec_referral, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            JECReferralItem data = (JECReferralItem) getItem(position);
            holder.populateData(position, data);

            return view;
        }
    }
}
