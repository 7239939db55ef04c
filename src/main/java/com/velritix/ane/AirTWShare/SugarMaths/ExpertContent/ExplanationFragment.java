/*
 * Shows a question above a multi-line explanation editor whose text can be set before or after its
 * views exist. setQuestionText and setExplanationText write straight to the views when they are
 * bound and otherwise keep the text as pending. onCreateView then applies any non-empty pending
 * text once the views are found. unbindControls drops the view references and the pending text,
 * after which the setters buffer again.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

public class ExplanationFragment extends Fragment {
    public TextView textQuestion;
    public EditText editExplanation;

    private String qType;
    private String explanationText;
    private String questionText;

    public ExplanationFragment() {

    }

    public static ExplanationFragment createInstance(String questionType) {
        ExplanationFragment fragment = new ExplanationFragment();
        Bundle args = new Bundle();
        args.putString("question_type", questionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Extension.log("AnswerFragment.onCreateView ()");
        // Read from the arguments set by createInstance; a fragment built with the bare
        // constructor has no arguments here.
        qType = getArguments().getString("question_type");
        View v = inflater.inflate(R.layout.smfr_explanation, container, false);
        textQuestion = (TextView) v.findViewById(R.id.textQuestion);
        editExplanation = (EditText) v.findViewById(R.id.editExplanation);
        // Unlimited lines with horizontal scrolling off let the explanation wrap and grow instead
        // of staying on one scrolling line.
        editExplanation.setMaxLines(Integer.MAX_VALUE);
        editExplanation.setHorizontallyScrolling(false);

        if (this.questionText != null && !this.questionText.isEmpty())
            setQuestionText(questionText);

        if (this.explanationText != null && !this.explanationText.isEmpty())
            setExplanationText(this.explanationText);

        return v;
    }

    public void unbindControls() {
        textQuestion = null;
        editExplanation = null;
        questionText = "";
        explanationText = "";
    }

    public void setQuestionText(String question) {
        if (textQuestion != null) {
            textQuestion.setText(question);
            // Once the text is shown, the pending copy is cleared so a later onCreateView does not
            // apply it again.
            questionText = "";
        } else
            questionText = question;
    }

    public void setExplanationText(String explanation) {
        if (editExplanation != null) {
            editExplanation.setText(explanation);
            explanationText = "";
        } else
            explanationText = explanation;
    }

    /**
     * Reads the live editor, so call it only while the view is bound, because editExplanation is
     * null before onCreateView and after unbindControls.
     */
    public String getExplanationText() {
        return editExplanation.getText().toString();
    }
}
