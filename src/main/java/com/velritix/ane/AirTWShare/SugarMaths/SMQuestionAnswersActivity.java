/*
 * Loads the expert-content questions stored for one student, chapter and question type from a
 * server with a Volley POST, and lists them with one of two adapters picked by content type.
 * onStart starts the fetch only while mData is null. dataLoaded parses the JSON reply into mData,
 * and an empty result opens the add screen at once. Adding and editing both launch SMQAActivity
 * for a result; RESULT_OK clears mData and fetches again, and any other result shows the empty
 * layout if nothing is loaded. onStop cancels the tagged request and dismisses the busy indicator.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ExpertContentTypes;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSchoolworkQuestion;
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

public class SMQuestionAnswersActivity extends FragmentActivity {
    private static final String URL_get_qa_ec = "http://www.learning-server.example/api/get_expertcontent_quesans.php";
    /**
     * Tag passed to the request queue with each fetch, so that onStop can cancel exactly this
     * screen's pending request.
     */
    private static final String request_tag_get_qa = "tag_get_qa";

    /**
     * Request code for both the add and the edit launches; onActivityResult reacts only to this
     * value.
     */
    private static final int REQUEST_CODE_QA = 0x8CA5;

    /**
     * stud_id, chapter, qType and subject_name come from the launching intent and are forwarded
     * unchanged to SMQAActivity and to the request parameters.
     */
    private int stud_id;
    private String subject_name;
    private JSMChapterEx1 chapter;
    private String qType;
    /**
     * Numeric form of qType from ExpertContentTypes.getType; dataLoaded uses it to choose the
     * adapter and row layout.
     */
    private int contentType;

    private Button btnQuestionAnswer;
    private ListView mListView;
    LinearLayout emptyLayout;
    Handler mHandler;

    /**
     * Null means "not loaded yet"; onStart fetches only in that state, and onActivityResult resets
     * it to null before reloading.
     */
    List<JSchoolworkQuestion> mData;

    private ArrayAdapter<JSchoolworkQuestion> mAdapter;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_qas);

        final Intent intent = getIntent();
        // Falls back to 0 when the launcher did not supply stud_id.
        stud_id = intent.getIntExtra("stud_id", 0);
        // The caller must supply a "chapter" extra: it is dereferenced at once for the title and
        // later for the chapter_id parameter.
        chapter = intent.getParcelableExtra("chapter");
        qType = intent.getStringExtra("question_type");
        subject_name = intent.getStringExtra("subject_name");

        contentType = ExpertContentTypes.getType(qType);
        // For example, chapter_name "Fractions" with qType "MCQ" gives the title "Fractions
        // (MCQ)".
        final String title = String.format(Locale.getDefault(), "%s (%s)", chapter.chapter_name, qType);
        setTitle(title);

        mListView = (ListView) findViewById(R.id.listQuestionAnswers);
        emptyLayout = (LinearLayout)findViewById(R.id.layoutEmpty);
        // Stays hidden until onActivityResult finds that no questions are loaded.
        emptyLayout.setVisibility(View.GONE);

        mData = null;

        btnQuestionAnswer = (Button)findViewById(R.id.btnAddQuestionAnswer);
        btnQuestionAnswer.setText("Add " + qType);
        // Stays hidden until dataLoaded has parsed at least one question.
        btnQuestionAnswer.setVisibility(View.GONE);
        // Created on the main thread, so it posts to the main looper; dataLoaded uses it for the
        // delayed scroll.
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the user comes back to a loaded screen, the list is kept as it is and no second
        // request is made.
        if( mData == null ) {
            requestData();
        }
    }

    @Override
    protected void onStop() {
        // Cancelling here stops a late reply from updating a stopped screen; a cancelled fetch
        // leaves mData null, so the next onStart asks again.
        Extension.cancelPendingRequests(request_tag_get_qa);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_CODE_QA) {
            if (resultCode == Activity.RESULT_OK) {
                // The add or edit succeeded, so the list is dropped and loaded again to show the
                // change.
                mData = null;
                requestData();
                return;
            } else {
                // The user backed out without saving. If nothing is loaded, the empty layout is
                // shown, and the ListView displays it in place of the list while its adapter is
                // empty or null.
                if( mData == null || mData.size() < 1 ) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    mListView.setEmptyView(emptyLayout);
                }
            }
        }

        // Other request codes and the non-OK path reach super; the OK path has already returned.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * dataLoaded also calls this with a null view when the server returns no questions; the view
     * argument is never read.
     */
    public void onClickAddQuestionAnswer(View view) {
        final Intent intent = new Intent(this, SMQAActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("chapter", chapter);
        intent.putExtra("question_type", qType);
        intent.putExtra("subject_name", subject_name);
        startActivityForResult(intent, REQUEST_CODE_QA);
    }

    /**
     * Sends the item itself as "qa_item" and uses the item's own content_type instead of this
     * screen's qType.
     */
    public void onClickEditQuestionAnswer(JSchoolworkQuestion item) {
        final Intent intent = new Intent(this, SMQAActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("chapter", chapter);
        intent.putExtra("qa_item", item);
        intent.putExtra("question_type", item.content_type);
        intent.putExtra("subject_name", subject_name);
        startActivityForResult(intent, REQUEST_CODE_QA);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Dismissable dialog with a single Ok button; dataLoaded uses it to show JSON parse errors.
     */
    final void showMessage( String title, String msg ) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    final void requestData() {
        // When offline, the toast is shown and no busy indicator or request is started. mData
        // stays null, so the next onStart tries again.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        // Volley delivers both listeners on the main thread, so they can update views directly.
        StringRequest req = new StringRequest(Request.Method.POST,
                URL_get_qa_ec,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error getting data. Check internet connection and try again.");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("content_type", qType);
                params.put("getquesans", "yes");
                Utils.dumpParams(URL_get_qa_ec, params);
                return params;
            }
        };

        // Queued under request_tag_get_qa, the tag that onStop cancels.
        Extension.addToRequestQueue(this, req, request_tag_get_qa, false);
    }

    final void dataLoaded(String json) {
        // mData becomes non-null before parsing begins, so even a failed parse stops onStart from
        // fetching again.
        mData = new ArrayList<JSchoolworkQuestion>();
        try {
            final JSONObject jobj = new JSONObject(json);
            // Throws JSONException when "questions" is missing or is not an array; the catch below
            // shows the message in a dialog.
            final JSONArray ar = jobj.getJSONArray("questions");
            for( int i=0; i<ar.length(); ++i) {
                JSchoolworkQuestion q = JSchoolworkQuestion.parseJsonObject(ar.getJSONObject(i));
                // Entries for which parseJsonObject returns null are left out, so mData can be
                // shorter than the array.
                if( q != null ) {
                    mData.add(q);
                }
            }

            // The Add button appears only beside a non-empty list; an empty list goes straight to
            // the add screen instead.
            btnQuestionAnswer.setVisibility(mData.size() > 0 ? View.VISIBLE : View.GONE);

            if( mData.size() > 0 ) {
                // content types 0-3 are plain question/answer lists, 4 is multiple choice
                if (contentType == ExpertContentTypes.SHORT_ANSWER || contentType == ExpertContentTypes.LONG_ANSWER) {
                    int listitem_res = R.layout.smli_fill_in_the_blanks_ex;
                    mAdapter = new QAAdapter(this, listitem_res, mData, contentType);
                } else if( contentType == ExpertContentTypes.FILL_BLANKS || contentType == ExpertContentTypes.TRUE_FALSE) {
                    int listitem_res = R.layout.smli_fill_in_the_blanks_ex;
                    mAdapter = new QAAdapter(this, listitem_res, mData, contentType);
                } else if (contentType == ExpertContentTypes.MCQ) {
                    mAdapter = new McqAdapter(this, mData);
                }


                mListView.setAdapter(mAdapter);
                // After 500 ms the list scrolls toward its end, which shows the newest items.
                // runOnUiThread runs its body immediately because the handler already runs on the
                // main thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.smoothScrollToPosition(mAdapter.getCount());
                            }
                        });
                    }
                }, 500);
            } else {
                // No questions yet, so the add screen opens directly; its result comes back
                // through onActivityResult.
                onClickAddQuestionAnswer(null);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            Extension.log(msg);
            showMessage("Error", msg);
        }
    }

    /**
     * Holds the views found in one recycled QA row, so getView does not search the layout on every
     * bind.
     */
    private class ViewHolder {
        private int contentType;
        public TextView textSlno;
        public ImageView btnEdit;
        public TextView textQuestion;
        public TextView textAnswer;

        public ViewGroup layoutExplanation;
        public TextView textExplanation;

        public ViewHolder( View parent, int contentType ) {
            textSlno = (TextView)parent.findViewById(R.id.textSlno);
            btnEdit = (ImageView)parent.findViewById(R.id.btnEdit);
            textQuestion = (TextView)parent.findViewById(R.id.textQuestion);
            textAnswer = (TextView)parent.findViewById(R.id.textAnswer);
            this.contentType = contentType;

            layoutExplanation = (ViewGroup)parent.findViewById(R.id.layoutExplanation);
            textExplanation = (TextView)parent.findViewById(R.id.textExplanation);

            // The explanation block starts hidden; populateData shows it only when there is text.
            layoutExplanation.setVisibility(View.GONE);
        }

        public void populateData( JSchoolworkQuestion data, int position ) {
            // Serial numbers start at 1: position 0 shows "1".
            textSlno.setText(String.valueOf(position+1));
            textQuestion.setText(data.question);
            textAnswer.setText(data.answer);
            textExplanation.setText(data.explanation);
            // explanation must not be null. An empty string hides the block, and any other text
            // shows it.
            int vis = data.explanation.isEmpty() ? View.GONE:View.VISIBLE;
            layoutExplanation.setVisibility(vis);
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }
    }

    /**
     * Binds text-style questions to a single caller-supplied row layout, reusing rows through
     * ViewHolder tags.
     */
    private class QAAdapter extends ArrayAdapter<JSchoolworkQuestion> {
        Context _context;
        LayoutInflater _inflater;
        int _layoutResource;
        int _contentType;

        public QAAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JSchoolworkQuestion> objects, int contentType) {
            super(context, resource, objects);
            _context = context;
            _inflater = LayoutInflater.from(context);
            _layoutResource = resource;
            _contentType = contentType;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if( v == null ) {
                // Inflated with the parent for layout params but not attached, because the
                // ListView attaches the returned row.
                v = _inflater.inflate(_layoutResource, parent, false);
                holder = new ViewHolder(v, _contentType);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
                // A recycled row's holder is given this adapter's content type again before it is
                // bound.
                holder.setContentType(_contentType);
            }

            final JSchoolworkQuestion q = getItem(position);
            holder.populateData(q, position);
            // The listener is replaced on every bind, so a recycled row edits its current question
            // and not the one it showed before.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickEditQuestionAnswer(q);
                }
            });
            return v;
        }
    }

    /**
     * Holds the views of one multiple-choice row: the question, four option buttons and the
     * explanation.
     */
    private class McqViewHolder {
        public TextView textSlno;
        public ImageView btnEdit;
        public TextView textQuestion;
        public Button ctvOption1;
        public Button ctvOption2;
        public Button ctvOption3;
        public Button ctvOption4;
        public TextView textExplanation;

        public McqViewHolder( View parent ) {
            textSlno = (TextView)parent.findViewById(R.id.textSlno);
            btnEdit = (ImageView)parent.findViewById(R.id.btnEdit);
            textQuestion = (TextView)parent.findViewById(R.id.textQuestion);

            ctvOption1 = (Button)parent.findViewById(R.id.option1);
            ctvOption2 = (Button)parent.findViewById(R.id.option2);
            ctvOption3 = (Button)parent.findViewById(R.id.option3);
            ctvOption4 = (Button)parent.findViewById(R.id.option4);

            textExplanation = (TextView)parent.findViewById(R.id.textExplanation);
        }

        public void populateData( JSchoolworkQuestion data, int position ) {
            textSlno.setText(String.valueOf(position+1));
            textQuestion.setText(data.question);

            ctvOption1.setText(data.option1);
            ctvOption2.setText(data.option2);
            ctvOption3.setText(data.option3);
            ctvOption4.setText(data.option4);

            // All checkmarks are cleared first, because a recycled row may still carry the
            // previous question's mark.
            ctvOption1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ctvOption2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ctvOption3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ctvOption4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // A correctOption of 1 to 4 puts the checked drawable on the left of that option; any
            // other value leaves all four unmarked.
            switch (data.correctOption) {
                case 1:
                    ctvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
                    break;
                case 2:
                    ctvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
                    break;
                case 3:
                    ctvOption3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
                    break;
                case 4:
                    ctvOption4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
                    break;
            }

            // Unlike the QA row, the explanation is always set, with no visibility toggle.
            textExplanation.setText(data.explanation);
        }
    }

    /**
     * Row adapter for multiple-choice questions, always using the smli_mcq_ex layout.
     */
    private class McqAdapter extends ArrayAdapter<JSchoolworkQuestion> {
        Context _context;
        LayoutInflater _inflater;

        public McqAdapter(@NonNull Context context, @NonNull List<JSchoolworkQuestion> objects) {
            super(context, R.layout.smli_mcq_ex, objects);
            _context = context;
            _inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            McqViewHolder holder;
            if( v == null ) {
                v = _inflater.inflate(R.layout.smli_mcq_ex, parent, false);
                holder = new McqViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (McqViewHolder)v.getTag();
            }

            final JSchoolworkQuestion q = getItem(position);
            holder.populateData(q, position);
            // Rebound on every call for the same reason as in QAAdapter: recycled rows must edit
            // their current question.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickEditQuestionAnswer(q);
                }
            });
            return v;
        }
    }

}
