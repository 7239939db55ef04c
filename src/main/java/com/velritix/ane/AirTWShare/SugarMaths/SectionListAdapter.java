/*
 * Base adapter for lists grouped by a sort string. The constructor has every item calculate its
 * sort string, then sorts the caller's list in place. Each row is an item_row layout holding a
 * header stub supplied by a subclass and the row layout passed in as resource. The header, which
 * shows the item's sort string, is visible only on the first item of each group of equal sort
 * strings.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SectionListAdapter extends ArrayAdapter<SectionListItem> {
    private final int[] COLORS = new int[] { R.color.green_light, R.color.orange_light,
            R.color.blue_light, R.color.red_light };

    private int resource;

    
    public abstract int getHeaderStubResource();

    public SectionListAdapter(Context context, int resource, List<SectionListItem> items) {
        super(context, R.layout.item_row, items);

        for(SectionListItem i : items)
            i.calculateSortString();

        // Sorting happens in place on the caller's list after every sort string has been set; the
        // comparator would throw on an item whose sort string is still null.
        Collections.sort(items, new SectionListItemComparator());

        this.resource = resource;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        SectionListItem item = getItem(position);

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout headerLayout;
        // The stub and the inner row are inflated only for new views; a recycled view already has
        // them, so only the header text and visibility are updated.
        if (v == null) {
            headerLayout = (LinearLayout) vi.inflate(R.layout.item_row, null);

            ViewStub stub = (ViewStub) headerLayout.findViewById(R.id.layoutStub);
            stub.setLayoutResource(getHeaderStubResource());
            stub.inflate();

            View view = headerLayout.findViewById(R.id.block);
            view.postInvalidateDelayed(1000);

            View innerLayout = vi.inflate(resource, null);
            headerLayout.addView(innerLayout);

        } else {
            headerLayout = (LinearLayout) v;
        }

        TextView headerLetterTextView = (TextView) headerLayout.findViewById(R.id.item_row_letter);
        headerLetterTextView.setText(item.getSortString());
        ViewGroup itemheader = (ViewGroup) headerLayout.findViewById(R.id.item_header_layout);
        // isFirstOfLetterGroup scans every item for each row drawn, so the cost of drawing a row
        // grows with the list length.
        itemheader.setVisibility(isFirstOfLetterGroup(item) ? View.VISIBLE : View.GONE);

        return headerLayout;
    }

    /**
     * The comparator looks only at sort strings, so every item in the group compares equal.
     * Collections.sort is stable, so it keeps adapter order, and the check becomes "is this the
     * earliest item with this sort string". For example, in A1, A2, B1, only A1 and B1 show a
     * header.
     */
    private boolean isFirstOfLetterGroup(SectionListItem currentItem) {
        ArrayList<SectionListItem> group = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSortString().equals(currentItem.getSortString())) {
                group.add(getItem(i));
            }
        }

        Collections.sort(group, new SectionListItemComparator());
        return group.get(0).getUniqueId() == currentItem.getUniqueId();
    }

}
