package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class step of the school information: the school comes in the "school" extra, the picked class
 * goes to Extension.selectedClass and SMSectionsActivity asks the section and saves it all. Returns
 * RESULT_OK once the section screen has saved.
 */
public class SMClassesActivity extends ListActivity
{
    private static final String EVENTVAR = "class_selected";
    private static final int REQUEST_SECTIONS = 20115;

    private List<String> classesList;
    private JSchool school;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugarmaths_activity_sections);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("SELECT CLASS");

        school = getIntent().getParcelableExtra("school");

        TextView tv;
        // Show school name and address.
        tv = (TextView) findViewById(R.id.tvSchoolname);
        if (school != null) {
            tv.setText(school.school_name);
        }
        else {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.textView);
        if (school != null) {
            tv.setText(school.school_address);
        }

        // GET CLASSES LIST FROM XML.
        readClasses();

        listView = getListView();
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, classesList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onClassSelected(classesList.get(position));
            }
        });
    }

    // Reading classes as string-array from resources.
    private final void readClasses()
    {
        String[] data = getResources().getStringArray(R.array.classes);
        classesList = new ArrayList<>();
        for (int i = 0; i < data.length; i++)
            // The array starts with the "-- SELECT CLASS --" placeholder of the spinners; it is no class.
            if (!data[i].startsWith("--"))
                classesList.add(data[i]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        Utils.trackEvent(this, EVENTVAR, "0");
        setResult(RESULT_CANCELED);
        finish();
    }

    final void onClassSelected(String className)
    {
        Utils.trackEvent(this, EVENTVAR, "1");
        Extension.selectedClass = className;

        Intent intent = new Intent(this, SMSectionsActivity.class);
        if (school != null) {
            intent.putExtra("school_name", school.school_name);
        }
        intent.putExtra("class", className);
        startActivityForResult(intent, REQUEST_SECTIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The section screen saves the school information; its success closes this step too.
        if (requestCode == REQUEST_SECTIONS && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
