/*
 * Holds a topic name with a float score and an integer raw score, parsed from a JSONObject.
 */
package com.velritix.ane.AirTWShare.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class JTopic {

    public String topic;
    public float score;
    public int rawscore;

    public JTopic(){}
    public JTopic(String topic, float score, int rawscore){
        this.topic = topic;
        this.score = score;
        this.rawscore = rawscore;
    }

    /**
     * Every error propagates to the caller, so a normal return is never null. The score is read as
     * a double and narrowed to float.
     */
    public static JTopic parseJsonObject(JSONObject jsonObject)throws JSONException, Exception{
        JTopic obj_topic = null;
        try{
            String topic = jsonObject.getString("topic");
            float score = (float)jsonObject.getDouble("score");
            int rawscore = jsonObject.getInt("rawscore");

            obj_topic = new JTopic(topic,score,rawscore);
        }catch(JSONException je){
            throw je;
        }catch(Exception e){
            throw e;
        }

        return obj_topic;
    }
}
