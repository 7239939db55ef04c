/*
 * Plain holder for one message: its text, type, image path, date string and community name.
 * JMessagesData fills it.
 */
package com.velritix.ane.AirTWShare.Models;

public class JMessage {

    /**
     * The parameter names differ from the fields: imageurl fills imagepath, and timestamp fills
     * date.
     */
    public JMessage(String msg, String msg_type, String imageurl, String timestamp, String communityName) {
        this.message = msg;
        this.message_type = msg_type;
        this.imagepath = imageurl;
        this.date = timestamp;
        this.community_name = communityName;
    }

    public String message;
    public String message_type;
    public String imagepath;
    public String date;
    public String community_name;
}
