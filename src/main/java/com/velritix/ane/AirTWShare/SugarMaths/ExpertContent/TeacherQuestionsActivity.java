/*
 * Lists the questions a student has asked, fetched from a server. onCreate reads stud_id from the
 * intent. Each onStart resets the list, attaches the adapter and posts a Volley request with
 * stud_id and getquestions=yes. dataLoaded parses the response's "doubts" array into mData, which
 * the adapter reads directly. onStop cancels the tagged request and removes the progress dialog,
 * so its callbacks are not delivered once the screen is stopped. Tapping a row opens the details
 * screen for that question, and the new-question button opens the ask screen with the same
 * stud_id.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMQuestion;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMQuestionDetailsActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherQuestionsActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * onActivityResult only forwards to super, so after returning from the ask screen the list is
     * reloaded by onStart rather than by the result.
     */
    private static final int REQUEST_CODE_ASK_QUESTION = 36001;

    private static final String URL_get_questions = "http://www.quizserver.example/backend/get_expertquestions.php";
    /**
     * Tags the request so onStop can cancel exactly this request type.
     */
    private static final String request_tag_get_questions = "tag_request_get_questions";

    private int stud_id;
    List<JSMQuestion> mData;
    QuestionsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_teacher_help);

        // Falls back to 0 when the launching intent carries no stud_id.
        stud_id = getIntent().getIntExtra("stud_id", 0);
        setTitle("My Questions");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh list on every onStart means that returning to this screen always refetches
        // instead of showing stale rows.
        mData = new ArrayList<>();
        mAdapter = new QuestionsAdapter(this);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        getQuestions();
    }

    @Override
    protected void onStop() {
        // Cancels the request before the activity stops, so a late response cannot update a hidden
        // screen.
        Extension.cancelPendingRequests(request_tag_get_questions);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickNewQuestion(View view) {
        Intent intent = new Intent(this, TeacherAskQuestionActivity.class);
        intent.putExtra("stud_id", stud_id);
        startActivityForResult(intent, REQUEST_CODE_ASK_QUESTION);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean show) {
        if (show) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * When offline, it returns after the toast without contacting the server, so the list stays
     * empty and no busy dialog is shown.
     */
    final void getQuestions() {

        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);

        StringRequest stringRequest = new StringRequest(
                com.android.volley.Request.Method.POST,
                URL_get_questions,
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
                        showToast("Server Error. Check internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("getquestions", "yes");
                Utils.dumpParams(URL_get_questions, params);

                return params;
            }

        };

        Extension.addToRequestQueue(this, stringRequest, request_tag_get_questions, false);
    }

    final void dataLoaded(String response) {
        try {

            // The old list is replaced before parsing begins. If parsing fails partway, the catch
            // block clears the items already added; for example, if the third array element is not
            // an object, the first two parsed questions are dropped too.
            mData = new ArrayList<>();

            JSONObject json = new JSONObject(response);
            JSONArray ar = json.getJSONArray("doubts");

            for (int i = 0; i < ar.length(); i++) {
                JSONObject jq = ar.getJSONObject(i);
                JSMQuestion d = JSMQuestion.parseJsonObject(jq);

                // Entries that parseJsonObject returns as null are skipped, so the row count can
                // be lower than the array length.
                if (d != null) {
                    mData.add(d);
                }
            }

            // The adapter reads the mData field itself, so assigning the new list and then
            // notifying is enough to redraw.
            mAdapter.notifyDataSetChanged();

        }
        catch (JSONException e) {
            e.printStackTrace();
            mData.clear();
            mAdapter.notifyDataSetChanged();
            // The toast shows the JSONException message, for example when the response has no
            // "doubts" key.
            showToast(e.getMessage());
        }
    }


    private class QuestionsAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public QuestionsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;


            if (v == null) {
                v = inflater.inflate(R.layout.smli_question, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
            }

            JSMQuestion dataItem = (JSMQuestion)getItem(position);
            // The null guard covers a null mData; a recycled row then keeps its previous contents.
            if (dataItem != null) {
                holder.populateData(dataItem);
            }

            return v;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent i = new Intent(this, SMQuestionDetailsActivity.class);
        // Reads from mData, the same list the adapter shows, so the position maps to the tapped
        // question.
        i.putExtra("question", mData.get(position));
        startActivity(i);
    }

    private class ViewHolder {
        public TextView textQuestion;
        public TextView textQuestionDatestamp;
        public TextView btnViewAnswer;
        public TextView textNoAnswer;

        public ViewHolder(View v) {
            textQuestion = (TextView)v.findViewById(R.id.textQuestion);
            textQuestionDatestamp = (TextView)v.findViewById(R.id.textQuestionDatestamp);
            btnViewAnswer = (TextView)v.findViewById(R.id.btnViewAnswer);
            textNoAnswer = (TextView)v.findViewById(R.id.textNoAnswer);

            // Both views start hidden; populateData then makes exactly one of them visible.
            btnViewAnswer.setVisibility(View.GONE);
            textNoAnswer.setVisibility(View.GONE);

        }

        public void populateData(JSMQuestion item) {

            textQuestion.setText(item.questiontext);
            textQuestionDatestamp.setText(item.questiondate);
            // answersent picks the state: true shows the view-answer button and hides the "no
            // answer" text, and false does the reverse.
            btnViewAnswer.setVisibility(item.answersent ? View.VISIBLE : View.GONE);
            textNoAnswer.setVisibility(item.answersent ? View.GONE : View.VISIBLE);

        }

    }


}
