/*
 * An Android activity for writing a new practice question for a chapter, or editing an existing
 * one, and posting it to a server. onCreate reads the student id, chapter, subject, question type
 * and an optional existing item from the launching intent, and an existing item switches the
 * screen into edit mode with the fragments prefilled. The question type picks one of three input
 * paths: a question fragment followed by an answer fragment (short answer, long answer, fill in
 * the blanks), a true/false fragment, or a multiple-choice fragment. Each path can go on to an
 * explanation fragment, which is pushed on the back stack. The submit handlers gather text from
 * the fragments that path uses and post it with Volley to an add or an edit endpoint, chosen by
 * edit mode. A successful add offers to start another question, and a successful edit finishes the
 * activity with RESULT_OK.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ExpertContentTypes;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ExplanationFragment;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.McqFragment;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.TrueFalseFragment;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSchoolworkQuestion;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every handler reads the fragment fields below directly. Of trueFalseFragment and mcqFragment,
 * onCreate creates only the one that matches the content type, so the true/false and
 * multiple-choice handlers may run only on their own path.
 */
public class SMQAActivity extends FragmentActivity {

    /**
     * These tags are given to every add and replace of a fragment, and onCreate uses them to find
     * the fragments the framework restores after recreation.
     */
    private static final String TAG_QF = "QUESTION_FRAGMENT";
    private static final String TAG_AF = "ANSWER_FRAGMENT";
    private static final String TAG_EXF = "EXPLANATION_FRAGMENT";
    private static final String TAG_MCQ = "MCQ_FRAGMENT";
    private static final String TAG_TRUEFALSE = "TRUEFALSE_FRAGMENT";

    /**
     * Defaults to 0 when the intent carries no "stud_id" extra, and is sent as a decimal string in
     * every request.
     */
    private int stud_id;
    /**
     * onCreate dereferences this for the title and log line, so the launching intent must carry a
     * "chapter" extra. Its chapter_id goes into every request.
     */
    private JSMChapterEx1 chapter;
    /**
     * Question type text from the intent. It is mapped to contentType, passed to the fragment
     * factories, and sent as content_type by both add requests and by the question/answer edit
     * request, but not by the multiple-choice edit.
     */
    private String qType;

    /**
     * True only when the intent carried an existing item. It selects the edit endpoints over the
     * add endpoints and decides whether onCreate prefills the fragments.
     */
    private boolean isEditing = false;

    // 0, 1, 2: question/answer types, 3: true/false, 4: MCQ
    private int contentType;

    /**
     * The question, answer and explanation fragments are always created in onCreate. The
     * true/false and multiple-choice fragments are created only for their content type.
     */
    private AnswerFragment answerFragment;
    private QuestionFragment questionFragment;
    private ExplanationFragment explanationFragment;
    private McqFragment mcqFragment;
    private TrueFalseFragment trueFalseFragment;

    /**
     * The item being edited. Its question_id is read only by the edit requests, which run only
     * when isEditing is true, so it is never read while null.
     */
    private JSchoolworkQuestion qa_item;

    /**
     * Set from the item in edit mode, forced to an empty string by onClickSubmit, and taken from
     * the explanation fragment by onClickExplanationSubmit before each request.
     */
    private String mExplanation;

    private String subject_name;

    /**
     * Set on the first successful add and never cleared. After an add followed by "Add more?",
     * backing out still reports RESULT_OK to the caller.
     */
    private boolean qa_sent = false;

