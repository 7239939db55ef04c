/*
 * Shows a student's own questions as a list, loaded from a server each time the screen starts.
 * onStart resets the data and adapter, then getQuestions posts the student id with Volley.
 * dataLoaded parses the reply into mData, and the inner adapter reads that field directly, so
 * replacing the list and notifying is enough to redraw. Tapping a row opens a details screen for
 * that question, and the new-question button opens the ask screen with the same student id. onStop
 * cancels requests under the shared tag and dismisses the busy dialog.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMQuestion;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMQuestionsActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Identifies the ask-question screen when it is started for a result; onActivityResult only
     * forwards to super.
     */
    private static final int REQUEST_CODE_ASK_QUESTION = 36001;

    private static final String URL_get_questions = "https://www.quizhost.example/quiz/get_studentdoubts.php";
    /**
     * The same tag is used to enqueue the request and to cancel it in onStop, so both must stay
     * identical.
     */
    private static final String request_tag_get_questions = "tag_request_get_questions";

    QuestionsAdapter mAdapter;
    /**
     * Shared with QuestionsAdapter, which reads this field on every call; dataLoaded assigns a new
     * list instead of changing the old one.
     */
    List<JSMQuestion> mData;

    private int stud_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_questions);

        // Falls back to 0 when the extra is missing, and that 0 is then sent to the server as "0".
        stud_id = getIntent().getIntExtra("stud_id", 0);

        setTitle("My Questions");

    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs in onStart, not onCreate, so the list reloads whenever the screen becomes
        // visible again, such as after returning from asking a question. Until the reply arrives,
        // the empty list gives zero rows.
        mData = new ArrayList<>();
        mAdapter = new QuestionsAdapter(this);
        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(this);

        getQuestions();

    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag_get_questions);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickNewQuestion(View view) {
        Intent intent = new Intent(this, SMAskQuestionActivity.class);
        intent.putExtra("stud_id", stud_id);
        startActivityForResult(intent, REQUEST_CODE_ASK_QUESTION);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void getQuestions() {

        // When offline, only a toast is shown and no request is made, so the list stays empty.
        if (!Utils.isInternetConnected(this))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else {

            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_questions, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Both callbacks hide the busy dialog first, so it closes whether the request
                    // succeeds or fails.
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    dataLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Server Error. Check internet connection and try again.");
                }

            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Posted as form fields; the int id is turned into text, e.g. 42 becomes "42".
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("getdoubts", "yes");

                    Utils.dumpParams(URL_get_questions, params);
                    return params;
                }

            };

            Extension.addToRequestQueue(this, req, request_tag_get_questions, false);
        }
    }

    final void dataLoaded(String response) {

        try {
            mData = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(response);
            // getJSONArray throws when the "doubts" key is missing, which lands in the catch and
            // shows the exception message as a toast.
            JSONArray ar = jsonObject.getJSONArray("doubts");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMQuestion d = JSMQuestion.parseJsonObject(obj);
                // Entries that parseJsonObject returns null for are skipped, so three doubts with
                // one unparsable give two rows.
                if (d != null) mData.add(d);
            }

            mAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
            showToast(e.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SMQuestionDetailsActivity.class);
        // The row position indexes mData directly. The question travels as an intent extra, which
        // needs it to be Serializable or Parcelable.
        intent.putExtra("question", mData.get(position));
        startActivity(intent);
    }

    class QuestionsAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public QuestionsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the adapter works before any data is set.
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
            // Inflates and caches a holder only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_question, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JSMQuestion item = (JSMQuestion) getItem(position);
            if (item != null) holder.populateData(item);

            return v;
        }

    }

    private class ViewHolder {

        public TextView textQuestion;
        public TextView textQuestionDatestamp;
        public TextView btnViewAnswer;
        public TextView textNoAnswer;

        public ViewHolder(View parent) {

            textQuestion = (TextView) parent.findViewById(R.id.textQuestion);
            textQuestionDatestamp = (TextView) parent.findViewById(R.id.textQuestionDatestamp);
            btnViewAnswer = (TextView) parent.findViewById(R.id.btnViewAnswer);
            textNoAnswer = (TextView) parent.findViewById(R.id.textNoAnswer);

            // Both are hidden at first, and populateData decides which one to show.
            btnViewAnswer.setVisibility(View.GONE);
            textNoAnswer.setVisibility(View.GONE);

        }

        public void populateData(JSMQuestion item) {
            textQuestion.setText(item.questiontext);
            textQuestionDatestamp.setText(item.questiondate);
            // Exactly one of the two is shown: when answersent is true, the view-answer button
            // appears; otherwise the no-answer text appears.
            btnViewAnswer.setVisibility(item.answersent ? View.VISIBLE : View.GONE);
            textNoAnswer.setVisibility(!item.answersent ? View.VISIBLE : View.GONE);
        }

    }

}
