/*
 * Opens a multi-line edit dialog on the text from the "text" extra, or on empty text if none was
 * given, and reports the outcome to the extension context as an "ON_MULTILINE_EDIT_DONE" status
 * event before finishing. Set sends the edited value and Cancel sends the starting text unchanged,
 * so either button produces exactly one event.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.MultiLineEditDialogEx;

public class SMMultiLineEditActivity
    extends FragmentActivity
{
    private String textToEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        textToEdit = "";
        if (intent.hasExtra("text")) {
            textToEdit = intent.getStringExtra("text");
        }

        setTitle("Edit");

        // After recreation the fragment manager restores the earlier dialog under the same tag;
        // dismissing it first keeps a single dialog on screen.
        DialogFragment restored = (DialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_SM_EDIT");
        if (restored != null) {
            restored.dismiss();
        }

        MultiLineEditDialogEx dialog =
            MultiLineEditDialogEx.createInstance("",
            "Type here...",
            "Set",
            "Cancel",
            textToEdit);
        dialog.show(getSupportFragmentManager(),
            "TAG_SM_EDIT",
            new MultiLineEditDialogEx.DialogActionListener() {
                @Override
                public void onClickPositiveButton(DialogFragment dlg, String value) {
                    dlg.dismiss();
                    dispatchTextToAS(value);
                }

                @Override
                public void onClickNegativeButton(DialogFragment dlg) {
                    dlg.dismiss();
                    dispatchTextToAS(textToEdit);
                }
            });
    }

    /**
     * Both buttons end here, so the event is dispatched before the activity finishes.
     */
    final void dispatchTextToAS(final String text) {
        Extension.getContext().dispatchStatusEventAsync("ON_MULTILINE_EDIT_DONE", text);
        finish();
    }
}
