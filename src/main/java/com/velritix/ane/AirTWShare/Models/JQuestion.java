/*
 * Holds one question entry (author first name, text, timestamp string, numeric id and user type)
 * built from one JSON object. parseJsonObject returns null instead of throwing when a key is
 * missing or question_id is not an int.
 */
package com.velritix.ane.AirTWShare.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class JQuestion
{
    public String firstname;
    public String question;
    public String datestamp;
    public int question_id;
    public String user_type;

    public JQuestion(String firstName, String question, String dateStamp, int questionId, String userType)
    {
        this.firstname = firstName;
        this.question = question;
        this.datestamp = dateStamp;
        this.question_id = questionId;
        this.user_type = userType;
    }

    /**
     * All five keys are required; one missing key prints the stack trace and gives null, and
     * JQuestionData then drops that entry.
     */
    public static JQuestion parseJsonObject(JSONObject obj)
    {
        JQuestion ques = null;
        try
        {
            String firstname = obj.getString("firstname");
            String question = obj.getString("question");
            String datestamp = obj.getString("datestamp");
            int question_id = obj.getInt("question_id");
            String user_type = obj.getString("user_type");
            ques = new JQuestion(firstname, question, datestamp, question_id, user_type);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return ques;
    }
}
