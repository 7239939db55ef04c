package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.velritix.ane.AirTWShare.Models.JChapterContentItem;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.MultiLineEditDialogEx;

/**
 * Edits the text content of one chapter content item ("content_item" extra) in the multi-line
 * edit dialog. On Save it returns RESULT_OK with the new text under "content" and the page's
 * "position" as it came in; on Cancel it returns RESULT_CANCELED.
 */
public class ContentDetailActivity extends FragmentActivity {

    private JChapterContentItem mItem;
    private int mPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mItem = intent.getParcelableExtra("content_item");
        mPosition = intent.getIntExtra("position", 0);

        setTitle("Edit Content");

        DialogFragment restored = (DialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_CONTENT_EDIT");
        if (restored != null) {
            restored.dismiss();
        }

        String text = (mItem != null && mItem.content != null) ? mItem.content : "";
        MultiLineEditDialogEx dialog = MultiLineEditDialogEx.createInstance("",
                "Type the content here...",
                "Save",
                "Cancel",
                text);
        dialog.show(getSupportFragmentManager(),
                "TAG_CONTENT_EDIT",
                new MultiLineEditDialogEx.DialogActionListener() {
                    @Override
                    public void onClickPositiveButton(DialogFragment dlg, String value) {
                        dlg.dismiss();
                        Intent data = new Intent();
                        data.putExtra("content", value);
                        data.putExtra("position", mPosition);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onClickNegativeButton(DialogFragment dlg) {
                        dlg.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }
}
