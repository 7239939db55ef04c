/*
 * Builds an AlertDialog around a custom layout with a title text and a multi-line edit box,
 * configured entirely from arguments. The createInstance factories store the title, the hint and,
 * optionally, button labels and prefilled text in a Bundle. onCreate reads them back, filling in
 * the defaults "Add", "Cancel" and an empty text, and onCreateDialog applies them. show stores the
 * listener; the positive button hands it the trimmed text, and the negative button tells it before
 * the dialog is cancelled.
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

/**
 * Multi line edit box dialog with positive and negative buttons
 */

public class MultiLineEditDialog extends DialogFragment {

    /**
     * Bundle keys shared by the factories and onCreate; both sides must use these same constants.
     */
    private static final String KEY_DIALOG_TITLE = "dialog_title";
    private static final String KEY_EDIT_TITLE = "edit_title";
    private static final String KEY_POSITIVE_TITLE = "key_positive_title";
    private static final String KEY_NEGATIVE_TITLE = "key_negative_title";
    private static final String KEY_EDIT_TEXT = "key_edit_text";

    private String dialogTitle;
    private String editTitle;
    /**
     * These initial values are overwritten in onCreate by the argument or by the same default.
     */
    private String positiveButtonTitle = "Add";
    private String negativeButtonTitle = "Cancel";
    private String textToEdit;

    /**
     * Package-visible and set only by show; when null, the buttons just close the dialog without a
     * callback.
     */
    DialogActionListener mListener;

    /**
     * Kept as a field so the button handlers can read its text at click time.
     */
    protected EditText editPublisher;

    public MultiLineEditDialog() {
    }

    /**
     * Create dialog object
     * @param dialogTitle dialog title
     * @param editTitle hint string in edit box
     * @return MultiLineEditDialog object
     */
    public static MultiLineEditDialog createInstance(@NonNull String dialogTitle, @NonNull String editTitle) {

        // Button labels and prefilled text are left out, so onCreate falls back to "Add", "Cancel"
        // and an empty string.
        MultiLineEditDialog fragment = new MultiLineEditDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, dialogTitle);
        args.putString(KEY_EDIT_TITLE, editTitle);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create dialog object
     * @param dialogTitle dialog title
     * @param editTitle hint string in edit box
     * @param positiveTitle positive button title
     * @param negativeTitle negative button title
     * @return  MultiLineEditDialog object
     */
    public static MultiLineEditDialog createInstance(@NonNull String dialogTitle, @NonNull String editTitle,
                                                    @NonNull String positiveTitle, @NonNull String negativeTitle) {

        // No prefilled text is stored, so the box opens empty and shows only the hint.
        MultiLineEditDialog fragment = new MultiLineEditDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, dialogTitle);
        args.putString(KEY_EDIT_TITLE, editTitle);
        args.putString(KEY_POSITIVE_TITLE, positiveTitle);
        args.putString(KEY_NEGATIVE_TITLE, negativeTitle);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create dialog object
     * @param dialogTitle dialog title
     * @param editTitle hint string in edit box
     * @param positiveTitle positive button title
     * @param negativeTitle negative button title
     * @param editText pre filled text
     * @return  MultiLineEditDialog object
     */
    public static MultiLineEditDialog createInstance(@NonNull String dialogTitle, @NonNull String editTitle,
                                                     @NonNull String positiveTitle, @NonNull String negativeTitle, @NonNull String editText) {

        // All five keys are set; a non-empty editText makes onCreateDialog select it and focus the
        // box.
        MultiLineEditDialog fragment = new MultiLineEditDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, dialogTitle);
        args.putString(KEY_EDIT_TITLE, editTitle);
        args.putString(KEY_POSITIVE_TITLE, positiveTitle);
        args.putString(KEY_NEGATIVE_TITLE, negativeTitle);
        args.putString(KEY_EDIT_TEXT, editText);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Expects arguments from one of the factories. The fragment keeps its arguments across
        // recreation, so these fields need no saved-state handling.
        this.dialogTitle = args.getString(KEY_DIALOG_TITLE);
        this.editTitle = args.getString(KEY_EDIT_TITLE);
        // getString with a default returns that default when the key is missing; for example, the
        // two-argument factory yields "Add" and "Cancel".
        this.positiveButtonTitle = args.getString(KEY_POSITIVE_TITLE, "Add");
        this.negativeButtonTitle = args.getString(KEY_NEGATIVE_TITLE, "Cancel");
        this.textToEdit = args.getString(KEY_EDIT_TEXT, "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View dlgView = inflater.inflate(R.layout.dialog_multiline_edit, null);

        // This local TextView shadows the dialogTitle field, so this.dialogTitle is needed to read
        // the string.
        TextView dialogTitle = (TextView) dlgView.findViewById(R.id.textDialogTitle);
        dialogTitle.setText(this.dialogTitle);

        editPublisher = (EditText) dlgView.findViewById(R.id.editPublisherName);
        editPublisher.setHint(editTitle);

        // An empty prefill skips this block and leaves the hint visible. Otherwise all the text is
        // selected, so the first keystroke replaces it.
        if (!textToEdit.isEmpty()) {
            editPublisher.setText(textToEdit);
            editPublisher.selectAll();
            editPublisher.requestFocus();
        }

        builder.setView(dlgView)

                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (MultiLineEditDialog.this.mListener != null) {
                            // The text is trimmed, so input of only spaces arrives as an empty
                            // string; the fragment itself is passed so the listener can act on it.
                            MultiLineEditDialog.this.mListener.onClickPositiveButton(MultiLineEditDialog.this, editPublisher.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (MultiLineEditDialog.this.mListener != null) {
                            MultiLineEditDialog.this.mListener.onClickNegativeButton();
                        }

                        // cancel closes the dialog as a cancellation rather than a plain dismiss.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Display dialog
     * @param fm FragmentManager
     * @param tag dialog DialogFragment identification tag
     * @param listener Listener to DialogActionListener
     */
    public void show(FragmentManager fm, String tag, DialogActionListener listener) {
        // Set before showing so that it is available to the button handlers; it is held only by
        // this instance, not in the arguments.
        this.mListener = listener;
        super.show(fm, tag);
    }

    public interface DialogActionListener {
        void onClickPositiveButton(DialogFragment dialog, String editText);
        void onClickNegativeButton();
    }
}
