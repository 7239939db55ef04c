package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velritix.ane.AirTWShare.Models.JSMExamChapter;
import com.velritix.ane.AirTWShare.R;

import java.util.List;

/**
 * Lists exam chapters as checkable rows. A tap toggles the row's check mark together with the
 * chapter's isSelected flag, which the portion screens read when submitting.
 */
public class PortionsAdapter extends ArrayAdapter<JSMExamChapter> {

    private int textViewResourceId;

    public PortionsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId,
                           @NonNull List<JSMExamChapter> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // super.getView may hand back a recycled row, so text, mark and listener are bound again
        // for the chapter at this position.
        convertView = super.getView(position, convertView, parent);
        final CheckedTextView textView = (CheckedTextView) convertView.findViewById(textViewResourceId);
        final JSMExamChapter chapter = getItem(position);

        textView.setOnClickListener(null);
        textView.setText(chapter.chapter_name);
        setChecked(textView, chapter.isSelected);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapter.isSelected = !chapter.isSelected;
                setChecked(textView, chapter.isSelected);
            }
        });
        return convertView;
    }

    /**
     * A drawable id of 0 removes the check mark.
     */
    private void setChecked(CheckedTextView textView, boolean checked) {
        textView.setCheckMarkDrawable(checked ? R.drawable.checked : 0);
        textView.setChecked(checked);
    }
}
