/*
 * Shows the credits-used entries handed over by the history activity as a list with one row per
 * entry, and shows a text instead when the list is empty. The entries and balance arrive in the
 * fragment arguments and are read in onCreate. onCreateView finds the list and wires its empty
 * view, and onActivityCreated then binds the adapter. The adapter fills each row through a
 * ViewHolder kept in the row's tag, so recycled rows skip repeated view lookups.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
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
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Models.JCreditsUsed;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.util.List;

public class SMCreditsUsedFragment extends Fragment {

    int mCreditBalance;
    List<JCreditsUsed> mData;

    ListView mListView;
    CreditsUsedAdapter mAdapter;

    public SMCreditsUsedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must return a bundle with these keys, which addTabs supplies; without
        // arguments this line throws. The list read here becomes the adapter's backing data.
        this.mCreditBalance = args.getInt("credit_balance");
        this.mData = args.getParcelableArrayList("data");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_credits_used, container, false);
        this.mListView = (ListView)v.findViewById(R.id.list_used);

        TextView emptyView = (TextView)v.findViewById(R.id.emptyUsed);
        // The ListView shows emptyUsed instead of rows whenever the adapter has no items, for
        // example when the server sent an empty credits_usage array.
        this.mListView.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is made here rather than in onCreate because it needs the activity as
        // context and needs mListView, which onCreateView has already set.
        this.mAdapter = new CreditsUsedAdapter(getActivity(), R.layout.smli_credits_used, this.mData);
        this.mListView.setAdapter(this.mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //---------------------------------------------------------------
    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    //---------------------------------------------------------------
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    //----------------------------------------------------------
    //ArrayAdapter for JCreditsUsed objects
    class CreditsUsedAdapter extends ArrayAdapter<JCreditsUsed> {

        LayoutInflater inflater;

        public CreditsUsedAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JCreditsUsed> objects) {
            super(context, resource, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled. A null convertView gets a newly inflated row and holder;
            // otherwise the holder stored in the tag is reused. Either way, the current item's
            // data is written over the old text.
            JCreditsUsed dataItem = getItem(position);

            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = this.inflater.inflate(R.layout.smli_credits_used, parent, false);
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
        TextView tvSchoolName;
        TextView tvClass;
        TextView tvAddress;
        TextView tvCredits;

        /**
         * Looks up each text view once, when the row is first inflated.
         */
        public void initControls(View v) {
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvSchoolName = (TextView) v.findViewById(R.id.tvSchoolName);
            tvClass = (TextView) v.findViewById(R.id.tvClass);
            tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            tvCredits = (TextView) v.findViewById(R.id.tvCredits);
        }

        public void populateData(JCreditsUsed dataItem) {
            tvDate.setText(dataItem.date);
            tvSchoolName.setText(dataItem.school_name);
            // Class and board are joined, so class 7 and board A give "7 (A)". Credits go on two
            // lines, so 5 shows as "5" above "Credits".
            tvClass.setText(dataItem.student_class + " (" + dataItem.student_board + ")");
            tvAddress.setText(dataItem.location);
            tvCredits.setText(String.valueOf(dataItem.credits) + "\nCredits");
        }
    }




}  //SMCreditsUsedFragment
