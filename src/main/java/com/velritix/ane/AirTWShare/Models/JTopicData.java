/*
 * Parses a JSON string holding name, class, section, school, city and state fields plus a topics
 * array. Each array element is handed to JTopic.parseJsonObject.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTopicData {

    public String name;
    public int cls;
    public String section;
    public String school;
    public String city;
    public String state;
    public List<JTopic> topics;


    /**
     * Starts with empty strings, class 0 and an empty topics list, so parseJson can append topics
     * directly.
     */
    public JTopicData(){
        name="";
        cls= 0;
        section="";
        school="";
        city="";
        state="";
        topics = new ArrayList<>();
    }

    /**
     * The key class maps to cls. Topics are appended in array order. An invalid element throws out
     * of the whole parse, so a partly filled object is never returned.
     */
    public static JTopicData parseJson(String jsonString)throws JSONException, Exception{
        JTopicData obj = null;
        try{
            JSONObject jsonObj = new JSONObject(jsonString);
            obj = new JTopicData();
            obj.name = jsonObj.getString("name");
            obj.cls = jsonObj.getInt("class");
            obj.section = jsonObj.getString("section");
            obj.school = jsonObj.getString("school");
            obj.city = jsonObj.getString("city");
            obj.state = jsonObj.getString("state");
            JSONArray ar = jsonObj.getJSONArray("topics");
            for(int i=0;i<ar.length();i++){
                JSONObject topicObj = ar.getJSONObject(i);
                JTopic t = JTopic.parseJsonObject(topicObj);
                if(t!=null){
                    obj.topics.add(t);
                }
            }
        }catch(JSONException e){
            throw e;
        }catch(Exception e){
            throw e;
        }


        return obj;
    }
}
