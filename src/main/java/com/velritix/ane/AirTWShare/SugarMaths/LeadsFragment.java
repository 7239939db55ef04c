package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JLead;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.util.List;

/**
 * Base class for the leads list fragments.
 */
public abstract class LeadsFragment extends ListFragment {

    /**
     * All fields below come from the argument bundle built in LeadsActivity.addTabs. The keys must
     * match those used there.
     */
    protected String mTeacherId;

    protected String mTeacherAlphaNumericId;

    // this is `studentalpha` extra, and not `id` extra
    protected String mStudentAlphaNumericId;

    protected int mBalanceCredits;

    /**
     * The Data Adapter
     */
    protected LeadsAdapter mAdapter;

    /**
     * The data to feed to the list adapter
     */
    protected List<JLead> mData;

    /**
     * The Listener for this Fragment
     */
    protected LeadsListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LeadsListener, otherwise attaching throws ClassCastException.
        // Both onAttach overloads set mListener.
        if (context instanceof LeadsListener) mListener = (LeadsListener) context;
        else {
            String msg = context.toString() + " must implement LeadsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LeadsListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement LeadsListener!");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read the fragment arguments
        Bundle args = getArguments();
        // The fragment must be created with arguments, or getArguments returns null here. If
        // "data" is absent, mData is null, and the adapter then shows no rows.
        mData = args.getParcelableArrayList("data");
        mTeacherId = args.getString("teacher_id");
        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
        // get the balance credits
        mBalanceCredits = args.getInt("balance_credits");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_leads, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reads mData on every call instead of copying it. So when mData is replaced,
        // the list shows the new data once the adapter is notified.
        mAdapter = new LeadsAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    /**
     * Helper function to retrieve the hosting Activity
     *
     * @return the containing LeadsActivity
     */
    final LeadsActivity getParentActivity() {
        return (LeadsActivity) getActivity();
    }

