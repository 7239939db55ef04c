/*
 * Shows a titled Contact Info dialog with a single text box, focuses the box and asks for the
 * keyboard. When Done is pressed it hands the trimmed text, together with the dialog, to the
 * hosting activity's sendContactInfoToServer. Cancel only cancels the dialog. The activity must
 * implement OrgDataListener; otherwise onAttach logs the problem and throws.
 */
package com.velritix.ane.AirTWShare.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Organizations.OrgDataListener;
import com.velritix.ane.AirTWShare.R;

public class MyOrgContactInfoFragment extends DialogFragment {
    EditText editText;

    /**
     * Host activity, set in onAttach; it receives the text and the dialog from sendToServer.
     */
    OrgDataListener mListener;

    public MyOrgContactInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OrgDataListener)activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement OrgDataListener! (called from MyOrgContactInfoFragment)";
            Extension.log(str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the superclass's default dialog, so the view returned by onCreateView becomes its
        // content; only the title is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Contact Info");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_org_contact_info, container, false);
        Button btnCancel = (Button)v.findViewById(R.id.btnContactInfoCancel);
        Button btnDone = (Button)v.findViewById(R.id.btnContactInfoDone);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnDone.setOnClickListener(btnDoneClickListener);

        editText = (EditText)v.findViewById(R.id.editContactInfo);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focuses the box before asking for the keyboard, so typing goes into it straight away;
        // both steps need the view and the dialog, which exist by this point.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().cancel();
        }
    };

    View.OnClickListener btnDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendToServer();
        }
    };

    /**
     * Trims surrounding whitespace and passes an empty string on unchanged; any checking is left
     * to the listener.
     */
    final void sendToServer() {
        String text = editText.getText().toString().trim();
        mListener.sendContactInfoToServer(getDialog(), text);
    }
}
