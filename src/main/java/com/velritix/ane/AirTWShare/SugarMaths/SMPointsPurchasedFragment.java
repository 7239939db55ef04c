/*
 * Purchased-points tab: lists the host activity's purchase records, one row per record with date,
 * amount and points. Data arrives in two ways: onResume pulls the list through
 * PointsHistoryListener, and the activity calls setData after a reply is parsed. A null list means
 * nothing has loaded yet, and this tab then waits for the activity's fetch instead of starting
 * one. Rows are recycled through ViewHolder objects stored as view tags.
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

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTeacherPointsPurchased;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.PointsHistoryListener;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.util.List;

public class SMPointsPurchasedFragment extends Fragment {
    ListView mListView;
    /**
     * The host activity, set in onAttach; the host must implement PointsHistoryListener.
     */
    PointsHistoryListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both onAttach overloads cast the host and throw a logged ClassCastException when it does not
     * implement PointsHistoryListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (PointsHistoryListener) activity;

        } catch (ClassCastException cce) {
            String msg = activity.toString() + " must implement PointsHistoryListener!";
            Extension.log(msg);
            cce.printStackTrace();

            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PointsHistoryListener)) {
            String msg = context.toString() + " must implement PointsHistoryListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }

        mListener = (PointsHistoryListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_points_purchased, container, false);

        mListView = (ListView) v.findViewById(R.id.list_purchased);
        TextView emptyView = (TextView) v.findViewById(R.id.emptyPurchases);
        // The ListView shows emptyPurchases whenever it has no adapter or an empty one, and
        // setData relies on this.
        mListView.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

        // Null until the activity parses a reply. The list is then shown by the activity's setData
        // call, or here on a later resume.
        List<JTeacherPointsPurchased> ppl = mListener.getPointsPurchased();
        if (ppl == null) {
            mListView.refreshDrawableState();
        }
        else {
            setData(ppl);
        }
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }



    /**
     * Removes the old adapter first so that a null or empty list leaves no stale rows. For
     * example, zero records leaves no adapter, and the empty view shows.
     */
    public void setData(List<JTeacherPointsPurchased> data) {
        // Logs 0 for a null list.
        Extension.log("PurchasedFragment.setData(): " + (data == null ? 0 : data.size()));


        mListView.setAdapter(null);

        if (data != null && data.size() > 0) {
            PointsPurchasedAdapter adapter = new PointsPurchasedAdapter(getActivity(), R.layout.smli_points_purchased, data);
            mListView.setAdapter(adapter);
        }
    }

    class PointsPurchasedAdapter extends ArrayAdapter<JTeacherPointsPurchased> {
        LayoutInflater inflater;

        public PointsPurchasedAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JTeacherPointsPurchased> objects) {
            super(context, resource, objects);

            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            JTeacherPointsPurchased dataItem = getItem(position);

            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.smli_points_purchased, parent, false);
                holder = new ViewHolder();
                holder.initControls(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            holder.populateData(dataItem);
            return v;
        }
    }

    /**
     * Holds a row's three text views. A view missing from the row layout stays null, and
     * populateData skips it.
     */
    class ViewHolder {
        TextView date;
        TextView amount;
        TextView points;

        public void initControls(View v) {
            date = (TextView) v.findViewById(R.id.tvDatePurchased);
            amount = (TextView) v.findViewById(R.id.tvAmount);
            points = (TextView) v.findViewById(R.id.tvPoints);
        }

        public void populateData(JTeacherPointsPurchased dataItem) {
            if (date != null) date.setText(dataItem.date);
            if (amount != null) amount.setText(dataItem.amount);
            // For example, 50 points displays as "50 Pts " with a trailing space.
            if (points != null) points.setText(String.valueOf(dataItem.points) + " Pts ");
        }
    }
}
