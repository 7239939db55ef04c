/*
 * Last step of choosing a school: lists class sections from a string-array resource and, once the
 * user confirms, posts the whole selection to the server. The selection lives in static fields of
 * Extension (student id, country, school, board, class), filled by earlier screens. This screen
 * adds the section and reads the rest. A confirmation dialog shows school, class and section;
 * Continue uploads, and on success it sends a SCHOOLINFO_COMPLETED status event through
 * Extension's context and finishes with RESULT_OK. Going back, by key or action bar, finishes with
 * RESULT_CANCELED. Utils.trackEvent records each choice as "1" and each back-out as "0".
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSectionsActivity extends ListActivity
{
    /**
     * Event name recorded with "1" when a section is tapped and "0" when the screen is left with
     * back.
     */
    private static final String EVENTVAR = "section_selected";
    /**
     * Event name recorded with "1" for Continue and "0" for Back in the confirmation dialog.
     */
    private static final String EVENTVAR_FINAL_SELECTION = "final_selection";

    private List<String> sectionsList;
    ListView listView;
    private static final String URL_save_school = "https://www.school-api.example/app/save_student_schoolinfo.php";
    /**
     * Tag given to the upload request in the shared Volley queue.
     */
    private static final String tag_request_senddata = "tag_request_senddata";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugarmaths_activity_sections);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("SELECT SECTION");

        Intent intent = getIntent();
        TextView tv;
        // Show school name.
        tv = (TextView) findViewById(R.id.tvSchoolname);
        // The school name label is hidden when no name was passed. The class label keeps its
        // layout text unless a class extra is present.
        if (intent.hasExtra("school_name")) {
            tv.setText(intent.getStringExtra("school_name"));
        }
        else {
            tv.setVisibility(View.GONE);
        }

        if (intent.hasExtra("class")) {
            tv = (TextView) findViewById(R.id.textView);
            tv.setText(intent.getStringExtra("class"));
        }

        // GET SECTIONS LIST FROM XML.
        readSections();

        // List Activity.
        listView = getListView();
        // The adapter and the click handler both use sectionsList, so a tapped position maps
        // straight to its section string.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sectionsList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String section = sectionsList.get(position);
                onSectionSelected(section);
            }
        });

    }

    // Reading sections as string-array from resources.
    private final void readSections()
    {
        String[] data;
        // Copies the resource array into a mutable list, in resource order.
        data = getResources().getStringArray(R.array.sections);
        sectionsList = new ArrayList<>();
        for (int i = 0; i < data.length; i++)
            sectionsList.add(data[i]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // app icon in action bar clicked; go home
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow goes through onBackPressed, so both ways out record "0"
            // and return RESULT_CANCELED.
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

    final void onSectionSelected(final String sectionName)
    {
        Utils.trackEvent(this, EVENTVAR, "1");
        // The section is stored before the dialog opens, so it stays set even if the user backs
        // out; a later tap overwrites it.
        Extension.selectedSection = sectionName;

        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.sugarmaths_dialog_confirmation, null);
        dialog.setContentView(view);
        dialog.setTitle(R.string.label_you_have_selected);

        TextView tv;
        tv = (TextView) view.findViewById(R.id.tvSchoolname);
        // Reads the school chosen on an earlier screen; Extension.selectedSchool has to be set
        // before this runs.
        tv.setText(Extension.selectedSchool.school_name);
        tv = (TextView) view.findViewById(R.id.tvClassSection);
        tv.setText(Extension.selectedClass);
        // The section is appended unless it reads "no section" or "not listed", ignoring case. For
        // example, class "5" with section "B" shows "5, B", while "No Section" leaves just "5".
        // The section is still uploaded as chosen.
        if (Extension.selectedSection != null && Extension.selectedSection != null &&
                !Extension.selectedSection.equalsIgnoreCase("no section") &&
                !Extension.selectedSection.equalsIgnoreCase("not listed")) {
            tv.setText(tv.getText().toString() + ", " + Extension.selectedSection);
        }

        Button btn;
        btn = (Button) view.findViewById(R.id.btnBack);
        // Back only closes the dialog, so the user can tap another section.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Utils.trackEvent(SMSectionsActivity.this, EVENTVAR_FINAL_SELECTION, "0");
                dialog.dismiss();
            }
        });

        btn = (Button) view.findViewById(R.id.btnContinue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The dialog is closed before the upload so the busy indicator is not shown behind
                // it.
                dialog.dismiss();
                Utils.trackEvent(SMSectionsActivity.this, EVENTVAR_FINAL_SELECTION, "1");
                sendDataToServer(); // start uploading data
            }
        });
        dialog.show();
    }

    final void showBusy(boolean flag)
    {
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    // Uploading data to server.
    final void sendDataToServer()
    {
        // Without a connection nothing is sent; the user has to confirm a section again to retry.
        if (!Utils.isInternetConnected(this)) {
            Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
            return; // check internet connection
        }
        showBusy(true);

        StringRequest request = new StringRequest(Request.Method.POST, URL_save_school,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        showBusy(false);

                        // The response body is only logged. The status event reports completion to
                        // the extension's host before this screen closes with RESULT_OK.
                        Extension.getContext().dispatchStatusEventAsync("SCHOOLINFO_COMPLETED", "SUCCESS");
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showBusy(false);
                        // On failure the screen stays open, so the user can retry by choosing a
                        // section again.
                        Toast.makeText(SMSectionsActivity.this,
                                "Error communicating with server!\nPlease check your internet and try again.",
                                Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Every value is read from the Extension statics when Volley builds the body, not
                // when the user confirmed. Latitude and longitude go as String.valueOf text.
                Map<String, String> params = new HashMap<String, String>();
                params.put("saveschoolinfo", "yes");
                params.put("stud_id", Extension.studentId);
                params.put("ipcountry", Extension.selectedCountry);
                // School Info
                params.put("school_id", Extension.selectedSchool.school_id);
                params.put("school_name", Extension.selectedSchool.school_name);
                params.put("school_address", Extension.selectedSchool.school_address);
                params.put("school_phonenumber", Extension.selectedSchool.school_phonenumber);
                params.put("latitude", String.valueOf(Extension.selectedSchool.latitude));
                params.put("longitude", String.valueOf(Extension.selectedSchool.longitude));

                // Board, Class, Section
                // The board is known only once selectBoard has run; Volley refuses a null value.
                params.put("board", Extension.selectedBoard != null ? Extension.selectedBoard : "");
                params.put("class", Extension.selectedClass);
                params.put("section", Extension.selectedSection);

                params.put("locationFound", String.valueOf(Extension.currentLocationFound));
                params.put("isSchool", String.valueOf(Extension.isSchool));

                // log params before sending to server.
                Utils.dumpParams(URL_save_school, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, request, tag_request_senddata, false);
    }// end sendDataToServer().
}//class
