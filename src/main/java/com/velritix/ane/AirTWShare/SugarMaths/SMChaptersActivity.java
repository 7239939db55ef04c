/*
 * Shows the chapters of one class as a list and opens the topics screen for a tapped chapter.
 * onCreate reads the teacher, student and class extras. onStart loads chapters only while the
 * adapter is empty, and fetchChapters posts the class id through the shared Volley queue, with
 * dataLoaded parsing the reply into the adapter. The change-class menu item opens a single-choice
 * dialog; confirming it swaps class_id, retitles the bar, empties the list and fetches again.
 * Every tap forwards the same extras, plus the chosen chapter and the class-assignment flag, to
 * SMTopicsActivity.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapter;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMChaptersActivity extends ListActivity {
    private static final String URL_get_chapters = "http://www.school-server.example/app/getchapterslist.php";
    /**
     * Tag attached to each chapters request when it is queued through Extension.
     */
    private static final String request_tag = "tag_request_getchapters";

    /**
     * Identity values taken from the launching intent and passed on unchanged to SMTopicsActivity.
     */
    String teacher_id,teacher_alphanumeric_id;
    String student_alphanumeric_id;
    /**
     * Current class. It starts from the intent (0 if the extra is absent) and is replaced when a
     * class is confirmed in the dialog, after which it drives the next fetch and is forwarded on
     * taps.
     */
    int class_id;
    ListView listView;
    ArrayAdapter<JSMChapter> adapter;
    /**
     * Holds the chapters from the most recent parse; dataLoaded replaces this list, and item
     * clicks read the chapter from it by position.
     */
    List<JSMChapter> data;
    /**
     * Index in the class list chosen in the dialog; it stays -1 until showClassesDialog first sets
     * it from class_id.
     */
    int selectedClassIndex = -1;
    JSMStudent student;
    /**
     * True when the task is to be assigned to a whole class rather than one student; it is only
     * read when the intent carries that extra, otherwise it stays false.
     */
    boolean assign_class;
    /**
     * Class name forwarded together with the assignment flag; it stays null unless the
     * assign_class extra was sent.
     */
    String class_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_chapters);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        listView = getListView();
        data = new ArrayList<JSMChapter>();
        adapter = new ArrayAdapter<JSMChapter> (this, android.R.layout.simple_list_item_1, android.R.id.text1, data);
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        // get passed in data
        teacher_id = intent.getStringExtra("teacher_id");
        teacher_alphanumeric_id = intent.getStringExtra("teacher_alphanumeric_id");
        student_alphanumeric_id = intent.getStringExtra("student_alphanumeric_id");
        class_id = intent.getIntExtra("class_id", 0);
        // The student extra is required: its name is read right after this for the title and again
        // in showClassesDialog.
        student = intent.getParcelableExtra("student");// passed student object to know which student is active
        //assign task to class flag
        if(intent.hasExtra("assign_class")) {
            assign_class = intent.getBooleanExtra("assign_class", false);
            class_name = intent.getStringExtra("class");
        }

        //update the action bar title
        updateTitle(student.name, ClassesUtil.getClassNameForId(class_id));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds the topics intent from this screen's current field values, so a class
                // changed through the dialog is what gets forwarded.
                Intent intent = new Intent(SMChaptersActivity.this, SMTopicsActivity.class);
                intent.putExtra("teacher_id", teacher_id);
                intent.putExtra("teacher_alphanumeric_id", teacher_alphanumeric_id);
                intent.putExtra("student_alphanumeric_id", student_alphanumeric_id);
                intent.putExtra("class_id", class_id);
                intent.putExtra("student", student);// passed student object to know which student is active
                //get clicked chapter
                intent.putExtra("chapter", data.get(position));
                //assign task to class flag
                if(assign_class) {
                    intent.putExtra("assign_class", true);
                    intent.putExtra("class", class_name);
                }

                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item returns whatever the framework returns.
        boolean result = true;
        final int id = item.getItemId();
        if (id == R.id.change_class) {
            showClassesDialog();
        } else if (id == android.R.id.home) {
            // The up arrow acts like the back key, returning to the previous activity rather than
            // to a fixed parent.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chapters_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches only when the list is empty, so returning from the topics screen keeps the
        // loaded chapters instead of requesting them again.
        if(adapter.getCount() <= 0)
            fetchChapters();
    }

    /**
     * In class-assignment mode the title is just the class name; otherwise, with studentName S and
     * className C, it becomes "S (C)", formatted with the device locale.
     */
    final void updateTitle(String studentName, String className) {
        Extension.log("updateTitle(): studentName: " + studentName + ", className: " + className);
        final String title;
        //if you have to assign task to class and not student
        if (assign_class) {
            title = className;
        } else {
            title = String.format(Locale.getDefault(), "%s (%s)", studentName, className);
        }

        getActionBar().setTitle(title);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Parses a response of the form {"chapters": [...]}; entries that JSMChapter.parseJsonObject
     * turns into null are dropped, and the rest are appended to the adapter. Nothing is cleared
     * here, so a refetch must empty the adapter first, as the class dialog does.
     */
    final void dataLoaded(String json) {
        data = new ArrayList<JSMChapter>();
        try {
            JSONArray ar = new JSONObject(json).getJSONArray("chapters");
            for(int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMChapter chap = JSMChapter.parseJsonObject(obj);

                if(chap != null) {
                    data.add(chap);
                }
            }

            // An empty chapters array leaves the list as it was, and no message is shown for it.
            if(data.size() > 0) {
                adapter.addAll(data);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing server response (in SMChaptersActivity.java): " + jex.getMessage());
            showToast("Error getting chapters. Please try again.");
        }
    }

    final void fetchChapters() {
        // Without a connection nothing is queued and the busy indicator is never shown.
        if(!Utils.isInternetConnected(this)) {
            // no internet inform user
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            // The busy indicator is dismissed in both the success and the error listener.
            showBusy(true);

            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    SMChaptersActivity.URL_get_chapters,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            //parse the response
                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting students. Check internet connection and try again.");
                        }
                    }
            ) {
                // Volley calls getParams when it builds the POST body, so class_id is read at send
                // time, after any change made in the class dialog.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("class_id", String.valueOf(SMChaptersActivity.this.class_id));
                    params.put("get", "chapters");
                    Utils.dumpParams(URL_get_chapters, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    final void showClassesDialog() {
        final String studname = student.name;
        // Preselects the current class, so pressing Ok without a new choice reloads the same
        // class.
        selectedClassIndex = ClassesUtil.getIndexForClassId(class_id);
        //show change class dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(SMChaptersActivity.this);
        builder.setTitle("Select Class");
        builder.setSingleChoiceItems(ClassesUtil.getClassesArray(), selectedClassIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only records the choice; nothing changes until Ok is pressed.
                selectedClassIndex = which;
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the index to a name and then the name to an id, so the order of
                // ClassesUtil's class array must agree with its lookups.
                String classname = ClassesUtil.getClassNameForIndex(selectedClassIndex);

                class_id = ClassesUtil.getClassIdForClass(classname);
                // Uses the student name captured when the dialog opened.
                updateTitle(studname, classname);

                //clear old items and fetch chapters again
                adapter.clear();
                adapter.notifyDataSetChanged();
                // Called directly because onStart's empty-list check does not run again here; the
                // adapter was emptied just above, since dataLoaded only appends.
                fetchChapters();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do
            }
        });
        builder.setCancelable(true);
        AlertDialog alrtDlg = builder.create();
        alrtDlg.show();
    }

}
