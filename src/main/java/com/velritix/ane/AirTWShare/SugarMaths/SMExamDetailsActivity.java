/*
 * Shows one exam's type, subject, date and portion list from the JExamItem passed in the Intent,
 * and lets the user pick a new date or edit the portions. onCreate fills the labels and parses the
 * stored dd-mm-yyyy date into mDay, mMonth and mYear. doDate uses these as the picker's starting
 * point, and the picker's callback overwrites them. Portion edits go through SMExamPortionDialog.
 * onPortionSubmitted, which receives the dialog and its selection, updates examItem.portion in
 * place and redraws the portion label.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SMExamPortionDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class SMExamDetailsActivity extends FragmentActivity implements SMExamPortionDialog.PortionListener {

    public static final String KEY_EXAM_ITEM = "exam_item";
    public static final String KEY_STUDENT_ID = "key_stud_id";

    JExamItem examItem;
    TextView textDate;
    TextView textPortion;

    private boolean dataChanged = false;
    private int stud_id;

    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_exam_details);
        setTitle("Exam Details");

        Intent intent = getIntent();
        this.examItem = intent.getParcelableExtra(KEY_EXAM_ITEM);
        // The exam item extra must be present: populateData reads its fields right away and runs
        // outside the try below.
        this.stud_id = intent.getIntExtra(KEY_STUDENT_ID, 0);

        this.textDate = (TextView)findViewById(R.id.textDate);
        this.textPortion = (TextView)findViewById(R.id.textPortion);

        populateData(this.examItem);

        // A zero day or year marks no usable date, which makes doDate fall back to today.
        this.mYear = 0;
        this.mMonth = 0;
        this.mDay = 0;
        try {
            String[] date_parts = TextUtils.split(this.examItem.exam_date, "-");
            // Only a value with exactly three dash-separated parts is used; for example, a middle
            // part of 03 gives mMonth 2. A value with any other number of parts leaves all three
            // fields at 0.
            if (date_parts != null && date_parts.length == 3) {
                this.mDay = Integer.valueOf(date_parts[0]);    //dd-mm-yyyy
                // DatePickerDialog months are zero-based
                this.mMonth = Integer.valueOf(date_parts[1]) - 1;
                this.mYear = Integer.valueOf(date_parts[2]);
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public void onClickClose(View v) {
        finish();
    }

    public void onClickEditDate(View v) {
        doDate();
    }

    @Override
    public void onPortionSubmitted(SMExamPortionDialog dialog, ArrayList<String> selectedPortion) {
        dialog.dismiss();
        // The portion list is cleared and refilled rather than replaced, so the list object held
        // by examItem carries the new selection.
        this.examItem.portion.clear();
        this.examItem.portion.addAll(selectedPortion);
        setFieldStrings(R.id.textPortion, this.examItem.portion);
    }

    public void onClickEditPortions(View v) {

        SMExamPortionDialog dlg = new SMExamPortionDialog();

        Bundle args = new Bundle();
        args.putInt("key_exam_id", this.examItem.exam_id);
        args.putInt("key_stud_id", this.stud_id);
        args.putInt("key_subject_id", this.examItem.subject_id);
        // Passes the exam, student and subject ids and the current portion list to the dialog,
        // which is shown under the tag PORTIONS.
        args.putStringArrayList("key_portion", this.examItem.portion);
        dlg.setArguments(args);

        dlg.show(getSupportFragmentManager(), "PORTIONS");

    }

    //-------------------------------------------------------------------------------
    final void populateData(JExamItem exam) {
        setFieldString(R.id.textExamType, exam.examtype);
        setFieldString(R.id.textSubject, exam.subject);
        setFieldString(R.id.textDate, exam.exam_date);
        setFieldStrings(R.id.textPortion, exam.portion);
    }

    //-------------------------------------------------------------------------------
    private void setFieldString(int id, String text) {
        TextView tv = (TextView)findViewById(id);
        // A missing view is skipped silently, so a layout without one of these ids does not crash.
        if (tv != null) {
            tv.setText(text);
        }
    }


    //-------------------------------------------------------------------------------
    private void setFieldStrings(int id, Collection<? extends String> list) {
        // Joins items with newlines and no trailing newline, so Algebra and Geometry give two
        // lines. An empty list gives an empty string, which clears the label.
        String portions = "";

        boolean add_newline = false;
        for (String item : list) {
            if (add_newline) portions += "\n";
            portions += item;
            add_newline = true;
        }

        setFieldString(id, portions);
    }

    //-------------------------------------------------------------------------------
    final void doDate() {
        // Month is not checked because 0 is a valid month, January.
        if (this.mDay == 0 || this.mYear == 0) {
            final Calendar c = Calendar.getInstance();
            this.mYear = c.get(Calendar.YEAR);
            this.mMonth = c.get(Calendar.MONTH);
            this.mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker month is zero-based, so adding 1 restores the calendar month. Parts
                // are not zero-padded, so day 5 with month index 2 shows as 5-3- followed by the
                // year.
                String datestr = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                SMExamDetailsActivity.this.textDate.setText(datestr);
                // Only the label and the picker fields change here; examItem.exam_date keeps its
                // earlier value. The next doDate call opens on the newly picked date.
                SMExamDetailsActivity.this.mYear = year;
                SMExamDetailsActivity.this.mMonth = monthOfYear;
                SMExamDetailsActivity.this.mDay = dayOfMonth;
                SMExamDetailsActivity.this.dataChanged = true;
            }
        }, this.mYear, this.mMonth, this.mDay);

        datePickerDialog.show();
    }

}  // class SMExamDetailsActivity