    /**
     * Fragments are built and prefilled before the savedInstanceState check, then either swapped
     * for the restored instances or added to the container for the first time.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_qa);

        Intent intent = getIntent();
        // Missing extras leave stud_id at 0 and the string fields null. A missing "chapter" extra
        // fails below.
        stud_id = intent.getIntExtra("stud_id", 0);
        chapter = intent.getParcelableExtra("chapter");
        subject_name = intent.getStringExtra("subject_name");
        qa_item = intent.getParcelableExtra("qa_item");
        qType = intent.getStringExtra("question_type");

        // An item in the intent means edit mode. Without one, every field starts empty.
        isEditing = (qa_item != null);

        // The title combines chapter name and question type. A chapter named "Fractions" with type
        // "MCQ" gives "Fractions (MCQ)".
        String title = String.format(Locale.getDefault(), "%s (%s)", chapter.chapter_name, qType);
        setTitle(title);


        // These instances exist before their views, so the setters in the prefill block only
        // buffer the values. At least for the question and answer fragments, onCreateView later
        // applies the buffered text.
        questionFragment = new QuestionFragment();
        answerFragment = AnswerFragment.createInstance(qType, subject_name);
        explanationFragment = ExplanationFragment.createInstance(qType);

        // The numeric content type controls every branch in this class, from which fragment is
        // shown first to which endpoint receives the submission.
        contentType = ExpertContentTypes.getType(qType);
        if (contentType == ExpertContentTypes.TRUE_FALSE)
            trueFalseFragment = TrueFalseFragment.createInstance(qType);
        else if (contentType == ExpertContentTypes.MCQ) {
            mcqFragment = McqFragment.createInstance(qType);
        }


        // Prefill runs only in edit mode. Each branch copies the stored question into every
        // fragment on its path, and the stored explanation into the explanation fragment.
        if (isEditing) {
            mExplanation = qa_item.explanation;

            if (contentType == ExpertContentTypes.MCQ) {
                mcqFragment.setQuestionText(qa_item.question);
                // The stored correct option is handed over unchanged, and onClickExplanationMcq
                // later reads it back with getCorrectAnswer.
                mcqFragment.setCorrectAnswer(qa_item.correctOption);
                mcqFragment.setOptionText(1, qa_item.option1);
                mcqFragment.setOptionText(2, qa_item.option2);
                mcqFragment.setOptionText(3, qa_item.option3);
                mcqFragment.setOptionText(4, qa_item.option4);

                explanationFragment.setQuestionText(qa_item.question);
                explanationFragment.setExplanationText(mExplanation);
            }
            else if (contentType == ExpertContentTypes.TRUE_FALSE) {
                trueFalseFragment.setQuestionText(qa_item.question);
                trueFalseFragment.setAnswerText(qa_item.answer);

                explanationFragment.setQuestionText(qa_item.question);
                explanationFragment.setExplanationText(mExplanation);
            }
            else if (contentType == ExpertContentTypes.SHORT_ANSWER || contentType == ExpertContentTypes.LONG_ANSWER || contentType == ExpertContentTypes.FILL_BLANKS) {
                // The question goes into both fragments because the answer fragment shows the
                // question in a read-only TextView above the answer box.
                questionFragment.setQuestionText(qa_item.question);

                answerFragment.setQuestionText(qa_item.question);
                answerFragment.setAnswerText(qa_item.answer);

                explanationFragment.setQuestionText(qa_item.question);
                explanationFragment.setExplanationText(mExplanation);
            }
        }

        // Logs the student, chapter and mode on every creation, including recreation.
        String msg = String.format(Locale.getDefault(), "stud_id: %d, chapter_id: %d, isEditing: %s", stud_id, chapter.chapter_id, isEditing ? "TRUE" : "FALSE");
        Extension.log(msg);

        FragmentManager fm = getSupportFragmentManager();
        // Returning here skips the initial add below, which would otherwise put a second fragment
        // into the container on top of the restored one. A fragment whose tag is not found keeps
        // the fresh instance built above.
        if (savedInstanceState != null) {
            // Fragments restored by the framework are reused instead of adding new ones.
            Fragment f;
            if ((f = fm.findFragmentByTag(TAG_QF)) != null) questionFragment = (QuestionFragment) f;
            if ((f = fm.findFragmentByTag(TAG_AF)) != null) answerFragment = (AnswerFragment) f;
            if ((f = fm.findFragmentByTag(TAG_EXF)) != null) explanationFragment = (ExplanationFragment) f;
            if ((f = fm.findFragmentByTag(TAG_MCQ)) != null) mcqFragment = (McqFragment) f;
            if ((f = fm.findFragmentByTag(TAG_TRUEFALSE)) != null) trueFalseFragment = (TrueFalseFragment) f;
            return;
        }
        // The first fragment is added without addToBackStack, so Back from the first screen
        // reaches the else branch of onBackPressed instead of emptying the container.
        FragmentTransaction ft = fm.beginTransaction();

        // Only one fragment is added, chosen by content type. A type outside these five adds
        // nothing and commits an empty transaction.
        if (contentType == ExpertContentTypes.SHORT_ANSWER || contentType == ExpertContentTypes.LONG_ANSWER || contentType == ExpertContentTypes.FILL_BLANKS)
            ft.add(R.id.fragment_container, questionFragment, TAG_QF);
        else if (contentType == ExpertContentTypes.TRUE_FALSE)
            ft.add(R.id.fragment_container, trueFalseFragment, TAG_TRUEFALSE);
        else if (contentType == ExpertContentTypes.MCQ)
            ft.add(R.id.fragment_container, mcqFragment, TAG_MCQ);

        ft.commit();
    }

    /**
     * Back first unwinds one fragment level, and only at the root sets the result and closes. For
     * example, from the multiple-choice explanation screen, the first Back returns to the options
     * and the second Back finishes.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else {
            // RESULT_OK is reported when at least one add has succeeded during this visit, and
            // RESULT_CANCELED otherwise.
            setResult(qa_sent ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both tags are cancelled because either an add or an edit request may still be queued
        // when the activity is destroyed.
        Extension.cancelPendingRequests(request_tag_add_qa);
        Extension.cancelPendingRequests(request_tag_edit_qa);
        // Dismisses any busy indicator tied to this activity so it does not outlive it, for
        // example when the activity is destroyed while a request is pending.
        Progressor.dismiss(this);
        super.onDestroy();
    }

    /**
     * Short toast used for validation failures, missing connectivity and request errors.
     */
    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown just before each request is queued, and hidden in both the success and error
     * listeners.
     */
    final void showBusy(boolean show) {
        if (show)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Builds a cancelable dialog with a title, a message and a single Ok button that closes it.
     */
    final void showMessage(String title, String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dlg.create().show();
    }


    /**
     * First step of the question/answer path. The check rejects only null or empty text, so a
     * question of just spaces passes. The question is copied forward before the answer screen
     * replaces this one.
     */
    public void onClickNext(View view) {
        String questionText = questionFragment.getQuestionText();
        if (questionText == null || questionText.isEmpty()) {
            showToast("Please type a valid question...");
            return;
        }
        // Copied now so the answer screen shows the current question. If the answer fragment's
        // view does not exist yet, the text is buffered until onCreateView applies it.
        answerFragment.setQuestionText(questionText);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The four animations are, in order, enter, exit, pop-enter and pop-exit, so Back plays
        // the slide in reverse.
        ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        ft.replace(R.id.fragment_container, answerFragment, TAG_AF);
        // Back-stacked so that Back returns to the question fragment rather than finishing the
        // activity.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * unbindControls drops the answer fragment's view references and buffers before the pop. They
     * are set again only when its onCreateView runs.
     */
    public void onClickBack(View view) {
        answerFragment.unbindControls();
        onBackPressed();
    }

    /**
     * Direct submit from the answer screen, without an explanation step. The explanation is always
     * sent as an empty string on this path.
     */
    public void onClickSubmit(View view) {
        String answerText = answerFragment.getAnswerText();
        if (answerText == null || answerText.isEmpty()) {
            showToast("Please type a valid answer...");
            return;
        }

        mExplanation = "";
        // The question is read again from the question fragment rather than from the copy held by
        // the answer fragment.
        String questionText = questionFragment.getQuestionText();

        // Edit mode updates the existing item by question_id, while add mode creates a new one.
        if (isEditing)
            submitChanges(questionText, answerText, mExplanation);
        else
            addQuestionAnswer(questionText, answerText, mExplanation);
    }

    /**
     * This replace is added to the back stack, like the true/false and multiple-choice
     * paths.
     */
    public void onClickExplanation(View view) {
        // On the question/answer path, both texts must be non-empty before the explanation step
        // opens. The question is checked first, so only one toast ever appears.
        String questionText = questionFragment.getQuestionText();
        if (questionText == null || questionText.isEmpty()) {
            showToast("Please type a valid question!");
            return;
        }
        String answerText = answerFragment.getAnswerText();
        if (answerText == null || answerText.isEmpty()) {
            showToast("Please type a valid answer...");
            return;
        }
        explanationFragment.setQuestionText(questionText);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        ft.replace(R.id.fragment_container, explanationFragment, TAG_EXF);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The true/false fragment must have both a question and a selected answer. An empty answer
     * text means neither True nor False was chosen.
     */
    public void onClickExplanationTrueFalse(View view) {
        String questionText = trueFalseFragment.getQuestionText();
        if (questionText == null || questionText.isEmpty()) {
            showToast("Please type a valid question!");
            return;
        }
        String answerText = trueFalseFragment.getAnswerText();
        if (answerText == null || answerText.isEmpty()) {
            showToast("Please select \"True\" or \"False\"");
            return;
        }

        explanationFragment.setQuestionText(questionText);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        ft.replace(R.id.fragment_container, explanationFragment, TAG_EXF);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Checks run in a fixed order and stop at the first failure. For example, with option 3 empty
     * and no correct option chosen, only the option-3 toast appears.
     */
    public void onClickExplanationMcq(View view) {
        String questionText = mcqFragment.getQuestionText();
        if (questionText == null || questionText.isEmpty()) {
            showToast("Please type a valid question!");
            return;
        }
        String option1Text = mcqFragment.getOptionText(1);
        String option2Text = mcqFragment.getOptionText(2);
        String option3Text = mcqFragment.getOptionText(3);
        String option4Text = mcqFragment.getOptionText(4);
        if (option1Text == null || option1Text.isEmpty()) {
            showToast("Please type a valid option for option-1.");
            return;
        }
        if (option2Text == null || option2Text.isEmpty()) {
            showToast("Please type a valid option for option-2.");
            return;
        }
        if (option3Text == null || option3Text.isEmpty()) {
            showToast("Please type a valid option for option-3.");
            return;
        }
        if (option4Text == null || option4Text.isEmpty()) {
            showToast("Please type a valid option for option-4.");
            return;
        }

        // A correct answer of 0 means no option is selected, which is also the value
        // addNewQuestion resets it to.
        if (mcqFragment.getCorrectAnswer() == 0) {
            showToast("Please select correct option!");
            return;
        }

        // The explanation screen shows the question it explains, so the question is copied in
        // before the screen is shown.
        explanationFragment.setQuestionText(questionText);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        ft.replace(R.id.fragment_container, explanationFragment, TAG_EXF);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Drops the explanation fragment's bindings before popping back to the previous step of the
     * path.
     */
    public void onClickExplanationBack(View view) {
        explanationFragment.unbindControls();
        onBackPressed();
    }

    /**
     * Final submit for every path that has an explanation. A null explanation is sent as an empty
     * string. Multiple-choice content goes to the MCQ endpoints, and the other types go to the
     * question/answer endpoints.
     */
    public void onClickExplanationSubmit(View view) {
        String txt = explanationFragment.getExplanationText();
        if(txt == null) txt = "";
        mExplanation = txt;
        String questionText = "";
        String answerText = "";

        if (contentType == ExpertContentTypes.MCQ) {
            questionText = mcqFragment.getQuestionText();
            // The correct option is an int here and is converted to a decimal string only when the
            // request parameters are built.
            int correct_option = mcqFragment.getCorrectAnswer();

            String option1Text = mcqFragment.getOptionText(1);
            String option2Text = mcqFragment.getOptionText(2);
            String option3Text = mcqFragment.getOptionText(3);
            String option4Text = mcqFragment.getOptionText(4);

            if (isEditing)
                submitMCQChanges(questionText, option1Text, option2Text, option3Text, option4Text, correct_option, mExplanation);
            else
                addMCQ(questionText, option1Text, option2Text, option3Text, option4Text, correct_option, mExplanation);
        } else {
            // For true/false, the selected answer text is sent as the answer. A content type
            // outside these branches sends an empty question and an empty answer.
            if (contentType == ExpertContentTypes.TRUE_FALSE) {
                questionText = trueFalseFragment.getQuestionText();
                answerText = trueFalseFragment.getAnswerText();
            } else if (contentType == ExpertContentTypes.FILL_BLANKS || contentType == ExpertContentTypes.SHORT_ANSWER || contentType == ExpertContentTypes.LONG_ANSWER) {
                questionText = questionFragment.getQuestionText();
                answerText = answerFragment.getAnswerText();
            }
            if (isEditing)
                submitChanges(questionText, answerText, mExplanation);
            else
                addQuestionAnswer(questionText, answerText, mExplanation);
        }
    }

    /**
     * Without connectivity, this only shows a toast: no busy indicator appears and no request is
     * queued. On an error, the user stays on the current screen and can submit again.
     */
    final void submitChanges(final String question, final String answer, final String explanation) {
        Extension.log("submitChanges ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        // Volley calls getParams when it builds the form body, so the values are read then, not
        // when this request object is created.
        StringRequest postReq = new StringRequest(
                StringRequest.Method.POST,
                URL_edit_question_answer_expert,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onSubmitChangesDone(response);
                    }
                }, new Response.ErrorListener() {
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
                HashMap<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                // Reads qa_item, which is non-null here because this method runs only in edit
                // mode.
                params.put("question_id", String.valueOf(qa_item.question_id));
                params.put("content_type", qType);
                params.put("question", question);
                params.put("answer", answer);
                params.put("explanation", explanation);
                // Flag parameter sent with the value "yes" alongside the question/answer edit.
                params.put("updatequesans", "yes");
                // Logs the endpoint and the full parameter map before the request is sent.
                Utils.dumpParams(URL_edit_question_answer_expert, params);
                return params;
            }
        };
        // Queued under the edit tag so onDestroy can cancel it if the activity closes first.
        Extension.addToRequestQueue(this, postReq, request_tag_edit_qa, false);
    }

    /**
     * The server response is not inspected: any reply that reaches the success listener counts as
     * saved. The dialog is cancelable, so dismissing it with Back leaves the activity open, and
     * only Ok finishes it with RESULT_OK.
     */
    final void onSubmitChangesDone(final String serverResponse) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setCancelable(true)
                .setMessage("\nChanges have been saved!\n")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SMQAActivity.this.setResult(Activity.RESULT_OK);
                        SMQAActivity.this.finish();
                    }
                });
        dlg.create().show();
    }

