/*
 * Builds the list of questions from the "questions" array, handing each element to
 * JQuestion.parseJsonObject. Elements that fail to parse are skipped, but a malformed root or a
 * missing "questions" array makes parseJson return null.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for question API
 * Holds list of questions
 */
public class JQuestionData
{
    public List<JQuestion> questions = new ArrayList<>();


    public static JQuestionData parseJson(String jsonStr)
    {
        JQuestionData qData = new JQuestionData();

        try {
            JSONObject rootObj = new JSONObject(jsonStr);
            JSONArray quesAr = rootObj.getJSONArray("questions");
            for (int i=0; i<quesAr.length(); i++)
            {
                JSONObject obj = quesAr.getJSONObject(i);
                JQuestion ques = JQuestion.parseJsonObject(obj);
                // A null here means that one element was malformed; it is left out and the loop
                // goes on, so for example three entries with one bad one give a list of two.
                if (ques != null)
                    qData.questions.add(ques);
            }

        }
        catch (JSONException je)
        {
            je.printStackTrace();
            // Reached only for root-level failures or a non-object array element; the caller gets
            // null rather than a partial list.
            qData = null;
        }

        return qData;
    }
}
