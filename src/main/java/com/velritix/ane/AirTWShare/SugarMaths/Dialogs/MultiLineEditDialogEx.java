/*
 * Builds the same kind of argument-driven multi-line edit AlertDialog, with extra handling for the
 * soft keyboard. The factories put the title, hint, labels and prefill into arguments, onCreate
 * reads them with defaults, and onCreateDialog builds the dialog. onActivityCreated asks for the
 * keyboard to be visible when the window opens. Each button clears focus from the edit box before
 * calling the listener, and onDismiss hides the keyboard before the standard dismiss handling.
 * Both listener callbacks receive the fragment, and neither button cancels the dialog itself.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velritix.ane.AirTWShare.R;

/**
 * Multi line edit box dialog with positive and negative buttons
 * This one has more keyboard handling than MultiLineEditDialog
 */

public class MultiLineEditDialogEx extends DialogFragment {

    /**
     * Bundle keys that the factories and onCreate must agree on.
     */
    private static final String KEY_DIALOG_TITLE = "dialog_title";
    private static final String KEY_EDIT_TITLE = "edit_title";
    private static final String KEY_POSITIVE_TITLE = "key_positive_title";
    private static final String KEY_NEGATIVE_TITLE = "key_negative_title";
    private static final String KEY_EDIT_TEXT = "key_edit_text";

    private String dialogTitle;
    private String editTitle;
    private String positiveButtonTitle = "Add";
    private String negativeButtonTitle = "Cancel";
    private String textToEdit;

    /**
     * Set only by show; when null, the buttons close the dialog without any callback.
     */
    DialogActionListener mListener;

    /**
     * Kept as a field so the button handlers and onDismiss all reach the same edit box.
     */
    protected EditText editPublisher;

    public MultiLineEditDialogEx() {
    }

    /**
     * Create dialog object
     * @param dialogTitle dialog title
     * @param editTitle hint string in edit box
     * @return MultiLineEditDialogEx object
     */
    public static MultiLineEditDialogEx createInstance(@NonNull String dialogTitle, @NonNull String editTitle) {

        // Only the title and hint are stored; onCreate supplies "Add", "Cancel" and an empty
        // prefill.
        MultiLineEditDialogEx fragment = new MultiLineEditDialogEx();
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
     * @return  MultiLineEditDialogEx object
     */
    public static MultiLineEditDialogEx createInstance(@NonNull String dialogTitle, @NonNull String editTitle,
                                                    @NonNull String positiveTitle, @NonNull String negativeTitle) {

        // Without a prefill the box opens empty, so onCreateDialog skips selection and focus.
        MultiLineEditDialogEx fragment = new MultiLineEditDialogEx();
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
     * @return  MultiLineEditDialogEx object
     */
    public static MultiLineEditDialogEx createInstance(@NonNull String dialogTitle, @NonNull String editTitle,
                                                     @NonNull String positiveTitle, @NonNull String negativeTitle, @NonNull String editText) {

        // Prefilled text stored here is selected in onCreateDialog, so typing replaces it.
        MultiLineEditDialogEx fragment = new MultiLineEditDialogEx();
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

        // Arguments must come from a factory; they persist across recreation, so nothing else
        // needs saving.
        this.dialogTitle = args.getString(KEY_DIALOG_TITLE);
        this.editTitle = args.getString(KEY_EDIT_TITLE);
        this.positiveButtonTitle = args.getString(KEY_POSITIVE_TITLE, "Add");
        this.negativeButtonTitle = args.getString(KEY_NEGATIVE_TITLE, "Cancel");
        // A missing key gives an empty string, which the isEmpty check in onCreateDialog relies
        // on.
        this.textToEdit = args.getString(KEY_EDIT_TEXT, "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Uses the keyboard-aware layout, inflated with a null parent because the AlertDialog
        // hosts it via setView.
        View dlgView = inflater.inflate(R.layout.dialog_multiline_edit_ex, null);

        editPublisher = (EditText) dlgView.findViewById(R.id.editPublisherName);
        editPublisher.setHint(editTitle);

        // The focus requested here, together with the visible soft-input mode set in
        // onActivityCreated, lets the keyboard open on this box.
        if (!textToEdit.isEmpty()) {
            editPublisher.setText(textToEdit);
            editPublisher.selectAll();
            editPublisher.requestFocus();
        }

        builder.setView(dlgView)

                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Focus is cleared before the callback, so the box no longer holds focus
                        // when the listener runs.
                        MultiLineEditDialogEx.this.editPublisher.clearFocus();
                        if (MultiLineEditDialogEx.this.mListener != null) {
                            // The text is trimmed, for example "  note  " arrives as "note".
                            MultiLineEditDialogEx.this.mListener.onClickPositiveButton(MultiLineEditDialogEx.this, editPublisher.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears focus, then passes the fragment to the listener without calling
                        // cancel; the AlertDialog closes itself after the click.
                        MultiLineEditDialogEx.this.editPublisher.clearFocus();
                        if (MultiLineEditDialogEx.this.mListener != null) {
                            MultiLineEditDialogEx.this.mListener.onClickNegativeButton(MultiLineEditDialogEx.this);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Button clicks, back presses and dismiss calls all arrive here. The keyboard is hidden
        // using the edit box's window token before super.onDismiss runs.
        InputMethodManager imm = (InputMethodManager) editPublisher.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editPublisher.getWindowToken(), 0);
        super.onDismiss(dialog);
    }

    /**
     * Display dialog
     * @param fm FragmentManager
     * @param tag dialog DialogFragment identification tag
     * @param listener Listener to DialogActionListener
     */
    public void show(FragmentManager fm, String tag, DialogActionListener listener) {
        // Stored before the fragment is shown; it lives only on this instance and is not kept in
        // the arguments.
        this.mListener = listener;
        super.show(fm, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The dialog already exists here because onCreateDialog has run. SOFT_INPUT_STATE_VISIBLE
        // asks the system to show the keyboard when the window gets focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_VISIBLE);
    }

    public interface DialogActionListener {
        /**
         * Both callbacks receive the fragment; the positive one also gets the trimmed text.
         */
        void onClickPositiveButton(DialogFragment dialog, String editText);
        void onClickNegativeButton(DialogFragment dialog);
    }
}
