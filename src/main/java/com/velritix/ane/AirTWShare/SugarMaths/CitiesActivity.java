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

import com.hb.views.PinnedSectionListView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMCity;
import com.velritix.ane.AirTWShare.Models.JSMState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <p/>
 * This activity displays the cities of the state passed in the "state" extra, grouped in pinned
 * alphabetical sections, and lets the user pick a city. The state and the selected city are
 * passed on to SchoolsActivity.
 */
public class CitiesActivity extends ListActivity {
    /**
     * The tracking event is sent with "1" when a city is picked and "0" when the user backs out.
     */
    private static final String EVENTVAR = "city_selected";

    private JSMState selectedState;
    List<String> cityNames;
    PinnedSectionListView listView;
    SimpleAdapter adapter;
    int MAX_SECTIONS = 0;
    List<String> sections = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sugarmaths_activity_states);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("SELECT CITY");

        selectedState = getIntent().getParcelableExtra("state");

        listView = (PinnedSectionListView) getListView();
        // The names are sorted case-insensitively so that cities sharing a first letter sit
        // together. prepareSections and the adapter rely on that.
        cityNames = selectedState.getCitiesList();
        // Sort the cities list
        Collections.sort(cityNames, String.CASE_INSENSITIVE_ORDER);
        // Prepare sections
        prepareSections();

        // Fast scrolling uses the adapter's SectionIndexer.
        listView.setFastScrollEnabled(true);
        // Keep the fast scroll thumb always visible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.setFastScrollAlwaysVisible(true);
        // The adapter must be created after prepareSections, because its constructor builds all
        // rows from MAX_SECTIONS and sections.
        adapter = new FastScrollAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Section header rows hold a single letter. The length check keeps them, and any
                // one-character city name, from opening the next screen.
                String clickedCity = ((TextView) view).getText().toString();
                if (clickedCity.trim().length() > 1)
                    onCityClicked(selectedState.getCityObject(clickedCity));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Backing out reports "0" to tracking and returns RESULT_CANCELED, so the states list
        // shows again for another choice.
        Utils.trackEvent(getApplicationContext(), EVENTVAR, "0");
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

    public void onCityClicked(JSMCity city) {
        if (city != null) {
            Utils.trackEvent(this, EVENTVAR, "1");
            Extension.selectedCity = city;

            Intent i = new Intent(this, SchoolsActivity.class);
            i.putExtra("state", selectedState);
            i.putExtra("city", city);
            // The request code 113 must match the check in onActivityResult.
            startActivityForResult(i, 113);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 113 is the request to SchoolsActivity; on success the result is
        // passed back to StatesActivity before closing.
        if (requestCode == 113 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a section each time the first character changes, ignoring case, in the sorted list. For example, "Guntur",
     * "Gurgaon", "Hyderabad" gives sections G and H and MAX_SECTIONS 2. The '@' start value makes
     * the first name always open a section, and every name must be non-empty.
     */
    final void prepareSections() {
        sections = new ArrayList<String>();
        char lastc = '@';

        for (String s : cityNames) {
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
     * An Item is either a section header or a city row. sectionPosition is the index of its
     * section, and listPosition is its absolute row in the list.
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

    private class FastScrollAdapter extends SimpleAdapter implements SectionIndexer {

        /**
         * This field must have no initializer. The hooks below run from the SimpleAdapter
         * constructor, before this class's initializers, and an initializer would overwrite the
         * array they fill.
         */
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

        @Override
        public int getPositionForSection(int section) {
            // An index past the end is clamped to the last section.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A position past the end is clamped to the last row.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }

    }

    private class SimpleAdapter extends ArrayAdapter<Item> implements
            PinnedSectionListView.PinnedSectionListAdapter {

        private final int[] COLORS = new int[]{R.color.green_light,
                R.color.orange_light, R.color.blue_light, R.color.red_light};

        public SimpleAdapter(Context context, int resource,
                             int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataset();
        }

        /**
         * Each section adds a header row, then every city whose first letter matches it ignoring
         * case. With G and H over Guntur, Gurgaon, Hyderabad the rows are 0 G, 1 Guntur, 2
         * Gurgaon, 3 H, 4 Hyderabad. The sections start at rows 0 and 3.
         */
        public void generateDataset() {
            int sectionPosition = 0, listPosition = 0;

            prepareSections(MAX_SECTIONS);

            for (int i = 0; i < MAX_SECTIONS; i++) {
                Item section = new Item(Item.SECTION, getSectionName(i));
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionPosition);
                add(section);

                for (String s : cityNames) {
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
            // Text colour and tag are set again on every call because the view may be recycled.
            // Only header rows get a background; the two view types keep header and city views
            // from being recycled into each other.
            view.setTextColor(Color.DKGRAY);
            view.setTag("" + position);

            Item item = getItem(position);
            if (item.type == Item.SECTION) {
                // Header colours cycle through the four entries, so section 4 reuses section 0's
                // colour.
                view.setBackgroundColor(parent.getResources().getColor(
                        COLORS[item.sectionPosition % COLORS.length]));
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // This count must cover Item.ITEM and Item.SECTION (0 and 1), since getItemViewType
            // returns the item type directly.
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

        /**
         * These hooks do nothing here. FastScrollAdapter overrides them to record the sections for
         * its indexer.
         */
        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }


    }
}