    /**
     * Same flow as submitChanges, but without a question_id. On success, control goes to onQAAdded
     * instead of the saved dialog.
     */
    final void addQuestionAnswer(final String question, final String answer, final String explanation) {
        Extension.log("addQuestionAnswer ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest postReq = new StringRequest(
                StringRequest.Method.POST,
                URL_add_question_answer_ec,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onQAAdded(response);
                    }
                }, new Response.ErrorListener() {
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
                HashMap<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("content_type", qType);
                params.put("question", question);
                params.put("answer", answer);
                params.put("explanation", explanation);
                // Flag parameter sent with the value "yes" to mark this request as a
                // question/answer add.
                params.put("addquesans", "yes");
                Utils.dumpParams(URL_add_question_answer_ec, params);
                return params;
            }
        };
        Extension.addToRequestQueue(this, postReq, request_tag_add_qa, false);
    }

    /**
     * qa_sent is set before the dialog appears, so the caller is told a save happened even if the
     * user later leaves with Back. The dialog is not cancelable, which forces a choice between
     * finishing and adding another question.
     */
    final void onQAAdded(final String serverResponse) {
        qa_sent = true;

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setCancelable(false)
                .setMessage("\nSaved successfully!\n\nAdd more?\n")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SMQAActivity.this.setResult(Activity.RESULT_OK);
                        SMQAActivity.this.finish();
                    }
                })
                .setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // "Yes!" resets the fragments in place so the user starts a new question
                        // of the same type and chapter.
                        addNewQuestion();
                    }
                });
        dlg.create().show();
    }

    /**
     * popBackStackImmediate runs synchronously, so the back-stack entries are already undone
     * before the removes below are queued. All entries are popped. The answer and
     * explanation fragments are then dropped and rebuilt so that no text from the saved entry
     * carries over, while questionFragment, trueFalseFragment and mcqFragment are reused and
     * cleared in place.
     */
    final void addNewQuestion() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // On the question/answer path, the question text is cleared in place and the answer and
        // explanation fragments are replaced by new instances built with the same factory
        // arguments as in onCreate.
        if (contentType == ExpertContentTypes.SHORT_ANSWER || contentType == ExpertContentTypes.LONG_ANSWER || contentType == ExpertContentTypes.FILL_BLANKS) {
            questionFragment.setQuestionText("");
            getSupportFragmentManager().beginTransaction().remove(answerFragment).commit();
            answerFragment = AnswerFragment.createInstance(qType, subject_name);
            getSupportFragmentManager().beginTransaction().remove(explanationFragment).commit();
            explanationFragment = ExplanationFragment.createInstance(qType);
        }
        else if (contentType == ExpertContentTypes.TRUE_FALSE) {
            // Only the question text is cleared here. Whatever the true/false fragment holds for
            // its answer is left as it is.
            trueFalseFragment.setQuestionText("");
            getSupportFragmentManager().beginTransaction().remove(explanationFragment).commit();
            explanationFragment = ExplanationFragment.createInstance(qType);
        }
        else if (contentType == ExpertContentTypes.MCQ) {
            // Clears the question and all four option texts before resetting the correct option.
            mcqFragment.setQuestionText("");
            mcqFragment.setOptionText(1, "");
            mcqFragment.setOptionText(2, "");
            mcqFragment.setOptionText(3, "");
            mcqFragment.setOptionText(4, "");
            // 0 is the "no correct option" value that onClickExplanationMcq rejects, so the new
            // question must pick an answer again.
            mcqFragment.setCorrectAnswer(0);
            mcqFragment.emptyOptions();

            getSupportFragmentManager().beginTransaction().remove(explanationFragment).commit();
            explanationFragment = ExplanationFragment.createInstance(qType);
        }
    }

    /**
     * Edit for multiple-choice items. It sends question_id and the updatemcq flag, but no
     * content_type. On success, it shows the same saved dialog as the question/answer edit.
     */
    final void submitMCQChanges(final String question, final String option1, final String option2, final String option3, final String option4, final int correct_option, final String explanation) {
        Extension.log("submitMCQChanges ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest postReq = new StringRequest(
                StringRequest.Method.POST,
                URL_edit_mcq,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onSubmitChangesDone(response);
                    }
                }, new Response.ErrorListener() {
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
                HashMap<String, String> params = new HashMap<>();
                params.put("updatemcq", "yes");
                params.put("question", question);
                params.put("option1", option1);
                params.put("option2", option2);
                params.put("option3", option3);
                params.put("option4", option4);
                // The option number goes as a decimal string, so option 3 is sent as "3".
                params.put("correct_answer", String.valueOf(correct_option));
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                // qa_item is non-null here because this method is reached only in edit mode.
                params.put("question_id", String.valueOf(qa_item.question_id));
                params.put("explanation", explanation);
                Utils.dumpParams(URL_edit_mcq, params);
                return params;
            }
        };
        // Shares the edit tag with question/answer edits.
        Extension.addToRequestQueue(this, postReq, request_tag_edit_qa, false);
    }

    /**
     * New multiple-choice questions share the add tag with question/answer adds, so onDestroy
     * cancels both kinds together. A success leads to the same "Add more?" dialog.
     */
    final void addMCQ(final String question, final String option1, final String option2, final String option3, final String option4, final int correct_answer, final String explanation) {
        Extension.log("addMCQ ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest postReq = new StringRequest(
                StringRequest.Method.POST,
                URL_add_mcq,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onQAAdded(response);
                    }
                }, new Response.ErrorListener() {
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
                // Unlike the multiple-choice edit, this sends content_type along with the addmcq
                // flag.
                HashMap<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("content_type", qType);
                params.put("question", question);
                params.put("option1", option1);
                params.put("option2", option2);
                params.put("option3", option3);
                params.put("option4", option4);
                params.put("correct_answer", String.valueOf(correct_answer));
                params.put("explanation", explanation);
                params.put("addmcq", "yes");
                Utils.dumpParams(URL_add_mcq, params);
                return params;
            }
        };
        Extension.addToRequestQueue(this, postReq, request_tag_add_qa, false);
    }

    /**
     * All add requests share one tag and all edit requests another, so onDestroy can cancel each
     * group.
     */
    private static final String request_tag_add_qa = "tag_add_qa";
    private static final String request_tag_edit_qa = "tag_edit_qa";

    /**
     * Each of the four POST endpoints belongs to one submit method: adding or editing a
     * question/answer item, and adding or editing a multiple-choice item.
     */
    private static final String URL_add_question_answer_ec = "https://www.edu-portal.example/portal/add_expertcontent_quesans.php";
    private static final String URL_add_mcq = "https://www.edu-portal.example/portal/add_expertcontent_mcq.php";
    private static final String URL_edit_question_answer_expert = "https://www.edu-portal.example/portal/edit_expertcontent_quesans.php";
    private static final String URL_edit_mcq = "https://www.edu-portal.example/portal/edit_expertcontent_mcq.php";


    /**
     * Holds a single multi-line question box. Text set before the view exists is kept in
     * questionText and applied when the view is created.
     */
    public static class QuestionFragment extends Fragment {

        public EditText editQuestion;

        private String questionText;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.smfr_question, container, false);

            editQuestion = (EditText) v.findViewById(R.id.editQuestion);
            // Unlimited lines with horizontal scrolling turned off let a long question wrap and
            // grow downward instead of scrolling sideways.
            editQuestion.setMaxLines(Integer.MAX_VALUE);
            editQuestion.setHorizontallyScrolling(false);

            // Applies text that was set while the view did not exist, such as the edit-mode
            // prefill from onCreate.
            if (questionText != null && !questionText.isEmpty())
                setQuestionText(questionText);

            return v;
        }

        /**
         * Reads the bound EditText, so this can be called only after onCreateView has assigned
         * editQuestion.
         */
        public String getQuestionText() {
            return editQuestion.getText().toString();
        }

        /**
         * Writes straight to the EditText when the view is bound. Otherwise it stores the text for
         * onCreateView to apply.
         */
        public void setQuestionText(String text) {
            if (editQuestion != null)
                editQuestion.setText(text);
            else
                questionText = text;
        }

    }

    /**
     * Shows the question read-only and collects the answer. It also decides which submit button to
     * show, based on question type and subject.
     */
    public static class AnswerFragment extends Fragment {

        public TextView textQuestion;
        public EditText editAnswer;

        private String questionText;
        private String answerText;

        private String subject_name;
        private String qType;

        /**
         * Type and subject travel in the arguments Bundle, which the framework keeps when it
         * recreates the fragment. Plain fields are not kept that way.
         */
        public static AnswerFragment createInstance(String qType, String subject_name) {
            AnswerFragment fragment = new AnswerFragment();

            Bundle args = new Bundle();
            args.putString("question_type", qType);
            args.putString("subject_name", subject_name);
            fragment.setArguments(args);

            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Extension.log("AnswerFragment.onCreateView ()");

            // getArguments is non-null only for instances built through createInstance, which is
            // how every AnswerFragment in this class is created.
            Bundle args = getArguments();
            qType = args.getString("question_type");
            subject_name = args.getString("subject_name");

            View v = inflater.inflate(R.layout.smfr_answer, container, false);

            textQuestion = (TextView) v.findViewById(R.id.textQuestion);
            editAnswer = (EditText) v.findViewById(R.id.editAnswer);
            editAnswer.setMaxLines(Integer.MAX_VALUE);
            editAnswer.setHorizontallyScrolling(false);

            // Reapplies the buffered question and answer, so text set before the view existed
            // still appears.
            if (questionText != null && !questionText.isEmpty())
                setQuestionText(questionText);

            if (answerText != null && !answerText.isEmpty())
                setAnswerText(answerText);

            Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
            Button btnExplanation = (Button) v.findViewById(R.id.btnExplanation);

            Extension.log("AnswerFragment.onCreateView()-qtype: " + qType + ", SUBJECT: " + subject_name);

            // Fill in the blanks always goes through the explanation step. For short and long
            // answers, a subject containing "maths" goes through explanation and any other subject
            // submits directly. For example, " Maths II " becomes "maths ii" and matches. Other
            // types keep the layout's default button visibility.
            if (qType.equalsIgnoreCase("Fill in the blanks")) {
                btnSubmit.setVisibility(View.GONE);
                btnExplanation.setVisibility(View.VISIBLE);
            }
            if (qType.equalsIgnoreCase("Short Answer") || qType.equalsIgnoreCase("Long Answer")) {
                if (subject_name.toLowerCase().trim().contains("maths")) {
                    btnSubmit.setVisibility(View.GONE);
                    btnExplanation.setVisibility(View.VISIBLE);
                } else {
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnExplanation.setVisibility(View.GONE);
                }
            }


            return v;
        }

        /**
         * The buffer keeps the latest text so that a later onCreateView reapplies the current
         * question.
         */
        public void setQuestionText(String text) {
            // The buffer is updated in both branches, so a recreated view shows the latest
            // question.
            if (textQuestion != null) {
                textQuestion.setText(text);
                questionText = text;
            } else
                questionText = text;
        }

        /**
         * When the view is bound, the text goes into the EditText and the buffer is emptied, so a
         * later onCreateView does not reapply this text.
         */
        public void setAnswerText(String text) {
            if (editAnswer != null) {
                editAnswer.setText(text);
                answerText = "";
            } else
                answerText = text;
        }

        /**
         * Reads the bound EditText, so this needs onCreateView to have run and no unbindControls
         * call since.
         */
        public String getAnswerText() {
            return editAnswer.getText().toString();
        }

        /**
         * Clears the view references and both buffers. The next onCreateView binds fresh views and
         * has nothing buffered to reapply.
         */
        public void unbindControls() {
            textQuestion = null;
            editAnswer = null;

            questionText = "";
            answerText = "";
        }

    }

}
