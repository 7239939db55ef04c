package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Earnings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECCourseListActivity;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.EarningsListener;

/**
 * The Q & A tab of the earnings: the expert earns by adding questions and answers to the chapters
 * of the subjects they teach. The button opens the expert's course list, where that content is
 * added.
 */
public class QNAFragment extends Fragment {

    private EarningsListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        View view = inflater.inflate(R.layout.smfr_earnings_qna, container, false);

        Button btnAddContent = (Button) view.findViewById(R.id.btnAddContent);
        btnAddContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddContent();
            }
        });

        return view;
    }

    final void onClickAddContent() {
        Intent intent = new Intent(getActivity(), ECCourseListActivity.class);
        intent.putExtra("stud_id", mListener.getStudId());
        startActivity(intent);
    }
}
