package com.velritix.ane.AirTWShare.SugarMaths.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An expert contest: its questions, whether answers are still taken, the share message and the
 * ids of the earlier contests whose winners can be viewed.
 */
public class JContestDetails {

    public int contest_id;
    public boolean contest_open;
    public String share_msg;
    public int[] prev_contests;
    public List<JContestQuestion> contestquestions;

    public JContestDetails(int contest_id, boolean contest_open, String share_msg) {
        this.contest_id = contest_id;
        this.contest_open = contest_open;
        this.share_msg = share_msg;
        this.prev_contests = new int[0];
        this.contestquestions = new ArrayList<>();
    }

    /**
     * "contest_id" and "contestquestions" are required; "contest_open" (false), "share_msg" ("")
     * and "prev_contests" (none) are optional. One bad question fails the whole parse.
     */
    public static JContestDetails parseJson(String json) throws JSONException {
        try {
            JSONObject root = new JSONObject(json);

            JContestDetails details = new JContestDetails(
                    root.getInt("contest_id"),
                    root.optBoolean("contest_open", false),
                    root.optString("share_msg", ""));

            JSONArray prev = root.optJSONArray("prev_contests");
            if (prev != null) {
                details.prev_contests = new int[prev.length()];
                for (int i = 0; i < prev.length(); i++) {
                    details.prev_contests[i] = prev.getInt(i);
                }
            }

            JSONArray ar = root.getJSONArray("contestquestions");
            for (int i = 0; i < ar.length(); i++) {
                JContestQuestion q = JContestQuestion.parseJsonObject(ar.getJSONObject(i));
                if (q != null) {
                    details.contestquestions.add(q);
                }
            }

            return details;
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "JSONException occurred while parsing Json (in JContestDetails.java): " + e.getMessage();
            Extension.log(message);
            throw new JSONException(message);
        }
    }

    /**
     * Ids of the questions with an answer (1 to 4), comma-joined in question order, e.g. "3,5".
     */
    public String getAttemptedQuestionIds() {
        StringBuilder sb = new StringBuilder();
        for (JContestQuestion q : contestquestions) {
            if (q.answer > 0) {
                if (sb.length() > 0) sb.append(",");
                sb.append(q.question_id);
            }
        }
        return sb.toString();
    }

    /**
     * The answers of the same questions as getAttemptedQuestionIds, in the same order, e.g. "2,4".
     */
    public String getAttemptedAnswers() {
        StringBuilder sb = new StringBuilder();
        for (JContestQuestion q : contestquestions) {
            if (q.answer > 0) {
                if (sb.length() > 0) sb.append(",");
                sb.append(q.answer);
            }
        }
        return sb.toString();
    }
}
