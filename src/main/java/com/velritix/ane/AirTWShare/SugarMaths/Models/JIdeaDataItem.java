/*
 * Holds one question thread and its answers, built either from a JSON object or from a Parcel.
 * parseJsonObject reads the question fields, then walks the "answers" array and hands each element
 * to JIdeaResponse.parseJsonObject, collecting the results in answers. writeToParcel and
 * readFromParcel move the same fields in the same order, with answers last as a generic list, so
 * the two methods must change together.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JIdeaDataItem implements Parcelable {
    public String chapter;
    public int chapter_id;
    public String question;
    public String question_date;
    public String question_by;
    public String question_schoolname;
    public int question_id;
    public int replies_count;
    /**
     * Filled by parseJsonObject in the order the "answers" array lists them; the parameterised
     * constructor starts it empty, while the no-argument constructor leaves it null.
     */
    public List<JIdeaResponse> answers;

    public JIdeaDataItem() {

    }

    /**
     * Always creates a fresh empty answers list, so parseJsonObject can add responses to it
     * straight away.
     */
    public JIdeaDataItem(String chapter, int chapter_id, String question, String question_date, String question_by, String question_schoolname, int question_id, int replies_count) {
        this.chapter = chapter;
        this.chapter_id = chapter_id;
        this.question = question;
        this.question_date = question_date;
        this.question_by = question_by;
        this.question_schoolname = question_schoolname;
        this.question_id = question_id;
        this.replies_count = replies_count;
        this.answers = new ArrayList<>();
    }

    protected JIdeaDataItem(Parcel source) {
        readFromParcel(source);
    }

    public static JIdeaDataItem parseJsonObject(JSONObject ob) throws JSONException {
        try {
            // The JSON key "question_expert" fills question_by and "replies" fills replies_count.
            // Every key read here is required, and a missing key or a value that cannot be
            // converted throws JSONException.
            JIdeaDataItem dataItem = new JIdeaDataItem(
                    ob.getString("chapter"),
                    ob.getInt("chapter_id"),
                    ob.getString("question"),
                    ob.getString("question_date"),
                    ob.getString("question_expert"),
                    ob.getString("question_schoolname"),
                    ob.getInt("question_id"),
                    ob.getInt("replies")
            );
            // getJSONArray throws when "answers" is absent, so a question with no answers still
            // needs an empty array in the JSON.
            JSONArray ar = ob.getJSONArray("answers");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject ans_obj = ar.getJSONObject(i);
                JIdeaResponse resp = JIdeaResponse.parseJsonObject(ans_obj);
                if (resp != null) {
                    dataItem.answers.add(resp);
                }
            }
            return dataItem;

        } catch (JSONException e) {
            e.printStackTrace();
            // The rethrown exception keeps the original message behind a prefix naming this class,
            // so the caller can tell which model failed; the original stack trace is only printed.
            String error_msg = "JSONException occurred while parson json object (in JIdeaDataItem.java): " + e.getMessage();
            throw new JSONException(error_msg);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chapter);
        dest.writeInt(chapter_id);
        dest.writeString(question);
        dest.writeString(question_date);
        dest.writeString(question_by);
        dest.writeString(question_schoolname);
        dest.writeInt(question_id);
        dest.writeInt(replies_count);
        // writeList records each element's class along with it, which is why readFromParcel passes
        // JIdeaResponse's class loader to rebuild the answers.
        dest.writeList(answers);
    }

    public void readFromParcel(Parcel in) {
        chapter = in.readString();
        chapter_id = in.readInt();
        question = in.readString();
        question_date = in.readString();
        question_by = in.readString();
        question_schoolname = in.readString();
        question_id = in.readInt();
        replies_count = in.readInt();
        answers = in.readArrayList(JIdeaResponse.class.getClassLoader());
    }

    public static final Creator<JIdeaDataItem> CREATOR = new Creator<JIdeaDataItem>() {
        @Override
        public JIdeaDataItem createFromParcel(Parcel source) {
            return new JIdeaDataItem(source);
        }

        @Override
        public JIdeaDataItem[] newArray(int size) {
            return new JIdeaDataItem[size];
        }
    };
}
