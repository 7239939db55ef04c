/*
 * Takes a free-text enquiry naming the class and subjects the user wants tuition for. It passes
 * that text, together with the tuition item from its arguments, to the hosting
 * SMTuitionsMapActivity. The soft keyboard is raised each time the dialog resumes, and an empty
 * message is refused with a toast.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTuitionMapDetails;
import com.velritix.ane.AirTWShare.SugarMaths.SMTuitionsMapActivity;
import com.velritix.ane.AirTWShare.util.Progressor;

// asks for the CLASS and SUBJECTs of a tuition enquiry
public class SendTuitionEnquiryDialog extends DialogFragment {
    EditText editMessage;
    JTuitionMapDetails item;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Read from the tuition_map_item argument and forwarded unchanged along with the message.
        item = bundle.getParcelable("tuition_map_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smdialog_send_equiry, container, false);
        editMessage = (EditText) v.findViewById(R.id.editMessage);
        Button btnSendEnquiry = (Button) v.findViewById(R.id.btnSendEnquiry);
        btnSendEnquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendEnquiry();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // here we show the keyboard now
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can start typing without first tapping the
        // field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    final void showBusy(boolean flag) {
        if(flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Casts the host activity directly, so this dialog only works when shown from
     * SMTuitionsMapActivity. Nothing here dismisses the dialog.
     */
    final void onClickSendEnquiry() {
        if(validateData())
            ((SMTuitionsMapActivity) getActivity()).wantToPurchase(item, editMessage.getText().toString());
    }

    /**
     * Any non-empty text, even one made only of spaces, passes. An empty field shows the toast and
     * returns false.
     */
    boolean validateData() {
        boolean flag = true;
        String msg = editMessage.getText().toString();
        if(msg == null || msg.length() < 1) {
            showToast("Please enter CLASS and SUBJECTs for which you want tuition.");
            flag = false;
        }
        return flag;
    }
}
