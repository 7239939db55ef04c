package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

public class SchoolworkBoardsActivity extends ListActivity implements AdapterView.OnItemClickListener {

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
        setContentView(R.layout.smac_schoolwork_boards);

        //
        setTitle("SELECT BOARD");

        //
        String[] list = getResources().getStringArray(R.array.boards_array_2);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, list);

        mListView = getListView();
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    protected void onStop() {

        // Cancel pending http requests...
        Extension.cancelPendingRequests(request);

        super.onStop();
    }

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
    // Adapter.OnItemClickListener implementation...
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Get selected item
        String selectedBoard = (String) parent.getItemAtPosition(position);
        selectedBoard = selectedBoard.replace("Board","").trim();

        // Select current checkedTextView
        CheckedTextView textView = (CheckedTextView) view;
        textView.setChecked(true);

        // Call check...
        onBoardSelected(selectedBoard);
    }
    final void onBoardSelected(String selectedBoard){

        //
        Intent intent = new Intent(this, SchoolworkClassesActivity.class);
        intent.putExtra("stud_id", this.stud_id);
        intent.putExtra("stud_class", this.stud_class);
        intent.putExtra("stud_class_no", this.stud_class_no);
        intent.putExtra("board", selectedBoard);

        // start the next activity...
        startActivityForResult(intent, REQUEST_SCHOOLWORK);
    }
}
