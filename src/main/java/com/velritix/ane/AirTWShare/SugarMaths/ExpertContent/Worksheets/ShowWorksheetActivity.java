/*
 * Shows one worksheet or lesson plan passed in the launching intent, and lets the user edit it,
 * download its response or view its images. onCreate reads the student id, action type and
 * parcelled worksheet, then processWorksheet fills the fields and sets which controls appear based
 * on the worksheet's status. Edit starts EditWorksheetActivity for a result. An OK result carrying
 * a worksheet replaces the field and re-runs processWorksheet, so the screen reflects the edit.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Locale;

public class ShowWorksheetActivity extends FragmentActivity {
    /**
     * Request code matched in onActivityResult to recognise the edit screen's reply.
     */
    private static final int CODE_EDIT_WORKSHEET = 1;

    private int stud_id;
    private int action_type;
    /**
     * Set from the intent and replaced after a successful edit; every method here dereferences it,
     * so the intent must carry a worksheet.
     */
    private JWorksheet worksheet;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_show_worksheet);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);
        action_type = intent.getIntExtra("action_type",WorksheetsActivity.ACTION_TYPE_WORKSHEETS);
        worksheet = intent.getParcelableExtra("worksheet");

        // Any action type other than the worksheets value is titled as a lesson plan.
        setTitle(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS ? "Worksheet" : "Lesson Plan");

        processWorksheet();
    }

    private void processWorksheet(){
        populateWorksheet();

        ViewGroup edit = findViewById(R.id.editLayout);
        // Status is compared ignoring case, so "PENDING" also counts; only pending items can be
        // edited.
        if(worksheet.status.equalsIgnoreCase("pending")){
            edit.setVisibility(View.VISIBLE);
        }
        else{
            edit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CODE_EDIT_WORKSHEET && resultCode == RESULT_OK){
            JWorksheet new_worksheet = data.getParcelableExtra("worksheet");
            // A missing worksheet in an OK result leaves the current one on screen.
            if(new_worksheet != null){
                worksheet = new_worksheet;
                processWorksheet();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getProperClass(String className){
        // Adds the prefix only when it is absent: "8" becomes "Class-8", while "Class 8" is kept
        // as it is.
        return className.startsWith("Class") ? className : ("Class-" + className);
    }

    private void populateWorksheet(){
        this.setFieldText(R.id.textBoard,worksheet.board);
        this.setFieldText(R.id.textClass,getProperClass(worksheet.classname));
        this.setFieldText(R.id.textSubject,worksheet.subject);
        this.setFieldText(R.id.textChapter,worksheet.chapter);
        this.setFieldText(R.id.textExplanation,worksheet.message);
        this.setFieldText(R.id.textDate,worksheet.date);

        Button btnDownload = findViewById(R.id.btnDownload);

        // A pending item has no response yet, so the download button is hidden and the response
        // label reads "Pending"; otherwise the label is hidden and download is offered.
        if(worksheet.status.equalsIgnoreCase("pending")){
            this.setFieldText(R.id.textResponse,"Pending");
            btnDownload.setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.textResponse).setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
        }

        this.setFieldText(R.id.textImageCount
                ,String.format(Locale.getDefault(),"%d images added",worksheet.image_count));
        // With image_count 0 the label still reads "0 images added", but the view-images button is
        // hidden.
        int visibility = worksheet.image_count <= 0 ? View.GONE : View.VISIBLE;

        findViewById(R.id.btnViewImages).setVisibility(visibility);

    }

    private void setFieldText(int id,String text){
        TextView tv = findViewById(id);
        // A lookup that finds no view is skipped, so a layout without one of these ids does not
        // crash.
        if(tv != null){
            tv.setText(text);
        }
    }

    public void onClickDownload(View view){
        // An empty url means the response is not ready yet, so a message is shown instead of
        // opening it.
        if(worksheet.url.isEmpty()){
            Utils.showMessage(this,"Error","Response data is not available at the moment. Please try again later.");
        }
        else{
            Utils.openUrl(this,worksheet.url);
        }
    }

    public void onClickEdit(View view){
        Intent intent = new Intent(this,EditWorksheetActivity.class);
        intent.putExtra("stud_id",stud_id);
        intent.putExtra("action_type",action_type);
        intent.putExtra("worksheet",worksheet);
        startActivityForResult(intent,CODE_EDIT_WORKSHEET);
    }

    public void onClickViewImages(View view){
        Intent intent = new Intent(this,ImagesActivity.class);
        intent.putExtra("stud_id",stud_id);
        // Only the student id and the worksheet id are passed here, not the parcelled worksheet.
        intent.putExtra("worksheet_id",worksheet.worksheet_id);
        startActivity(intent);
    }
}