    /**
     * Helper to show Toasts
     *
     * @param msg the text to be displayed
     */
    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows or hides the progress indicator
     *
     * @param flag true to show the indicator, false to hide it
     */
    final void showBusy(boolean flag) {
        if (flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * Replaces the leads shown by this fragment
     *
     * @param data the new leads
     */
    public abstract void updateData(List<JLead> data);

    /**
     * Interface implemented by the hosting Activity
     * in order to be notified of items' selection,
     * and any other action whatsoever by this Fragment.
     */
    public interface LeadsListener {

        /**
         * Post-invalidates existing leads data
         */
        public void postInvalidateData();

        /**
         * Selects the specified tab
         *
         * @param index the index of the tab to select
         */
        public void setActiveTab(int index);

        /**
         * @return the accept lead message
         */
        public String getAcceptLeadMessage();

        /**
         * Persists updated data after successful
         * accept lead call
         *
         * @param message      - updated accept message
         * @param isPurchased  - updated boolean flag
         * @param showUpgrade  - updated boolean flag
         */
        public void updatePostAcceptLeadData(String message, boolean isPurchased, boolean showUpgrade);

        /**
         * @return the boolean flag indicating if an account has
         * purchased a plan or not.
         */
        public boolean isPurchased();

        /**
         * @return the boolean flag indicating if Upgrade action
         * in the leads list is to be displayed or not.
         */
        public boolean isShowUpgrade();
    }

    /**
     * The list adapter for the leads.
     */
    protected class LeadsAdapter extends BaseAdapter {

        /**
         * Constructs a new Adapter
         *
         * @param ctx the Context to use
         */
        public LeadsAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            // A null list counts as zero rows, so the ListView never asks getItem or getLeadId for
            // a position in it.
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int index) {
            return mData.get(index);
        }

        public long getItemId(int index) {
            // The position doubles as the row id, so ids are not stable when the data changes.
            return index;
        }

        protected int getLeadId(int i) {
            return mData.get(i).lead_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // check if the view is null
            View view = convertView;
            // Every row uses the same layout. A recycled convertView therefore always carries the
            // ViewHolder set as its tag when it was inflated.
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.smli_lead, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // fetch the object
            JLead lead = (JLead) getItem(position);
            holder.populateData(lead);
            return view;
        }

        LayoutInflater inflater;

    }

    protected class ViewHolder {

        public TextView textTuitionType;

        public TextView textTuitionTypeDesc;

        public TextView textQuotes;

        public TextView labelMobileNo;

        public TextView textMobileNo;

        public TextView textClassAndBoard;

        public TextView textSubjects;

        public TextView textSchoolName;

        public TextView textAddress;

        public TextView textTimestamp;

        public FrameLayout layoutAction;

        public Button btnAccept;

        public Button ivActionCall;

        public ImageView ivNewLabel;

        /**
         * The action button, call button and new label are hidden only here. populateData does not
         * reset them, and it does not touch labelMobileNo, textMobileNo or layoutAction either.
         * Since holders are reused across rows, any code that changes these views must set them
         * for every row.
         */
        public ViewHolder(View view) {
            // initialize views
            textTuitionType = (TextView) view.findViewById(R.id.textTuitionType);
            textTuitionTypeDesc = (TextView) view.findViewById(R.id.textTuitionTypeDesc);
            textQuotes = (TextView) view.findViewById(R.id.textQuotes);
            labelMobileNo = (TextView) view.findViewById(R.id.labelMobileNo);
            textMobileNo = (TextView) view.findViewById(R.id.textMobileNo);
            textClassAndBoard = (TextView) view.findViewById(R.id.textClassAndBoard);
            textSubjects = (TextView) view.findViewById(R.id.textSubjects);
            textSchoolName = (TextView) view.findViewById(R.id.textSchoolName);
            textAddress = (TextView) view.findViewById(R.id.textAddress);
            textTimestamp = (TextView) view.findViewById(R.id.textTimestamp);
            layoutAction = (FrameLayout) view.findViewById(R.id.layoutAction);

            btnAccept = (Button) view.findViewById(R.id.btnAction);
            btnAccept.setVisibility(View.GONE);

            ivActionCall = (Button) view.findViewById(R.id.ivActionCall);
            ivActionCall.setVisibility(View.GONE);

            ivNewLabel = (ImageView) view.findViewById(R.id.ivNewLabel);
            ivNewLabel.setVisibility(View.GONE);
        }

        public void populateData(JLead lead) {
            textTuitionType.setText(lead.tuition_type);
            textTuitionTypeDesc.setText(lead.isHomeTuitionType() ? "(Wants Tuition at Student's Home)" : "(Wants Tuition at Teacher's Location)");
            // For example, an accepted count of 3 shows "3" above "Accepted" on two lines.
            textQuotes.setText(lead.accepted + "\nAccepted");
            // For example, class "10" with board "X" shows as "10 (X)".
            textClassAndBoard.setText(lead.student_class + " (" + lead.student_board + ")");
            textSubjects.setText(lead.student_subject);
            textSchoolName.setText(lead.school_name);
            textAddress.setText(lead.location);
            textTimestamp.setText(lead.time);
            setColors(lead);
        }

        public void setColors(JLead lead) {
            // The colors are resolved from the hosting activity, so rows can only be bound while
            // the fragment is attached.
            final Context context = getActivity();
            final int tuitiontypecolor;
            final int timestampcolor;
            // Home tuition leads use the home colors. Every other tuition type falls back to the
            // tuition-center colors.
            if (lead.isHomeTuitionType()) {
                tuitiontypecolor = ContextCompat.getColor(context, R.color.li_tuition_type_color_home);
                timestampcolor = ContextCompat.getColor(context, R.color.li_time_color_home);
            } else {
                tuitiontypecolor = ContextCompat.getColor(context, R.color.li_tuition_type_color_tuition_center);
                timestampcolor = ContextCompat.getColor(context, R.color.li_time_color_tuition_center);
            }
            textTuitionType.setTextColor(tuitiontypecolor);
            textTuitionTypeDesc.setTextColor(tuitiontypecolor);
            textTimestamp.setTextColor(timestampcolor);
        }
    }

}
