/*
 * Lists the schools of one city, named by the "state" and "city" parcelable extras, under pinned,
 * colour-banded letter headers with fast scroll. Each onStart calls loadSchools, which posts the
 * state and city ids. dataLoaded parses the reply into schooldata, then prepareSections picks the
 * school that opens each run of a new first character. It then builds FastScrollAdapter, whose
 * constructor walks those picks to flatten headers and schools into one list. The activity's
 * sections and MAX_SECTIONS fields carry that state between the two steps, so they must be filled
 * before the adapter is constructed.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hb.views.PinnedSectionListView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMCity;
import com.velritix.ane.AirTWShare.Models.JSMSchool;
import com.velritix.ane.AirTWShare.Models.JSMSchoolData;
import com.velritix.ane.AirTWShare.Models.JSMState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SchoolsActivity extends ListActivity {
    private static final String TAG = SchoolsActivity.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;

    /**
     * Both come from the intent in onCreate and supply the title and the ids in the request.
     */
    private JSMCity selectedCity;
    private JSMState selectedState;

    PinnedSectionListView listView;

    final private static String tag_request_schools = "tag_request_schools";

    /**
     * Parsed server reply. prepareSections expects schools with the same first character to sit
     * together. If a character appears in two separate runs, it becomes two sections, and
     * generateDataset lists every school of that character under each one.
     */
    JSMSchoolData schooldata;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sugarmaths_activity_schools2);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();

        selectedState = i.getParcelableExtra("state");
        selectedCity = i.getParcelableExtra("city");
        // For example, city "Pune" in state "Maharashtra" gives the title "Pune (Maharashtra)".
        getActionBar().setTitle(selectedCity.city_name + " ("+selectedState.state_name+")");

        listView = (PinnedSectionListView) getListView();
        // Fast scroll draws its section labels from the adapter's SectionIndexer, which
        // FastScrollAdapter provides.
        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String clickedSchool = String.valueOf(parent.getItemAtPosition(position));
                if(clickedSchool.trim().length() > 1){
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen fetches the list again and replaces
        // the adapter.
        loadSchools();
    }

    /**
     * Clears Extension.selectedSchool before returning RESULT_OK, so the caller sees no school
     * chosen here.
     */
    @Override
    public void onBackPressed() {
        Extension.selectedSchool = null;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // The action bar's up arrow takes the same path as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    final void showBusy(boolean flag){
        if(flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
     }

    /**
     * The order matters: prepareSections must fill sections and MAX_SECTIONS before the adapter is
     * constructed, because the SimpleAdapter constructor calls generateDataset, which reads both.
     * Header rows use the platform's simple_list_item_activated_1 layout.
     */
    final void dataLoaded(String json){
        schooldata = JSMSchoolData.parseJson(json);
        prepareSections();

        adapter = new FastScrollAdapter(this, android.R.layout.simple_list_item_activated_1,
                android.R.id.text1);

        listView.setAdapter(adapter);
   }

    /**
     * With no connection it shows a toast and returns. Otherwise it posts get=schoolinfo with the
     * state and city ids, and a successful reply goes to dataLoaded.
     */
    final void loadSchools(){
        if(!Utils.isInternetConnected(this)){
            Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        showBusy(true);
        StringRequest request = new StringRequest(Request.Method.POST,
                "http://www.learning-portal.example/api/get_schoollist.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                showBusy(false);
                dataLoaded(response);
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                showBusy(false);
                Toast.makeText(SchoolsActivity.this, "Error communicating with server!\nPlease check your internet and try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("get", "schoolinfo");
                params.put("state_id", String.valueOf(selectedState.state_id));
                params.put("city_id", String.valueOf(selectedCity.city_id));

                Utils.dumpParams("http://www.learning-portal.example/api/get_schoollist.php", params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, request, tag_request_schools, false);
    }

    public void onSchoolClicked(JSMSchool school){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with this request code and result code 1 is passed back up: this activity
        // returns 1 and closes.
        if(requestCode == 114 && resultCode == 1){
            setResult(1);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    SimpleAdapter adapter;
    /**
     * Opens a new section each time a school's first character differs from the previous one, and
     * counts the sections in MAX_SECTIONS. For example, Alpha, Apex, Beta gives sections [Alpha,
     * Beta] and MAX_SECTIONS 2. The comparison is case-sensitive, so "apple" and "Apple" start
     * different sections.
     */
    final void prepareSections(){
        sections = new ArrayList<>();
        MAX_SECTIONS = 0;
        // Seeding lastc before the loop lets the first school open a section whenever its first
        // character differs from this seed.
        char lastc = 64;
        for(JSMSchool s : schooldata.schools){
            char c = s.school_name.charAt(0);
            if(lastc != c){
                sections.add(s);
                ++MAX_SECTIONS;
                lastc = c;
            }
        }

        Extension.log("MAX_SECTIONS: " + MAX_SECTIONS);
    }

    //PREPARE FAST SCROLL
    static class Item {

        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public final int type;

        public final JSMSchool school;

        public int listPosition;
        public int sectionPosition;

        public Item(int type, JSMSchool s) {
            this.type = type;
            this.school = s;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default view shows toString in text1, so a header shows the first
            // character of the school that opens its section.
            return type == SECTION ? school.school_name.substring(0, 1) : school.school_name;
        }
    }

    /**
     * The SimpleAdapter constructor runs generateDataset, which calls the two hooks overridden
     * here before this class's own constructor body runs. The sections array survives because the
     * field has no initializer that would reset it afterwards.
     */
    private class FastScrollAdapter extends SimpleAdapter implements SectionIndexer{

        private Item[] sections;

        public FastScrollAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override protected void prepareSections(int sectionsNumber) {
            sections = new Item[sectionsNumber];
        }

        @Override protected void onSectionAdded(Item section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        @Override
        public Item[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // An out-of-range section is clamped to the last one; with 3 sections, a request for 5
            // returns the position of section 2.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A position past the end is clamped to the last row before its section is looked up.
            if (position >= getCount()) {
                position = getCount() - 1;
            }

            return ((Item)getItem(position)).sectionPosition;
        }
    }

    private class SimpleAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Header backgrounds cycle by sectionPosition modulo 4; for example, section 5 gets index
         * 1, orange_light.
         */
        private final int[] COLORS = new int[] { R.color.green_light, R.color.orange_light,
                R.color.blue_light, R.color.red_light };

        public SimpleAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataset();
        }

        /**
         * For each section it adds a header, then scans every school for the same first character,
         * so the cost is sections times schools. For example, Alpha, Apex, Beta gives header A
         * (list 0, section 0), Alpha 1, Apex 2, header B (list 3, section 1), Beta 4.
         */
        public void generateDataset() {
            int sectionPosition = 0, listPosition = 0;
            prepareSections(MAX_SECTIONS);
            for (int i = 0; i < MAX_SECTIONS; i++) {
                Item section = new Item(Item.SECTION, getSectionSchool(i));
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionPosition);
                add(section);

                Iterator<JSMSchool> iterator = schooldata.schools.iterator();
                while (iterator.hasNext()) {
                    JSMSchool s = iterator.next();
                    if(s.school_name.charAt(0) == getSectionSchool(i).school_name.charAt(0)) {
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
            Item item = getItem(position);
            return item.type == Item.SECTION ? getSectionView(position, convertView, parent)
                    : getItemView(position, convertView, parent);
        }

        private View getSectionView(int position, View convertView, ViewGroup parent) {
            // The recycled view here is always a header view, because getItemViewType keeps
            // headers and school rows in separate recycle pools.
            TextView view = (TextView) super.getView(position, convertView, parent);

            view.setTextColor(Color.DKGRAY);
            view.setTag("" + position);

            Item item = getItem(position);
            if (item.type == Item.SECTION) {
                view.setBackgroundColor(parent.getResources().getColor(COLORS[item.sectionPosition % COLORS.length]));
            }

            return view;
        }

        public View getItemView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if(v == null){
                v = LayoutInflater.from(SchoolsActivity.this).inflate(R.layout.sugarmaths_list_item_school, parent, false);
                holder = new ViewHolder();
                holder.setup(v);
                v.setTag(holder);
            }else{
                holder = (SchoolsActivity.ViewHolder) v.getTag();
            }

            Item item = getItem(position);
            holder.setData(item.school);

            return v;
        }

        @Override
        public int getViewTypeCount() {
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
         * Empty hooks in the base class; FastScrollAdapter overrides both to build its section
         * index.
         */
        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }
    }

    private class ViewHolder{
        TextView tvSchool;
        TextView tvBranch;

        /**
         * Looks up the name and branch views once per inflated row, and setData fills them on each
         * bind.
         */
        public void setup(View view){
            tvSchool = (TextView) view.findViewById(R.id.school_name);
            tvBranch = (TextView) view.findViewById(R.id.school_address);
        }

        public void setData(JSMSchool school){
            tvSchool.setText(school.school_name);
            tvBranch.setText(school.branch);
        }
    }

    /**
     * Index i holds the school that opens section i, matching sectionPosition i in the adapter.
     * The field is rebuilt on every prepareSections call.
     */
    List<JSMSchool> sections = null;
    int MAX_SECTIONS = 0;
    final int getMaxSections(){
        return MAX_SECTIONS;
    }

    final JSMSchool getSectionSchool(int index){
        return sections.get(index);
    }

}
