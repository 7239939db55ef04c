/*
 * Shows a dialog of complexion checkboxes for a search form and, on OK, reports the choices to the
 * host activity and writes them into the host's complexion label. onAttach binds the host as the
 * MatSearchDataListener, and onCreateView wires the "Any" box, the five complexion boxes and the
 * two buttons. The OK handler first calls initComplexion on the host and then calls
 * onComplexionSelected once per chosen value. Both buttons close the dialog by sending a back
 * press to the host activity.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

public class MatComplexionRangeFragment extends DialogFragment {

    /**
     * Host activity, cast in onAttach; the OK handler reports every selection through it.
     */
    MatSearchDataListener mListener;

    /**
     * When checked, the five specific complexion boxes are hidden and OK reports only "Any".
     */
    CheckBox cbAny;
    CheckBox cbVeryFair;
    CheckBox cbFair;
    CheckBox cbWheatish;
    CheckBox cbWheatishBrown;
    CheckBox cbDark;

    ViewGroup rangeControlsLayout;

    public MatComplexionRangeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, so a host without the interface gets a logged
            // ClassCastException before any button can be pressed.
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            final String str = activity.toString() + " must implement MatSearchDataListener!";
            Extension.log(str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_complexion_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);
        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        // The dialog starts on "Any". The listener fires only on a change of state, so the next
        // line hides the range controls even when the layout already had the box checked.
        cbAny.setChecked(true);
        rangeControlsLayout.setVisibility(View.GONE); // the host's selection changes only on OK, so Cancel keeps it
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        cbVeryFair = (CheckBox) v.findViewById(R.id.cbComplexionVeryFair);
        cbFair = (CheckBox) v.findViewById(R.id.cbComplexionFair);
        cbWheatish = (CheckBox) v.findViewById(R.id.cbComplexionWheatish);
        cbWheatishBrown = (CheckBox) v.findViewById(R.id.cbComplexionWheatishBrown);
        cbDark = (CheckBox) v.findViewById(R.id.cbComplexionDark);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the title bar has to happen before the dialog's content is set, which is why it
        // is done here while the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    ///// Handlers

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The label lives in the host activity's layout, not in this dialog's view.
            TextView tv = (TextView) getActivity().findViewById(R.id.textComplexion);
            String title = getResources().getString(R.string.label_complexion);
            String range = title;
            // Called before any onComplexionSelected call, so the host can reset its list before
            // this OK's choices arrive.
            mListener.initComplexion();
            if (cbAny.isChecked()) {
                range = range + "Any";
                mListener.onComplexionSelected("Any");
            } else {
                // Fixed order of the five boxes; the label text and the listener calls follow this
                // order, not the order in which the user ticked them.
                CheckBox cbs[] = new CheckBox[5];
                cbs[0] = cbVeryFair;
                cbs[1] = cbFair;
                cbs[2] = cbWheatish;
                cbs[3] = cbWheatishBrown;
                cbs[4] = cbDark;
                boolean addComma = false;
                boolean tickFound = false;
                for (int i = 0; i < cbs.length; i++) {
                    CheckBox cb = cbs[i];
                    if (cb.isChecked()) {
                        tickFound = true;
                        // The comma goes only before the second and later names: with Fair and
                        // Dark ticked, the text becomes the title followed directly by
                        // "Fair,Dark".
                        if (addComma) {
                            range = range + ",";
                        }
                        range = range + cb.getText();
                        mListener.onComplexionSelected(cb.getText().toString());
                        addComma = true;
                    }
                }
                // Range controls shown but nothing ticked is treated the same as "Any".
                if (!tickFound) {
                    range = range + "Any";
                    mListener.onComplexionSelected("Any");
                }
            }
            SpannableStringBuilder str = new SpannableStringBuilder(range);
            // Only the title prefix is bold. For example, a title of length 11 makes characters 0
            // to 10 bold and leaves the values plain.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);
            finishMe();
        }
    };

    final void finishMe() {
        // Closes by delegating to the host's back-press handling rather than calling dismiss(), so
        // what the host does on back decides how the dialog goes away.
        getActivity().onBackPressed();
    }

}
