/*
 * Shows one contest's questions with the correct option of each marked. onCreate reads the student
 * and contest ids from the intent, binds a ListView to ContestAdapter and calls getContestDetails.
 * That method sends a Volley POST, and its success callback hands the body to dataLoaded.
 * dataLoaded parses the body into mContest and refreshes the adapter. The adapter reads mContest
 * directly, so it reports no rows, and the empty view shows, until a parse succeeds. Each row's
 * ViewHolder fills in the text, checks and highlights the answer option, and loads the question
 * image with Picasso.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JContestDetails;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JContestQuestion;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ShowContestActivity extends FragmentActivity {

    //region Parameters
    private static final String URL_getcontest_details = "http://quizserver.example/app/show_expertcontest_details.php";
    /**
     * Tag passed to Extension.addToRequestQueue along with each details request.
     */
    private static final String request_tag = "tag_getcontests";

    /**
     * Falls back to 0 when the extra is missing; the 0 is still sent to the server as "0".
     */
    private int stud_id;
    private int contest_id;

    private ListView mListView;

    private ContestAdapter mAdapter;
    /**
     * Stays null until dataLoaded parses a response; the adapter and setCorrectOption both read it
     * directly.
     */
    private JContestDetails mContest;

    /**
     * Loaded once in onCreate and set as the background of whichever option text is the correct
     * answer.
     */
    private Drawable greenBox;

    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_show_contest);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        contest_id = intent.getIntExtra("contest_id", 0);

        TextView textTitle = findViewById(R.id.textTitle);
        // The title shows the raw id, e.g. contest_id 12 gives "Contest-12".
        textTitle.setText("Contest-" + contest_id);

        mListView = findViewById(R.id.listContest);
        TextView empty = findViewById(R.id.empty);
        // Shown whenever the adapter count is 0, that is before a response arrives or after a
        // failed parse.
        mListView.setEmptyView(empty);
        mAdapter = new ContestAdapter(this);
        mListView.setAdapter(mAdapter);

        // Must be loaded before any row is bound; rows are only bound after dataLoaded calls
        // notifyDataSetChanged.
        greenBox = ContextCompat.getDrawable(this, R.drawable.textbox_green);

        // Started last, so the adapter and greenBox already exist when the response callback runs.
        getContestDetails(contest_id);
    }

    //region UI Event Handlers
    public void onTitleClicked(View view) {
        doFinishJob();
        finish();
    }

    private final void doFinishJob() {
    }

    private class ContestAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public ContestAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Mirrors the size of contestquestions, or 0 while mContest is null, so getView is
            // never asked for a row before data exists.
            return mContest == null ? 0 : mContest.contestquestions.size();
        }

        @Override
        public Object getItem(int position) {
            return mContest == null ? null : mContest.contestquestions.get(position);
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
                v = inflater.inflate(R.layout.smli_contest, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            JContestQuestion question = (JContestQuestion) this.getItem(position);
            holder.populateData(position, question);

            return v;
        }
    }

    private class ViewHolder {
        /**
         * Row index from the last populateData call; setCorrectOption uses it to find the question
         * in mContest again.
         */
        private int position;

        public TextView textQuestion;
        public ImageView image;
        public TextView textOption1;
        public TextView textOption2;
        public TextView textOption3;
        public TextView textOption4;
        public CheckBox cbOption1;
        public CheckBox cbOption2;
        public CheckBox cbOption3;
        public CheckBox cbOption4;

        public ViewHolder(View parent) {
            textQuestion = parent.findViewById(R.id.textQuestion);
            image = parent.findViewById(R.id.image);
            textOption1 = parent.findViewById(R.id.textOption1);
            textOption2 = parent.findViewById(R.id.textOption2);
            textOption3 = parent.findViewById(R.id.textOption3);
            textOption4 = parent.findViewById(R.id.textOption4);
            cbOption1 = parent.findViewById(R.id.cbOption1);
            cbOption2 = parent.findViewById(R.id.cbOption2);
            cbOption3 = parent.findViewById(R.id.cbOption3);
            cbOption4 = parent.findViewById(R.id.cbOption4);
        }

        /**
         * Rebinds every text field of a possibly recycled row, then applies the answer and image
         * for this question.
         */
        public void populateData(int position, JContestQuestion question) {
            this.position = position;

            textQuestion.setText("Q. " + question.question);

            textOption1.setText(question.option1);
            textOption2.setText(question.option1);
            textOption2.setText(question.option2);
            textOption3.setText(question.option3);
            textOption4.setText(question.option4);

            // Only answers 1 to 4 map to an option; any other value, e.g. 0, leaves the checkboxes
            // and backgrounds untouched.
            if (question.answer > 0 && question.answer < 5) {
                setCorrectOption(question.answer);
            }

            // A null or empty image path skips loading and clears the image.
            if (! TextUtils.isEmpty(question.imagepath)) {
                Picasso.with(ShowContestActivity.this).load(question.imagepath).into(image);
            }
            else {
                // Cancelling first stops an earlier load started for this recycled ImageView from
                // finishing later and showing a previous question's image.
                Picasso.with(ShowContestActivity.this).cancelRequest(image);
                image.setImageDrawable(null);
            }
        }

        /**
         * Marks exactly one option: its checkbox is checked and its text gets greenBox, while the
         * other three are unchecked and cleared. The answer is also written back into the question
         * at the stored position. Any exception, such as mContest being null or the position being
         * out of range, is only logged, and the views keep whatever state they reached.
         */
        private void setCorrectOption(int answer) {
            try {
                mContest.contestquestions.get(position).answer = answer;

                // E.g. answer 3 checks cbOption3 and turns textOption3 green, and clears the other
                // three.
                switch (answer) {
                    case 1:
                        cbOption1.setChecked(true);
                        cbOption2.setChecked(false);
                        cbOption3.setChecked(false);
                        cbOption4.setChecked(false);

                        textOption1.setBackground(greenBox);
                        textOption2.setBackground(null);
                        textOption3.setBackground(null);
                        textOption4.setBackground(null);

                        break;

                    case 2:
                        cbOption1.setChecked(false);
                        cbOption2.setChecked(true);
                        cbOption3.setChecked(false);
                        cbOption4.setChecked(false);

                        textOption1.setBackground(null);
                        textOption2.setBackground(greenBox);
                        textOption3.setBackground(null);
                        textOption4.setBackground(null);

                        break;

                    case 3:
                        cbOption1.setChecked(false);
                        cbOption2.setChecked(false);
                        cbOption3.setChecked(true);
                        cbOption4.setChecked(false);

                        textOption1.setBackground(null);
                        textOption2.setBackground(null);
                        textOption3.setBackground(greenBox);
                        textOption4.setBackground(null);

                        break;

                    case 4:
                        cbOption1.setChecked(false);
                        cbOption2.setChecked(false);
                        cbOption3.setChecked(false);
                        cbOption4.setChecked(true);

                        textOption1.setBackground(null);
                        textOption2.setBackground(null);
                        textOption3.setBackground(null);
                        textOption4.setBackground(greenBox);

                        break;
                }

                // All four checkboxes are disabled, so the marked answer is display-only and taps
                // cannot change it.
                cbOption1.setEnabled(false);
                cbOption2.setEnabled(false);
                cbOption3.setEnabled(false);
                cbOption4.setEnabled(false);
            }
            catch (Exception e) {
                Extension.log("Exception in setCorrectOption while setting correct answer CB: " + e.getMessage());
            }
        }
    }

    //endregion

    //region UI Util Methods
    final void showBusy(boolean flag) {
        // getContestDetails calls this with true before sending; both callbacks call it with false
        // before doing anything else.
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }
//endregion

    //region Webservice Stack
    final void getContestDetails(int contest_id) {
        // With no connection nothing is sent and no busy indicator shows, so the list stays on its
        // empty view.
        if (! Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Volley delivers both listeners on the main thread, so they can touch views and the
        // adapter directly.
        StringRequest req = new StringRequest(Request.Method.POST, URL_getcontest_details,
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
                        Utils.showShortToast(ShowContestActivity.this, "Error contacting server. Check internet connection and try again.");
                    }
                })
        {
            // Builds the form body when Volley sends the request. contest_id here is the method
            // parameter, which shadows the field; stud_id is the field.
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("stud_id", String.valueOf(stud_id));
                params.put("contest_id", String.valueOf(contest_id));
                params.put("showdetails", "yes");

                Utils.dumpParams(URL_getcontest_details, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * Parses the body into mContest. If the parse returns null, the list is not refreshed. If it
     * throws JSONException, mContest keeps its old value and the error message is shown in a
     * dialog.
     */
    final void dataLoaded(String response) {
        try {
            mContest = JContestDetails.parseJson(response);

            if (mContest != null)
                mAdapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
            e.printStackTrace();

            Utils.showMessage(this, "Error", e.getMessage());
        }
    }
    //endregion
}
