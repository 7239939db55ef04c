package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JCreditsEarned;
import com.velritix.ane.AirTWShare.R;

import java.util.List;

/**
 * Lists the credit earning entries passed in through the arguments that
 * SMCreditsHistoryActivity.addTabs builds.
 */
public class SMCreditsEarnedFragment extends Fragment {

    int mCreditBalance;
    List<JCreditsEarned> mData;

    ListView mListView;
    CreditsEarnedAdapter mAdapter;

    public SMCreditsEarnedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.mCreditBalance = args.getInt("credit_balance");
        this.mData = args.getParcelableArrayList("data");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_credits_earned, container, false);
        this.mListView = (ListView)v.findViewById(R.id.list_earned);

        TextView emptyView = (TextView)v.findViewById(R.id.emptyEarned);
        this.mListView.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mAdapter = new CreditsEarnedAdapter(getActivity(), R.layout.smli_credits_earned, this.mData);
        this.mListView.setAdapter(this.mAdapter);
    }

    //----------------------------------------------------------
    //ArrayAdapter for JCreditsEarned objects
    class CreditsEarnedAdapter extends ArrayAdapter<JCreditsEarned> {

        LayoutInflater inflater;

        public CreditsEarnedAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JCreditsEarned> objects) {
            super(context, resource, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            JCreditsEarned dataItem = getItem(position);

            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = this.inflater.inflate(R.layout.smli_credits_earned, parent, false);
                holder = new ViewHolder();
                holder.initControls(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.populateData(dataItem);
            return v;
        }
    }


    class ViewHolder {
        TextView tvDate;
        TextView tvEarnType;
        TextView tvCredits;

        public void initControls(View v) {
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvEarnType = (TextView) v.findViewById(R.id.tvEarnType);
            tvCredits = (TextView) v.findViewById(R.id.tvCredits);
        }

        public void populateData(JCreditsEarned dataItem) {
            tvDate.setText(dataItem.date);
            tvEarnType.setText(dataItem.earn_type);
            tvCredits.setText(String.valueOf(dataItem.credits) + "\nCredits");
        }
    }

}  //SMCreditsEarnedFragment
