package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolworkSubjectsActivity;

public class SchoolworkClassesActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private static final String URL_update_board = "http://www.learning.example/app/update_studentboard.php";
    private static final String request = "tag_request";

    private int stud_id;
    private String stud_class;
    private int stud_class_no;

    ArrayAdapter<String> mAdapter;
    ListView mListView;

    private static final int REQUEST_SCHOOLWORK = 36006;

    //
    //
    //
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        Intent intent = getIntent();
        // passed parameters
        this.stud_id        = intent.getIntExtra("stud_id",0);
        this.stud_class     = intent.getStringExtra("stud_class");
        this.stud_class_no  = intent.getIntExtra("stud_class_no",0);

        //
        setContentView(R.layout.smac_schoolwork_classes);

        //
        setTitle("SELECT CLASS");

        //
        String[] list = getResources().getStringArray(R.array.ce_classes_array);
        mAdapter = new ArrayAdapter<String>(this, R.layout.smli_single_line, R.id.text1, list);

        mListView = getListView();
        setListAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }


    protected void onStop() {

        // Cancel pending http requests...
        Extension.cancelPendingRequests(request);

        super.onStop();
    }

    //
    //
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == REQUEST_SCHOOLWORK) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                //
                setResult(RESULT_OK);
                finish();
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //
    // Adapter.OnItemClickListener implementation
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Get selected item
        String selectedClass = (String) parent.getItemAtPosition(position);

        // Call check...
        onClassSelected(selectedClass);
    }

    final void onClassSelected(String selectedClass){

        //
        Intent intent = new Intent(this, SMSchoolworkSubjectsActivity.class);
        intent.putExtra("stud_id", this.stud_id);
        intent.putExtra("stud_class", selectedClass);
        intent.putExtra("stud_class_no", this.stud_class_no);

        // start the next activity...
        startActivityForResult(intent, REQUEST_SCHOOLWORK);
    }
}
