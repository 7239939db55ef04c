/*
 * Edits one multiple-choice question through a question field, four option fields and four check
 * boxes, with one box checked to mark the correct answer. Text and an answer that arrive before
 * the view exists are held in fields, and onCreateView copies them into the views, so callers may
 * set them early. All four boxes share one listener, which records the tapped option in answer and
 * then re-checks the boxes to match. Callers read the question, the trimmed option text and the
 * answer number back through the getters.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

public class McqFragment extends Fragment {
    /**
     * Stores the type under the "question_type" key. onCreateView reads that key from the argument
     * bundle and expects the bundle to be there.
     */
    public static McqFragment createInstance(String questionType){
        McqFragment frag = new McqFragment();
        Bundle data = new Bundle();
        data.putString("question_type", questionType);
        frag.setArguments(data);
        return frag;
    }

    public EditText editQuestion;
    private String questionText;

    public EditText editOption1;
    public EditText editOption2;
    public EditText editOption3;
    public EditText editOption4;

    public CheckBox cbOption1;
    public CheckBox cbOption2;
    public CheckBox cbOption3;
    public CheckBox cbOption4;

    private String option1Text;
    private String option2Text;
    private String option3Text;
    private String option4Text;

    /**
     * Correct option number from 1 to 4, where 0 means none has been chosen. onCreateView only
     * applies values above 0.
     */
    private int answer = 0;


    private String qType;
    public McqFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        qType = getArguments().getString("question_type");
        View v = inflater.inflate(R.layout.smfr_mcq, container, false);
        // Bind views to object variables
        editQuestion = (EditText) v.findViewById(R.id.editQuestion);

        // Lets the question wrap onto as many lines as it needs instead of scrolling sideways.
        editQuestion.setMaxLines(Integer.MAX_VALUE);
        editQuestion.setHorizontallyScrolling(false);
        // Text passed to setQuestionText before the view existed was kept in questionText, and it
        // reaches the field here once editQuestion is bound.
        if (questionText != null && !questionText.isEmpty())
            setQuestionText(questionText);

        editOption1 = (EditText) v.findViewById(R.id.editOption1);
        editOption2 = (EditText) v.findViewById(R.id.editOption2);
        editOption3 = (EditText) v.findViewById(R.id.editOption3);
        editOption4 = (EditText) v.findViewById(R.id.editOption4);

        cbOption1 = (CheckBox) v.findViewById(R.id.cbOption1);
        cbOption2 = (CheckBox) v.findViewById(R.id.cbOption2);
        cbOption3 = (CheckBox) v.findViewById(R.id.cbOption3);
        cbOption4 = (CheckBox) v.findViewById(R.id.cbOption4);
        // Attached only after all four boxes are bound, because setCBListeners touches each of
        // them.
        setCBListeners();


        // setOptionText only holds text in fields, and this is where that text reaches the edit
        // boxes. A null or empty value leaves the layout's own text in place.
        if (option1Text != null && !option1Text.isEmpty())
            editOption1.setText(option1Text);
        if (option2Text != null && !option2Text.isEmpty())
            editOption2.setText(option2Text);
        if (option3Text != null && !option3Text.isEmpty())
            editOption3.setText(option3Text);
        if (option4Text != null && !option4Text.isEmpty())
            editOption4.setText(option4Text);

        // Restores a stored answer. For example, calling setCorrectAnswer(3) before the view
        // exists leaves answer at 3, and this call then checks box 3 and clears the other three.
        if (answer > 0)
            setCorrectOption(answer);

        return v;
    }

    /**
     * Shared by all four boxes. It ignores isChecked, so tapping the box that is already checked
     * runs setCorrectOption for that box again and it ends up checked. Once any box has been
     * chosen, one box always stays checked.
     */
    private CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            // setCorrectOption changes the other boxes, and each change would call this listener
            // again. Detaching first stops those nested calls, and the listeners are reattached
            // once the boxes are settled.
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
    private void setCBListeners(){
        cbOption1.setOnCheckedChangeListener(cbListener);
        cbOption2.setOnCheckedChangeListener(cbListener);
        cbOption3.setOnCheckedChangeListener(cbListener);
        cbOption4.setOnCheckedChangeListener(cbListener);
    }
    private void unsetCBListeners(){
        cbOption1.setOnCheckedChangeListener(null);
        cbOption2.setOnCheckedChangeListener(null);
        cbOption3.setOnCheckedChangeListener(null);
        cbOption4.setOnCheckedChangeListener(null);
    }


    /**
     * Stores the number first, then checks the matching box and clears the other three. A number
     * outside 1 to 4 is still stored but changes no box. Any exception from the box calls is
     * logged and not rethrown.
     */
    private void setCorrectOption(int answer){
        try {
            this.answer = answer;
            switch (answer){
                case 1:
                    cbOption1.setChecked(true);
                    cbOption2.setChecked(false);
                    cbOption3.setChecked(false);
                    cbOption4.setChecked(false);
                    break;
                case 2:
                    cbOption1.setChecked(false);
                    cbOption2.setChecked(true);
                    cbOption3.setChecked(false);
                    cbOption4.setChecked(false);
                    break;
                case 3:
                    cbOption1.setChecked(false);
                    cbOption2.setChecked(false);
                    cbOption3.setChecked(true);
                    cbOption4.setChecked(false);
                    break;
                case 4:
                    cbOption1.setChecked(false);
                    cbOption2.setChecked(false);
                    cbOption3.setChecked(false);
                    cbOption4.setChecked(true);
                    break;
            }
        } catch (Exception e) {
            Extension.log("Exception in setCorrectOption while setting correct answer CB: " + e.getMessage());
        }
    }

    /**
     * Drops the question view and clears the held question text. The option fields, the boxes and
     * answer keep their values.
     */
    public void unbindControls(){
        editQuestion = null;
        questionText = "";
    }
    /**
     * Reads the live field, so it needs editQuestion to be bound, which holds from onCreateView
     * until unbindControls.
     */
    public String getQuestionText(){
        return editQuestion.getText().toString();
    }
    /**
     * Writes straight to the view when it is bound. Otherwise it keeps the text for onCreateView
     * to apply.
     */
    public void setQuestionText(String question){
        if (editQuestion != null) {
            editQuestion.setText(question);
        } else questionText = question;
    }
    /**
     * Clears both the held option text and the visible fields and boxes. The boxes are cleared
     * with the listeners off; otherwise unchecking the checked box would make the listener check
     * it again. If the views are not bound yet, the exception is logged after the held text has
     * already been cleared. The answer field is left unchanged.
     */
    public void emptyOptions(){
        option1Text = null;
        option2Text = null;
        option3Text = null;
        option4Text = null;
        try {
            editOption1.setText("");
            editOption2.setText("");
            editOption3.setText("");
            editOption4.setText("");
            unsetCBListeners();
            cbOption1.setChecked(false);
            cbOption2.setChecked(false);
            cbOption3.setChecked(false);
            cbOption4.setChecked(false);
            setCBListeners();
        } catch (Exception e){
            Extension.log(e.getMessage());
        }
    }
    /**
     * Only stores the text for the next onCreateView and does not update a field that is already
     * showing. Numbers outside 1 to 4 are ignored.
     */
    public void setOptionText(int optionNo, String text){
        try {
            switch (optionNo){
                case 1:
                    option1Text = text;
                    break;
                case 2:
                    option2Text = text;
                    break;
                case 3:
                    option3Text = text;
                    break;
                case 4:
                    option4Text = text;
                    break;
            }
        } catch (Exception e){
            Extension.log("Exception in setOptionText() while setting text for option: " + e.getMessage());
        }
    }
    /**
     * Stores the number only. The boxes pick it up on the next onCreateView if it is above 0.
     */
    public void setCorrectAnswer(int correctOption){
        answer = correctOption;
    }
    public int getCorrectAnswer(){
        return answer;
    }
    /**
     * Returns the field's text with surrounding whitespace trimmed, so "  x + 2 " gives "x + 2". A
     * number outside 1 to 4, or a failure such as unbound views, gives an empty string.
     */
    public String getOptionText(int optionNo){
        try {
            switch (optionNo){
                case 1:
                    return editOption1.getText().toString().trim();
                case 2:
                    return editOption2.getText().toString().trim();
                case 3:
                    return editOption3.getText().toString().trim();
                case 4:
                    return editOption4.getText().toString().trim();
            }
            return "";
        } catch (Exception e){
            Extension.log("Exception in setOptionText() while setting text for option: " + e.getMessage());
            return "";
        }
    }

}
