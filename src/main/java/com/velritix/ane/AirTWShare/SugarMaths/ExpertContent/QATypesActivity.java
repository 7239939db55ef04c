/*
 * Shows the expert-content question types in a list, each with a count fetched from a server, and
 * opens the content screen for the type that is tapped. onCreate reads the student id, chapter and
 * subject from the launching intent, builds the list from ExpertContentTypes.getContentTypes() and
 * posts a count request through Volley. The response fills the shared counts array, and the
 * adapter reads it by row position when drawing. Each tap starts SMQuestionAnswersActivity for a
 * result under REQUEST_CODE_QA, and when that activity returns a new count request is sent.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMQuestionAnswersActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QATypesActivity
        extends ListActivity
        implements AdapterView.OnItemClickListener {

    ListView mListView;
    TypesAdapter mAdapter;

    private static final String request_tag = "tag_request_count";
    private static final String URL_get_count = "http://www.quizserver.example/app/get_expertcontenttype_counts.php";

    /**
     * Holds one count per list row, in the same order as getContentTypes(). A value stays 0 until
     * a response arrives, or when the response lacks that key.
     */
    private int[] counts = new int[] {0,0,0,0,0};

    int stud_id;
    JSMChapterEx1 chapter;
    String subject_name;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // stud_id falls back to 0 when the extra is absent. The chapter extra must be present
        // because requestData reads its chapter_id.
        stud_id = i.getIntExtra("stud_id", 0);
        chapter = i.getParcelableExtra("chapter");
        subject_name = i.getStringExtra("subject_name");
        setContentView(R.layout.smac_qatypes);
        setTitle("QUESTION TYPE");
        mListView = getListView();
        mAdapter = new TypesAdapter(this, R.layout.smli_qa_types, R.id.text1, ExpertContentTypes.getContentTypes());
        setListAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The adapter is in place before the request is sent, so the rows first show zeros and are
        // redrawn when dataLoaded notifies the adapter.
        requestData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the counts whatever the result code is, so leaving with the back button also
        // refreshes them.
        if (requestCode == REQUEST_CODE_QA){
            requestData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the position back to a type name through the same array the adapter shows, then to
        // its numeric constant. A constant outside the five cases does nothing.
        String qtype = ExpertContentTypes.getContentTypes()[position];
        int t = ExpertContentTypes.getType(qtype);
        switch (t){
            // The three free-text types go through doLongAndShortAnswers, which checks the type
            // again. True/false and MCQ go straight to gotoAddContent. Both paths start the same
            // activity with the same extras.
            case ExpertContentTypes.SHORT_ANSWER:
                // goto content entry
                doLongAndShortAnswers(qtype);
                break;
            case ExpertContentTypes.LONG_ANSWER:
                // goto content entry
                doLongAndShortAnswers(qtype);
                break;
            case ExpertContentTypes.FILL_BLANKS:
                // goto content entry
                doLongAndShortAnswers(qtype);
                break;
            case ExpertContentTypes.TRUE_FALSE:
                // goto content entry
                gotoAddContent(qtype);
                break;
            case ExpertContentTypes.MCQ:
                // goto content entry
                gotoAddContent(qtype);
                break;
        }
    }

    // ************ Utility methods ********************
    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown before each request and dismissed in both the success and the error callback. The
     * no-connection path never shows it.
     */
    final void showBusy(boolean flag){
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void showMessage(String title, String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void requestData() {
        // Without a connection only a toast appears. No request is queued and the counts keep
        // their previous values.
        if (!Utils.isInternetConnected(QATypesActivity.this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_get_count,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            dataLoaded(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("chapter_id", String.valueOf(chapter.chapter_id));
                    params.put("getcounts", "yes");
                    Utils.dumpParams(URL_get_count, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    /**
     * Reads one integer per key with optInt, so a missing or non-numeric key gives 0. For example,
     * {"mcq":3,"short_answer":5} gives the counts 5, 0, 0, 0, 3. Invalid JSON leaves the counts
     * unchanged and shows the parser's message in a dialog.
     */
    final void dataLoaded(String json){
        try {
            JSONObject root = new JSONObject(json);
            // The key order must match the order of getContentTypes(), because counts[i] is drawn
            // on row i.
            String qTypes[] = new String[] {
                    "short_answer",
                    "long_answer",
                    "fill_in_the_blanks",
                    "true_or_false",
                    "mcq"
            };
            for (int i = 0; i < qTypes.length; i++) {
                counts[i] = root.optInt(qTypes[i], 0);
            }
            // Redraws the rows so that getView picks up the new counts.
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            Extension.log(msg);
            showMessage("Error", msg);
        }
    }

    /**
     * Acts only for the short-answer, long-answer and fill-in-the-blanks types; any other type is
     * ignored.
     */
    final void doLongAndShortAnswers(String qType){
        int t = ExpertContentTypes.getType(qType);
        if (t == ExpertContentTypes.SHORT_ANSWER || t == ExpertContentTypes.LONG_ANSWER || t == ExpertContentTypes.FILL_BLANKS) {
            Intent intent = new Intent(this, SMQuestionAnswersActivity.class);
            intent.putExtra("stud_id", stud_id);
            intent.putExtra("chapter", chapter);
            intent.putExtra("question_type", qType);
            intent.putExtra("subject_name", subject_name);
            startActivityForResult(intent, REQUEST_CODE_QA);
        }
    }
    final void gotoAddContent(String contentType){
        Intent intent = new Intent(this, SMQuestionAnswersActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("chapter", chapter);
        intent.putExtra("question_type", contentType);
        intent.putExtra("subject_name", subject_name);
        startActivityForResult(intent, REQUEST_CODE_QA);
    }

    /**
     * Used by both launch methods and checked in onActivityResult.
     */
    private final static int REQUEST_CODE_QA = 36005;

    // ************** Inner Class **********
    private class TypesAdapter extends ArrayAdapter<String>{

        int textId;
        int color_2;
        public TypesAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull String[] objects) {
            super(context, resource, textViewResourceId, objects);
            // Kept so that getView can find the name view again.
            textId = textViewResourceId;
            color_2 = ContextCompat.getColor(context, R.color.sm_red);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // The superclass has already set this text from the item, so this sets the same value
            // again.
            TextView v = (TextView) view.findViewById(textId);
            String text = getItem(position);
            v.setText(text);

            // counts
            TextView textCount = (TextView) view.findViewById(R.id.textCount);
            // counts has five slots, so every row position must be below five.
            textCount.setText(String.valueOf(counts[position]));

            return view;
        }
    }

}
