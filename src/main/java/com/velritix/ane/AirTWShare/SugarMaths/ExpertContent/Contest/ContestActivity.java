/*
 * Shows one contest's multiple-choice questions in a list, lets the student pick one of four
 * options per question, and posts the picked answers back to a server. After resume, onPostResume
 * shows a one-time help dialog and then calls getContests, which fetches the contest with Volley
 * and hands the body to dataLoaded. dataLoaded parses it into mContest, the state that the inner
 * adapter and its view holders read and write. Ticking or tapping an option stores the choice in
 * mContest and sets answer_changed. submitAnswers sends the stored answers and clears the flag on
 * success, and the post-submit dialog can lead into sharing a bundled image with a message.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

// ----------------------------------------------------------------------------------------------------
public class ContestActivity extends FragmentActivity {

    /**
     * Student id from the launching intent, sent with both requests; it is 0 when the extra is
     * absent.
     */
    private int stud_id;
    /**
     * Contest parsed from the last successful fetch; it stays null until then, and the adapter
     * shows no rows while it is null.
     */
    private JContestDetails mContest;

    private ListView mListView;
    private ContestAdapter mAdapter;

    /**
     * True once any answer is picked locally and false again only after a save succeeds. It stops
     * resume from reloading over unsent edits and gates the submit button.
     */
    private boolean answer_changed = false;
    private Button btnSubmit;
    private Drawable greenBox;

    /**
     * One tag, used for both the fetch and the save requests.
     */
    private static final String request_tag = "tag_getcontests";
    private static final String URL_getcontests = "http://www.quizhost.example/quiz/get_expertcontest_details.php";
    private static final String URL_save_contest = "http://www.quizhost.example/quiz/save_expertcontest_answers.php";

    // ------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers the footer before the adapter is set, because older ListView versions only
        // accept footers added before setAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_contest);

        // A missing extra falls back to 0 rather than failing.
        stud_id = getIntent().getIntExtra("stud_id", 0);

        mListView = (ListView) findViewById(R.id.listContest);
        TextView empty = (TextView) findViewById(R.id.empty);
        // While the adapter reports zero rows, which is the case until mContest is loaded, the
        // list shows this empty view instead.
        mListView.setEmptyView(empty);

        // Add the footer
        View footer = getLayoutInflater().inflate(R.layout.ec_contest_footer, null);
        btnSubmit = (Button) footer.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSubmit();
            }
        });

        // Its visibility is switched later by dataLoaded, based on whether the contest is open.
        mListView.addFooterView(footer);

        // Create and set adapter
        mAdapter = new ContestAdapter(this);
        // The adapter reads the activity's mContest directly, so dataLoaded only has to notify it
        // after replacing that field.
        mListView.setAdapter(mAdapter);

        // Box
        greenBox = ContextCompat.getDrawable(this, R.drawable.textbox_green);
    }

    // ------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPostResume() {
        // Runs on every return to the activity, including after the winners screen or the share
        // sheet. That is why loading is conditional here rather than done once in onCreate.
        super.onPostResume();

        // If the help banner has to be shown, show that first
        if (Extension.showContestBanner) {
            final Dialog dlg = new Dialog(this, R.style.HelpPopupDialog);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = getLayoutInflater().inflate(R.layout.dlg_contest_help, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                    Extension.showContestBanner = false;
                    getContests();
                }
            });

            dlg.setContentView(view);
            // Not cancelable, so back or an outside tap cannot dismiss it and skip the getContests
            // call in the image's click handler.
            dlg.setCancelable(false);

            dlg.show();
        } else if (!answer_changed)
            getContests();
    }

    // ------------------------------------------------------------------------------------------------------------------------------------
    public void onTitleClicked(View ignored) {
        // doFinishJob has an empty body, so this only closes the activity.
        doFinishJob();
        finish();
    }

    private final void doFinishJob() {

    }

    // ------------------------------------------------------------------------------------------------------------------------------------
    public void onClickedWinners(View ignored) {
        Intent intent = new Intent(this, WinnersExActivity.class);
        intent.putExtra("stud_id", stud_id);
        // Reads mContest directly, so it depends on a successful load having happened first.
        intent.putExtra("prev_contests", mContest.prev_contests);
        startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------------------------------------------------
    public void onClickShareContest_Footer(View ignored) {

        // With the messaging app absent, only an info message is shown; otherwise the contest's
        // share message is sent to it.
        if (!Utils.whatsappInstalled(this))
            Utils.showMessage(this, "Info", "\nWhatsApp not installed!\n\nInstall WhatsApp and try again.\n");

        else
            launchWhatsApp(mContest.share_msg);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------
    final void launchWhatsApp(String msg) {

        // Builds a send intent aimed at one package. It attaches the bundled image when it can be
        // written out, and otherwise falls back to a text-only share.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        // Restricting the package makes the intent go straight to that app instead of showing a
        // chooser.
        share.setPackage(Utils.getWhatsAppPackageName());

        Uri uri = getContestShareImageUri();
        if (uri != null)
            share.putExtra(Intent.EXTRA_STREAM, uri);
        else
            share.setType("text/plain");

        // Lets the receiving app read the attached file URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(share);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------
    final Uri getContestShareImageUri() {

        // Copies the raw resource into the public Pictures/Contest folder once and returns a file
        // URI to it. A copy already on disk is reused without being checked or rewritten.
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Contest");
        File file = new File(path, "contest_share.jpg");

        // Extract the image if not done so earlier
        if (!file.exists()) {
            try {
                path.mkdirs();
                InputStream is = getResources().openRawResource(R.raw.contest_share);
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        // The buffer size comes from available(), and the whole resource is read
                        // and written in one call.
                        byte[] data = new byte[is.available()];
                        is.read(data);
                        os.write(data);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }

            } catch (IOException e) {
                Extension.log("Unable to create file: " + e.getMessage());
                // Removes any partly written file so the next call tries the extraction again
                // instead of reusing a broken copy. Returning null makes launchWhatsApp send text
                // only.
                file.delete();
                return null;
            }
        }

        Uri image_uri = Uri.fromFile(file);

        return image_uri;
    }

    // ----------------------------------------------------------------------------------------------------
    final void onClickSubmit() {
        // Sends nothing until at least one option has been picked since the last successful save
        // or since launch.
        if (!answer_changed)
            Utils.showShortToast(this, "No changes to submit!");

        else
            submitAnswers();
    }

    // ----------------------------------------------------------------------------------------------------
    final void showBusy(boolean show) {
        // Wraps the shared progress dialog. Each request turns it on before queueing and both its
        // callbacks turn it off, so it never stays up after a response or error.
        if (show)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    // ----------------------------------------------------------------------------------------------------
    final void getContests() {

        // When offline it returns before showBusy, so no progress dialog is left open.
        if (!Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_getcontests, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers these callbacks on the main thread, so the UI and the adapter
                // can be changed here directly.
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                dataLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                // A failed fetch leaves mContest as it was, so any earlier data stays on screen.
                Utils.showShortToast(ContestActivity.this, "Error contacting server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("stud_id", String.valueOf(stud_id));
                params.put("getcontestdetails", "yes");

                // Utils.dumpParams is called with the target URL and this map just before they are
                // returned.
                Utils.dumpParams(URL_getcontests, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);

    }

    // ----------------------------------------------------------------------------------------------------
    final void dataLoaded(String sData) {

        try {
            // A null result leaves the previous contest and submit-button state in place. A JSON
            // error shows its message in a dialog.
            mContest = JContestDetails.parseJson(sData);
            if (mContest != null) {
                mAdapter.notifyDataSetChanged();
                // Closed contests hide the submit button; the view holders likewise attach
                // checkbox listeners only while the contest is open.
                int visibility = mContest.contest_open ? View.VISIBLE : View.GONE;
                btnSubmit.setVisibility(visibility);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showMessage(this, "Error", e.getMessage());
        }

    }

    // ----------------------------------------------------------------------------------------------------
    final void submitAnswers() {

        // Same connectivity guard as getContests, again without starting the busy indicator.
        if (!Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_save_contest, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                // Cleared only on success, so after an error the edits still count as unsent and
                // Submit will send them again.
                answer_changed = false;
                // The response body is not examined; any success reply leads to the post-submit
                // dialog.
                onApiCompleted(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                Utils.showShortToast(ContestActivity.this, "Error contacting server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("stud_id", String.valueOf(stud_id));
                // Both arrays are built from mContest when the body is prepared, so they reflect
                // the answers held at send time. Their format comes from JContestDetails.
                params.put("question_idArr", mContest.getAttemptedQuestionIds());
                params.put("answerArr", mContest.getAttemptedAnswers());
                params.put("contest_id", String.valueOf(mContest.contest_id));
                params.put("saveanswers", "yes");

                Utils.dumpParams(URL_save_contest, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------
    final void onApiCompleted(String ignored) {

        // Offers to share or just close after a successful save. It is non-cancelable, so only
        // these two buttons dismiss it.
        final Dialog dlg = new Dialog(this, R.style.HelpPopupDialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getLayoutInflater().inflate(R.layout.dlg_contest_post_submit, null);

        // Share button
        ImageView btnShare = (ImageView) view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // Dismisses first, then goes through the same install check and share path as the
                // footer button.
                onClickShareContest_Footer(null);
            }
        });

        // Close button
        ImageView btnClose = (ImageView) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        dlg.setContentView(view);
        dlg.setCancelable(false);

        dlg.show();
    }

    // -----------------------------------------------------------------------------------------------
    private class ContestAdapter extends BaseAdapter {

        /**
         * Created once from the activity context and reused for every row.
         */
        LayoutInflater inflater;

        // -----------------------------------------------------------------------------------------------
        public ContestAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // -----------------------------------------------------------------------------------------------
        @Override
        public int getCount() {
            // Zero rows while mContest is null, which makes the list show its empty view.
            return mContest == null ? 0 : mContest.contestquestions.size();
        }

        // -----------------------------------------------------------------------------------------------
        @Override
        public Object getItem(int position) {
            return mContest == null ? null : mContest.contestquestions.get(position);
        }

        // -----------------------------------------------------------------------------------------------
        @Override
        public long getItemId(int position) {
            // Positions double as ids, because rows are only identified by their index in
            // contestquestions.
            return position;
        }

        // -----------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Reuses the holder stored in a recycled row's tag, so the ten view lookups happen
            // only when a row is first inflated.
            ViewHolder vHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.smli_contest, parent, false);
                vHolder = new ViewHolder(view);
                view.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) view.getTag();
            }

            JContestQuestion question = (JContestQuestion) getItem(position);
            // Binding also records the position, which the holder's listeners use to know which
            // question to update.
            vHolder.populateData(position, question);
            return view;
        }

        // -----------------------------------------------------------------------------------------------
        private class ViewHolder {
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

            /**
             * The checked flag is ignored, so any toggle selects that box's option. For example,
             * tapping an already-checked option 2 unchecks it, then setCorrectOption(2) checks it
             * again, so a choice can be moved but not cleared.
             */
            public CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    int id = compoundButton.getId();

                    // setCorrectOption changes the other boxes, which would otherwise call this
                    // listener again for each one. Listeners are detached first and put back
                    // afterwards.
                    unsetCBListeners();

                    if (id == R.id.cbOption1)
                        setCorrectOption(1);

                    else if (id == R.id.cbOption2)
                        setCorrectOption(2);

                    else if (id == R.id.cbOption3)
                        setCorrectOption(3);

                    else if (id == R.id.cbOption4)
                        setCorrectOption(4);

                    setCBListeners();
                }
            };

            /**
             * Tapping an option's text works like ticking its checkbox. These listeners are
             * attached whatever the contest's open state.
             */
            public View.OnClickListener optionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();

                    // The same detach–select–reattach order as the checkbox listener, for the same
                    // reason.
                    unsetCBListeners();

                    if (id == R.id.textOption1)
                        setCorrectOption(1);

                    else if (id == R.id.textOption2)
                        setCorrectOption(2);

                    else if (id == R.id.textOption3)
                        setCorrectOption(3);

                    else if (id == R.id.textOption4)
                        setCorrectOption(4);

                    setCBListeners();
                }
            };

            /**
             * Index in contestquestions of the question this holder shows. It changes on every
             * bind because the row views are recycled.
             */
            private int position;

            // -----------------------------------------------------------------------------------------------
            public ViewHolder(View convertView) {
                textQuestion = (TextView) convertView.findViewById(R.id.textQuestion);
                image = (ImageView) convertView.findViewById(R.id.image);
                textOption1 = (TextView) convertView.findViewById(R.id.textOption1);
                textOption2 = (TextView) convertView.findViewById(R.id.textOption2);
                textOption3 = (TextView) convertView.findViewById(R.id.textOption3);
                textOption4 = (TextView) convertView.findViewById(R.id.textOption4);
                cbOption1 = (CheckBox) convertView.findViewById(R.id.cbOption1);
                cbOption2 = (CheckBox) convertView.findViewById(R.id.cbOption2);
                cbOption3 = (CheckBox) convertView.findViewById(R.id.cbOption3);
                cbOption4 = (CheckBox) convertView.findViewById(R.id.cbOption4);
            }

            // -----------------------------------------------------------------------------------------------
            public void populateData(int position, JContestQuestion question) {

                // Set first, so any later write through this holder's listeners goes to the
                // question now shown, not the previous one.
                this.position = position;

                textQuestion.setText("Q. " + question.question);

                textOption1.setText(question.option1);
                textOption2.setText(question.option2);
                textOption3.setText(question.option3);
                textOption4.setText(question.option4);

                textOption1.setClickable(true);
                textOption1.setOnClickListener(optionClickListener);

                textOption2.setClickable(true);
                textOption2.setOnClickListener(optionClickListener);

                textOption3.setClickable(true);
                textOption3.setOnClickListener(optionClickListener);

                textOption4.setClickable(true);
                textOption4.setOnClickListener(optionClickListener);

                // A recycled row still carries the listener from its last bind. Resetting the
                // boxes with it attached would run setCorrectOption and write into this question.
                unsetCBListeners();
                cbOption1.setChecked(false);
                cbOption2.setChecked(false);
                cbOption3.setChecked(false);
                cbOption4.setChecked(false);
                // Bindings clear every highlight; the green box only appears after a pick made
                // through setCorrectOption.
                textOption1.setBackground(null);
                textOption2.setBackground(null);
                textOption3.setBackground(null);
                textOption4.setBackground(null);

                // Only 1 to 4 tick a box. A stored 0 or any other value leaves all four unchecked.
                if (question.answer > 0 && question.answer < 5) {
                    switch (question.answer) {
                        case 1:
                            cbOption1.setChecked(true);
                            break;

                        case 2:
                            cbOption2.setChecked(true);
                            break;

                        case 3:
                            cbOption3.setChecked(true);
                            break;

                        case 4:
                            cbOption4.setChecked(true);
                            break;
                    }
                }

                if (!TextUtils.isEmpty(question.imagepath)) {
                    Picasso.with(ContestActivity.this).load(question.imagepath).into(image);
                } else {
                    // Cancels any earlier load still aimed at this recycled ImageView, so an old
                    // row's picture can't show up in a row that has no image.
                    Picasso.with(ContestActivity.this).cancelRequest(image);
                    image.setImageDrawable(null);
                }

                // In a closed contest the checkboxes stay without listeners, so ticking them does
                // not change the stored answer.
                if(mContest.contest_open)
                    setCBListeners();
            }

            // -----------------------------------------------------------------------------------------------
            public void setCBListeners() {
                cbOption1.setOnCheckedChangeListener(cbListener);
                cbOption2.setOnCheckedChangeListener(cbListener);
                cbOption3.setOnCheckedChangeListener(cbListener);
                cbOption4.setOnCheckedChangeListener(cbListener);
            }

            // -----------------------------------------------------------------------------------------------
            public void unsetCBListeners() {
                cbOption1.setOnCheckedChangeListener(null);
                cbOption2.setOnCheckedChangeListener(null);
                cbOption3.setOnCheckedChangeListener(null);
                cbOption4.setOnCheckedChangeListener(null);
            }

            // -----------------------------------------------------------------------------------------------
            private void setCorrectOption(int value) {
                try {
                    // The model is written before the views are updated, so the choice survives
                    // when the row scrolls away and is rebound.
                    mContest.contestquestions.get(position).answer = value;
                    answer_changed = true;

                    // Values outside 1 to 4 match no case: the answer is stored and the flag set,
                    // but no box or highlight changes.
                    switch (value) {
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
                } catch (Exception e) {
                    // Any exception, for example a position that no longer fits the list, is only
                    // logged and does not reach the click handler.
                    Extension.log("Exception in setCorrectOption while setting correct answer CB: " + e.getMessage());
                }
            }
        }
    }
}
// ----------------------------------------------------------------------------------------------------
