/*
 * Edits one true/false question: a multi-line text field, plus True and False buttons that mark
 * the chosen one with a tick drawable. Values set before the view exists are buffered in
 * questionText and answer and applied in onCreateView; after that, setQuestionText writes straight
 * into the EditText. The click handlers store the answer as "True" or "False", and getAnswerText
 * returns it.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velritix.ane.AirTWShare.R;

public class TrueFalseFragment extends Fragment {

    private String qType;
    public EditText editQuestion;
    public Button btnTrue;
    public Button btnFalse;

    private String questionText;
    private String answer;

    public static TrueFalseFragment createInstance(String questionType) {
        TrueFalseFragment fr = new TrueFalseFragment();
        Bundle args = new Bundle();
        args.putString("question_type", questionType);
        fr.setArguments(args);
        return fr;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        qType = getArguments().getString("question_type");

        View v = inflater.inflate(R.layout.smfr_true_false, container, false);
        editQuestion = (EditText)v.findViewById(R.id.editQuestion);

        // Unlimited lines with horizontal scrolling turned off make long question text wrap and
        // grow the field instead of running off to one side.
        editQuestion.setMaxLines(Integer.MAX_VALUE);
        editQuestion.setHorizontallyScrolling(false);

        // Applies question text that was set before the view existed.
        if (questionText != null && !questionText.isEmpty()) {
            setQuestionText(questionText);
        }

        btnTrue = (Button)v.findViewById(R.id.btnTrue);
        btnFalse = (Button)v.findViewById(R.id.btnFalse);

        btnTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTrue();
            }
        });

        btnFalse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFalse();
            }
        });

        // Restores a stored answer by trimming it and comparing without regard to case, so " TRUE
        // " selects True and becomes "True". Any other value leaves both buttons unmarked and the
        // answer unchanged.
        if (answer != null && !answer.isEmpty()) {
            if (answer.trim().equalsIgnoreCase("true")) {
                onClickTrue();
            }
            if (answer.trim().equalsIgnoreCase("false")) {
                onClickFalse();
            }
        }

        return v;
    }

    /**
     * Ticks one button and clears the other, so at most one shows a tick.
     */
    final void onClickTrue() {
        btnTrue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick_b, 0, 0, 0);
        btnFalse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        answer = "True";
    }

    final void onClickFalse() {
        btnFalse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick_b, 0, 0, 0);
        btnTrue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        answer = "False";
    }

    /**
     * Drops the view references and clears the buffered question text but keeps the answer.
     * getQuestionText needs editQuestion, so it must not be called after this until onCreateView
     * runs again.
     */
    public void unbindControls() {
        editQuestion = null;
        questionText = "";

        btnFalse.setCompoundDrawables(null, null, null, null);
        btnTrue.setCompoundDrawables(null, null, null, null);

        btnFalse = null;
        btnTrue = null;
    }

    public String getQuestionText() {
        return editQuestion.getText().toString();
    }

    /**
     * If the view has not been built yet, the text is kept and onCreateView applies it.
     */
    public void setQuestionText(String question) {
        if (editQuestion != null) {
            editQuestion.setText(question);
        }
        else {
            questionText = question;
        }
    }

    /**
     * Only stores the value; the buttons show it the next time onCreateView runs.
     */
    public void setAnswerText(String answerStr) {
        answer = answerStr;
    }

    public String getAnswerText() {
        return answer;
    }
}
