/*
 * Shows a frameless notice that a chat request was sent. Both the background image and the close
 * image lead to the same close path. The caller passes an optional listener through show, which
 * keeps it in a field; closing dismisses the fragment first and then tells that listener.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velritix.ane.AirTWShare.R;

/**
 * Frameless dialog telling that a chat request was sent; tapping the background or the close image closes it
 */

public class ChatRequestSentDialog extends DialogFragment {

    /**
     * Set only by show and may stay null, in which case closing just dismisses the dialog.
     */
    private ChatRequestSentActionListener mListener;

    public ChatRequestSentDialog() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here in onCreate, before the dialog is built, so the frameless
        // HelpPopupDialog theme takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.HelpPopupDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the DialogFragment places the returned view in
        // its dialog itself.
        View view = inflater.inflate(R.layout.dlg_chat_request_sent, container, false);

        ImageView ivbg = (ImageView) view.findViewById(R.id.ivbg);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivclose);

        ivbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHandler();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHandler();
            }
        });

        return view;
    }

    /**
     * Shared by both image taps; the listener is told only after dismiss has been requested.
     */
    private final void closeHandler() {
        dismiss();
        if (mListener != null) {
            mListener.onDialogClosed();
        }
    }

    public void show(FragmentManager fm, String tag, @Nullable ChatRequestSentActionListener listener) {
        // Stored before super.show, so it is in place by the time either image can be tapped.
        this.mListener = listener;
        super.show(fm, tag);
    }

    public interface ChatRequestSentActionListener {
        void onDialogClosed();
    }
}
