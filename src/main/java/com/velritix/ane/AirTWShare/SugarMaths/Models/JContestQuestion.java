package com.velritix.ane.AirTWShare.SugarMaths.Models;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One multiple-choice question of an expert contest. answer is the chosen (or, when shown after
 * the contest, the correct) option 1 to 4; 0 means not attempted.
 */
public class JContestQuestion {

    public int question_id;
    public String question;
    public String option1;
    public String option2;
    public String option3;
    public String option4;
    public String imagepath;
    public int answer;

    public JContestQuestion(int question_id, String question, String option1, String option2, String option3,
                            String option4, String imagepath, int answer) {
        this.question_id = question_id;
        this.question = question;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.imagepath = imagepath;
        this.answer = answer;
    }

    /**
     * "question_id", "question" and the four options are required; "imagepath" and "answer" are
     * optional ("" and 0).
     */
    public static JContestQuestion parseJsonObject(JSONObject jsonObject) throws JSONException {
        try {
            return new JContestQuestion(
                    jsonObject.getInt("question_id"),
                    jsonObject.getString("question"),
                    jsonObject.getString("option1"),
                    jsonObject.getString("option2"),
                    jsonObject.getString("option3"),
                    jsonObject.getString("option4"),
                    jsonObject.optString("imagepath", ""),
                    jsonObject.optInt("answer", 0));
        } catch (JSONException e) {
            String message = "JSONException occurred while parsing Json Object (in JContestQuestion.java): " + e.getMessage();
            Extension.log(message);
            throw new JSONException(message);
        }
    }
}
