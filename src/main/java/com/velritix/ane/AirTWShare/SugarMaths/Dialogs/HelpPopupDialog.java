/*
 * Shows a frameless help message with one OK button, choosing a large or a normal layout from the
 * is_big_message argument. show records the message text and uses the fragment tag as the key.
 * onSaveInstanceState and onCreate carry both across recreation, and onStart copies the message
 * into the text view each time the dialog starts. Pressing OK records the key as done through
 * Utils.setFirstTimeDone, dismisses, then calls the optional listener.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 *  Frameless help message dialog; pressing OK marks the help shown under the tag as done
 */

public class HelpPopupDialog extends DialogFragment {

    private ActionListener mListener;

    protected String key;
    protected String message;
    protected TextView textMessage;

    /**
     * Read once from the arguments in onCreate; without arguments it stays false, which selects
     * the normal layout.
     */
    private boolean isBigMessage;
    public HelpPopupDialog() {
        super();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            isBigMessage = args.getBoolean("is_big_message", false);
        }

        // Restores what show stored, because show is not called again when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            key = savedInstanceState.getString("key");
            message = savedInstanceState.getString("message");
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.HelpPopupDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // is_big_message true picks dlg_help_big_popup; otherwise dlg_help_popup is used.
        View view = inflater.inflate(isBigMessage ? R.layout.dlg_help_big_popup : R.layout.dlg_help_popup, container, false);
        textMessage = (TextView) view.findViewById(R.id.textMessage);

        Button btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is marked done before dismissing, so this happens whether or not a
                // listener is set.
                Utils.setFirstTimeDone(getActivity(), key);
                HelpPopupDialog.this.dismiss();
                if (mListener != null) {
                    mListener.onDialogClose();
                }
            }
        });

        return view;
    }

    public void show(FragmentManager fm, String tag, String message,  @Nullable ActionListener listener) {
        this.message = message;
        // The fragment tag doubles as the key passed to Utils.setFirstTimeDone when OK is pressed.
        this.key = tag;
        this.mListener = listener;
        super.show(fm, tag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key", key);
        outState.putString("message", message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The text is applied here, after onCreate and onCreateView, so both a message set by show
        // and one restored from saved state reach the view.
        textMessage.setText(this.message);
    }


    public interface ActionListener {

        void onDialogClose();
    }
}
