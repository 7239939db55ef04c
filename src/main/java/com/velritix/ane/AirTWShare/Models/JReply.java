/*
 * Plain holder for one reply (author first name, text, id, timestamp string and type), built by
 * JRepliesData.parseJson.
 */
package com.velritix.ane.AirTWShare.Models;

public class JReply {

    public String firstname;
    public String response;
    public int response_id;
    public String datestamp;
    public String response_type;

    /**
     * The arguments are firstname, response, responseId, dateStamp, responseType, in that order.
     */
    public JReply (String firstName , String response , int responseId , String dateStamp , String responseType) {
        this.firstname = firstName;
        this.response = response;
        this.response_id = responseId;
        this.datestamp = dateStamp;
        this.response_type = responseType;
    }
}
