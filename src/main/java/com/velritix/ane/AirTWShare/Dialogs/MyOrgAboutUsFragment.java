/*
 * Shows a titled dialog with one text box for an organisation's about-us text. When Done is
 * pressed it hands the trimmed text, together with the dialog, to the hosting activity's
 * sendAboutUsToServer. Cancel only cancels the dialog. The activity must implement
 * OrgDataListener; otherwise onAttach logs the problem and throws.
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

public class MyOrgAboutUsFragment extends DialogFragment {
    EditText editText;

    /**
     * Host activity, set in onAttach; it receives the text and the dialog from sendToServer.
     */
    OrgDataListener mListener;

    public MyOrgAboutUsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OrgDataListener)activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement OrgDataListener! (called from MyOrgAboutUsFragment)";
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
        dialog.setTitle("About Us");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_org_about_us, container, false);
        Button btnCancel = (Button)v.findViewById(R.id.btnAboutUsCancel);
        Button btnDone = (Button)v.findViewById(R.id.btnAboutUsDone);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnDone.setOnClickListener(btnDoneClickListener);
        editText = (EditText)v.findViewById(R.id.editAboutUs);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard once the dialog exists. getDialog() is available here because
        // onCreateDialog has already run.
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
     * Trims surrounding whitespace and passes an empty string on unchanged; nothing is checked
     * here.
     */
    final void sendToServer() {

        String text = editText.getText().toString().trim();
        mListener.sendAboutUsToServer(getDialog(), text);
    }
}
