/*
 * Provides a reusable dialog with a title, one text field and two buttons, and reports the trimmed
 * text to a listener when the positive button is pressed. The factories store the dialog title,
 * the field hint and optional button labels in the arguments. onCreate reads them back, falling
 * back to Add and Cancel, and onCreateDialog builds an AlertDialog around the inflated layout. The
 * listener comes only through the three-argument show and is held in a field.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;

public class SingleEditDialog extends DialogFragment {
    private final static String KEY_DIALOG_TITLE = "dialog_title";
    private final static String KEY_EDIT_TITLE = "edit_title";
    private final static String KEY_POSITIVE_TITLE = "key_positive_title";
    private final static String KEY_NEGATIVE_TITLE = "key_negative_title";
    private String dialogTitle, editTitle;
    /**
     * These starting values are replaced in onCreate, which applies the same defaults when a label
     * argument is absent.
     */
    private String positiveButtonTitle = "Add";
    private String negativeButtonTitle = "Cancel";
    SingleEditDialogListener mListener;
    /**
     * Assigned in onCreateDialog and read by the positive-button handler; it is protected so
     * subclasses can reach it.
     */
    protected EditText editPublisher;

    // call this method when creating an instance of this dialog
    public static SingleEditDialog createInstance(@NonNull String dialogTitle, @NonNull String editTitle) {
        SingleEditDialog dialog = new SingleEditDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, dialogTitle);
        args.putString(KEY_EDIT_TITLE, editTitle);
        dialog.setArguments(args);
        return dialog;
    }

    public static SingleEditDialog createInstance(@NonNull String dialogTitle,
                                                  @NonNull String editTitle, @NonNull String positiveTitle, @NonNull String negativeTitle) {
        SingleEditDialog dialog = new SingleEditDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, dialogTitle);
        args.putString(KEY_EDIT_TITLE, editTitle);
        args.putString(KEY_POSITIVE_TITLE, positiveTitle);
        args.putString(KEY_NEGATIVE_TITLE, negativeTitle);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        dialogTitle = args.getString(KEY_DIALOG_TITLE);
        editTitle = args.getString(KEY_EDIT_TITLE);
        // The default form of getString covers the two-argument factory, which never stores the
        // label keys.
        positiveButtonTitle = args.getString(KEY_POSITIVE_TITLE, "Add");
        negativeButtonTitle = args.getString(KEY_NEGATIVE_TITLE, "Cancel");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // get the LayoutInflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // inflate and set the layout for the dialog
        // pass null as the parent view because it's going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_single_edit, null);
        TextView editDialogTitle = (TextView) view.findViewById(R.id.textDialogTitle);
        editDialogTitle.setText(dialogTitle);
        editPublisher = (EditText) view.findViewById(R.id.editPublisherName);
        // editTitle becomes the hint, not prefilled text, so the field starts out empty.
        editPublisher.setHint(editTitle);
        builder.setView(view)
                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is trimmed before it is passed on, so input made only of spaces
                        // arrives as an empty string; the AlertDialog closes on this button either
                        // way.
                        if(mListener != null)
                            mListener.onClickAddButton(SingleEditDialog.this,
                                    editPublisher.getText().toString().trim());
                    }
                })
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Use this overload to receive input. The inherited show leaves mListener null, and then the
     * positive button only closes the dialog.
     */
    public void show(FragmentManager manager, String tag, SingleEditDialogListener listener) {
        mListener = listener;
        super.show(manager, tag);
    }

    public interface SingleEditDialogListener {
        void onClickAddButton(DialogFragment dialog, String inputText);
    }
}
