/*
 * Shows states from a bundled raw resource in a list with pinned letter headers and a fast-scroll
 * index, and opens CitiesActivity for the chosen state. onCreate loads the names and sorts them
 * ignoring case, then prepareSections builds the letter headers. Only after that is the adapter
 * created, because its constructor reads those headers to build one flat list of header and name
 * rows. Picking a state stores it in Extension.selectedState and starts CitiesActivity with
 * request code 112. A RESULT_OK from that screen closes this one with RESULT_OK; back sends a
 * tracking event and a SCHOOLINFO_ERROR status event, then returns RESULT_CANCELED.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.hb.views.PinnedSectionListView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMState;
import com.velritix.ane.AirTWShare.Models.JSMStatesData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <p/>
 * This activity displays the list of states, grouped in pinned alphabetical sections,
 * and lets the user pick a state. The selected state is passed on to CitiesActivity.
 */
public class StatesActivity extends ListActivity {
    private static final String EVENTVAR = "state_selected";

    private JSMStatesData statesData;
    List<String> stateNames;
    PinnedSectionListView listView;
    SimpleAdapter adapter;
    /**
     * Counts the headers made by prepareSections and sizes the adapter's section array; the count
     * is only ever increased, so prepareSections must run just once.
     */
    int MAX_SECTIONS = 0;
    List<String> sections = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sugarmaths_activity_states);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("SELECT STATE");

		/*
         * Initialize statesdata from raw
		 */
        listView = (PinnedSectionListView) getListView();
        statesData = JSMStatesData.loadFromRaw(this, R.raw.statecity);
        // Sorting must come before prepareSections, which opens a new section only when the first
        // letter differs from the previous name's.
        stateNames = statesData.getStatesList();
        // Sort the states list
        Collections.sort(stateNames, String.CASE_INSENSITIVE_ORDER);
        // Prepare sections
        prepareSections();

        listView.setFastScrollEnabled(true);
        // Keep the fast scroll thumb always visible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.setFastScrollAlwaysVisible(true);
        // The adapter is created after prepareSections because its constructor calls
        // generateDataset, which reads MAX_SECTIONS and the section names.
        adapter = new FastScrollAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows hold a single letter, so the length test skips them; only name rows
                // reach onStateClicked, which also ignores a null state lookup.
                String clickedState = ((TextView) view).getText().toString();
                if (clickedState.trim().length() > 1)
                    onStateClicked(statesData.getStateObject(clickedState));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never calls super; it reports the cancel and finishes itself, and the home button
        // in the action bar routes here too.
        Utils.trackEvent(getApplicationContext(), EVENTVAR, "0");
        FREContext context = Extension.getContext();
        if (context != null)
            context.dispatchStatusEventAsync("SCHOOLINFO_ERROR", "FAIL");
        setResult(RESULT_CANCELED);
        finish();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void onStateClicked(JSMState state) {
        if (state != null) {
            Utils.trackEvent(this, EVENTVAR, "1");
            Extension.selectedState = state;

            Intent i = new Intent(this, CitiesActivity.class);
            i.putExtra("state", state);
            startActivityForResult(i, 112);
        }
    }

    /**
     * Starts CitiesActivity from the stored Extension.selectedState without sending a tracking
     * event, using the same request code 112 that onActivityResult checks.
     */
    final void onTrackingFinished() {
        Intent i = new Intent(this, CitiesActivity.class);
        i.putExtra("state", Extension.selectedState);
        startActivityForResult(i, 112);
    }

    final void showBusy(boolean flag) {
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 112 is the request to CitiesActivity; on success the result is
        // passed back to the calling activity before closing.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a section each time the first character changes, ignoring case, in the sorted list. For example, "Goa",
     * "Gujarat", "Haryana" gives sections G and H and MAX_SECTIONS 2. The '@' start value makes
     * the first name always open a section, and every name must be non-empty.
     */
    final void prepareSections() {
        sections = new ArrayList<String>();
        char lastc = '@';

        for (String s : stateNames) {
            char c = Character.toUpperCase(s.charAt(0));
            if (lastc != c) {
                sections.add(String.valueOf(c).toUpperCase(Locale.getDefault()));
                MAX_SECTIONS++;
                lastc = c;
            }
        }
    }

    final int getMaxSections() {
        return MAX_SECTIONS;
    }

    final String getSectionName(int index) {
        return sections.get(index);
    }

    /**
     * One list row, either a letter header or a state name. sectionPosition is the index of the
     * header the row belongs to, and listPosition is the row's own index; the fast-scroll lookups
     * return these.
     */
    static class Item {

        public static final int ITEM = 0;
        public static final int SECTION = 1;

        public final int type;
        public final String text;

        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Supplies the fast-scroll index. The base constructor runs generateDataset, which calls the
     * overridden prepareSections and onSectionAdded before this class's field initializers would
     * run. Because sections has no initializer, the array filled in there survives.
     */
    private class FastScrollAdapter extends SimpleAdapter implements SectionIndexer {

        private Item[] sections;

        public FastScrollAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        protected void prepareSections(int sectionsNumber) {
            sections = new Item[sectionsNumber];
        }

        @Override
        protected void onSectionAdded(Item section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        @Override
        public Item[] getSections() {
            return sections;
        }

        /**
         * For Goa, Gujarat and Haryana the rows are G(0), Goa(1), Gujarat(2), H(3) and Haryana(4),
         * so section 1 maps to row 3. An index past the end is clamped to the last section.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Clamped the same way; in the example above, row 4 returns section 1, because every
            // row shares its header's sectionPosition.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }

    }

    /**
     * Builds the flat row list and tells PinnedSectionListView which rows stick to the top; the
     * two empty hooks let FastScrollAdapter capture each header as it is made.
     */
    private class SimpleAdapter extends ArrayAdapter<Item> implements
            PinnedSectionListView.PinnedSectionListAdapter {

        private final int[] COLORS = new int[]{R.color.green_light,
                R.color.orange_light, R.color.blue_light, R.color.red_light};

        public SimpleAdapter(Context context, int resource,
                             int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataset();
        }

        public void generateDataset() {
            int sectionPosition = 0, listPosition = 0;

            prepareSections(MAX_SECTIONS);

            // For each section, the whole sorted list is scanned for names whose first letter
            // matches ignoring case. A section's names therefore keep their sorted order, and
            // listPosition counts headers and names in a single run.
            for (int i = 0; i < MAX_SECTIONS; i++) {
                Item section = new Item(Item.SECTION, getSectionName(i));
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionPosition);
                add(section);

                for (String s : stateNames) {
                    char c = s.charAt(0);
                    String fl = String.valueOf(c);
                    if (fl.compareToIgnoreCase(getSectionName(i)) == 0) {
                        Item item = new Item(Item.ITEM, s);
                        item.sectionPosition = sectionPosition;
                        item.listPosition = listPosition++;
                        add(item);
                    }
                }

                sectionPosition++;
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView,
                    parent);
            view.setTextColor(Color.DKGRAY);
            view.setTag("" + position);

            Item item = getItem(position);
            if (item.type == Item.SECTION) {
                // Header colours cycle through the four entries, so section 5 uses 5 % 4 = 1, the
                // orange one; name rows keep the layout's default background.
                view.setBackgroundColor(parent.getResources().getColor(
                        COLORS[item.sectionPosition % COLORS.length]));
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycling within each type, so a coloured header view is never
            // reused for a name row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == Item.SECTION;
        }

        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }


    }
}
