/*
 * Shows a form for typing a school name and location by hand. When its button is pressed with both
 * fields filled, it passes the two strings to the host activity. The host must implement
 * OnManualSchoolSelectedListener; both onAttach overloads enforce this by throwing
 * ClassCastException, and they store the host as mListener. onCreateView binds the two fields and
 * the button, and onStart puts focus on the school name field.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.R;

public class ManualSchoolFragment extends Fragment {

    /**
     * Set in onAttach to the host activity; onClickedDone reports the entered values through it.
     */
    OnManualSchoolSelectedListener mListener;
    EditText etSchool;
    EditText etLocation;

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnManualSchoolSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnManualSchoolSelectedListener");
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        if (!(context instanceof OnManualSchoolSelectedListener)) {
            throw new ClassCastException(getActivity().toString() + " must implement OnManualSchoolSelectedListener");
        }
        mListener = (OnManualSchoolSelectedListener) context;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sm_fragment_manual_school, container, false);
        etSchool   = (EditText) view.findViewById(R.id.etSchoolName);
        etLocation = (EditText) view.findViewById(R.id.etSchoolLocation);

        Button btnDone = (Button) view.findViewById(R.id.btnContinueManual);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedDone();
            }
        });

        return view;
    }

    @Override
    public void onStart () {
        super.onStart();
        // Relies on onCreateView having bound etSchool, which the fragment lifecycle runs before
        // onStart.
        etSchool.requestFocus();
    }

    /**
     * Checks the name before the location, so at most one toast appears per press. Only the
     * missing-name case moves focus back to its field, and the listener is called only when both
     * checks pass.
     */
    final void onClickedDone () {
        String schoolName     = etSchool.getText().toString();
        String schoolLocation = etLocation.getText().toString();
        if (TextUtils.isEmpty(schoolName)) {
            Toast.makeText(getActivity(), "Please enter a valid school name.", Toast.LENGTH_SHORT).show();
            etSchool.requestFocus();
        }
        else if (TextUtils.isEmpty(schoolLocation)) {
            Toast.makeText(getActivity(), "Please enter school location.", Toast.LENGTH_SHORT).show();
        }
        else if (mListener != null) {
            mListener.onManualSchoolSelected(schoolName, schoolLocation);
        }
    }

    /**
     * Implemented by the host activity to receive the entered school name and location.
     */
    public static interface OnManualSchoolSelectedListener {
        public void onManualSchoolSelected (String schoolName, String schoolLocation);
    }
}
