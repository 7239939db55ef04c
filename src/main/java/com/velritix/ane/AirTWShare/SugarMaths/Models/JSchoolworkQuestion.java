/*
 * Holds one schoolwork question built from a server JSON object and carries it between Android
 * components as a Parcelable. parseJsonObject fills the six core fields through the six-argument
 * constructor. It then asks ExpertContentTypes what kind content_type names, and only for the MCQ
 * kind reads the correct option index and four choice strings. writeToParcel and readFromParcel
 * move all eleven fields in one fixed order, and CREATOR rebuilds instances through the protected
 * Parcel constructor, so those two methods must always change together.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ExpertContentTypes;

import org.json.JSONException;
import org.json.JSONObject;

public class JSchoolworkQuestion implements Parcelable{
    public int question_id;
    public String date;
    public String question;
    public String answer;
    public String content_type;
    public String explanation;

    public int correctOption;
    public String option1;
    public String option2;
    public String option3;
    public String option4;

    /**
     * Leaves every field at its Java default, 0 or null, whereas the parsed path gives
     * content_type and explanation "" when their keys are absent.
     */
    public JSchoolworkQuestion() {
    }

    public JSchoolworkQuestion(int question_id, String date,
                               String question, String answer,
                               String content_type, String explanation) {
        this.question_id = question_id;
        this.date = date;
        this.question = question;
        this.answer = answer;
        this.content_type = content_type;
        this.explanation = explanation;
    }

    public static JSchoolworkQuestion parseJsonObject(JSONObject question_obj) throws JSONException {
        try {
            // question_id, date, question and answer are required and throw if missing;
            // content_type and explanation use optString, so an absent key becomes "".
            JSchoolworkQuestion question = new JSchoolworkQuestion(question_obj.getInt("question_id"),
                    question_obj.getString("date"), question_obj.getString("question"),
                    question_obj.getString("answer"), question_obj.optString("content_type", ""),
                    question_obj.optString("explanation", ""));
            // For any type other than MCQ the choice fields are never set, so correctOption stays
            // 0 and option1 to option4 stay null.
            int type = ExpertContentTypes.getType(question.content_type);
            // Inside this branch every choice key is optional: a missing correct_option gives 0
            // and a missing optionN gives "", so an MCQ with no choices still parses.
            if(type == ExpertContentTypes.MCQ) {
                //Load choices
                question.correctOption = question_obj.optInt("correct_option", 0);
                question.option1 = question_obj.optString("option1", "");
                question.option2 = question_obj.optString("option2", "");
                question.option3 = question_obj.optString("option3", "");
                question.option4 = question_obj.optString("option4", "");
            }
            return question;
        } catch (JSONException jex) {
            // Any failure, including a wrong value type such as a non-integer question_id, is
            // printed and logged, then rethrown as a new JSONException carrying only the prefixed
            // message, not the original stack.
            jex.printStackTrace();
            String msg = "JSONException occurred while parsing Json Object: " + jex.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores no field names, so this order is the format: swapping two writeString
        // calls here without swapping the reads would silently swap values, for example date and
        // question.
        dest.writeInt(this.question_id);
        dest.writeString(this.date);
        dest.writeString(this.question);
        dest.writeString(this.answer);
        dest.writeString(this.content_type);
        dest.writeString(this.explanation);
        dest.writeInt(this.correctOption);
        dest.writeString(this.option1);
        dest.writeString(this.option2);
        dest.writeString(this.option3);
        dest.writeString(this.option4);
    }

    /**
     * Must read in exactly the order writeToParcel wrote; a null string written there comes back
     * as null.
     */
    public void readFromParcel(Parcel in) {
        this.question_id = in.readInt();
        this.date = in.readString();
        this.question = in.readString();
        this.answer = in.readString();
        this.content_type = in.readString();
        this.explanation = in.readString();
        this.correctOption = in.readInt();
        this.option1 = in.readString();
        this.option2 = in.readString();
        this.option3 = in.readString();
        this.option4 = in.readString();
    }

    /**
     * Android uses this to rebuild a question from a Parcel and to allocate typed arrays when a
     * list or array of questions is unparcelled.
     */
    public static final Parcelable.Creator<JSchoolworkQuestion> CREATOR = new Parcelable.Creator<JSchoolworkQuestion>() {
        @Override
        public JSchoolworkQuestion createFromParcel(Parcel source) {
            return new JSchoolworkQuestion(source);
        }

        @Override
        public JSchoolworkQuestion[] newArray(int size) {
            return new JSchoolworkQuestion[size];
        }
    };

    /**
     * Delegates to readFromParcel so the read order lives in one place.
     */
    protected JSchoolworkQuestion(Parcel in) {
        readFromParcel(in);
    }
}
