/*
 * Summarises one conversation for a chat list: name, image, conversation id, last message and
 * timestamp. Sender and receiver ids are split out of a combined "members" string. Parsing returns
 * null on any failure, including JSON errors, too few tokens or non-numeric ids, and JActiveChats
 * drops those nulls. The object is parcelable with a fixed field order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class JChatHead implements Parcelable {
	
	public String name;
	public String profileimage;
	public int conversation_id;
	public String lastmessage;
	public String datestamp;
	public int sender_id;
	public int receiver_id;
	
	public JChatHead(String name, String profileimage, int conversation_id,
			String lastmessage, String datestamp, int sender_id, int receiver_id) {
		
		this.name = name;
		this.profileimage = profileimage;
		this.conversation_id = conversation_id;
		this.lastmessage = lastmessage;
		this.datestamp = datestamp;
		this.sender_id = sender_id;
		this.receiver_id = receiver_id;
	}
	
	public static JChatHead parseJsonObject(JSONObject obj) {
		
		JChatHead ch = null;
		
		try {
			
			String name = obj.getString("name");
			String profileimage = obj.getString("profileimage");
			int conversation_id = obj.getInt("conversation_id");
			String lastmessage = obj.getString("lastmessage");
			String datestamp = obj.getString("datestamp");
			String members = obj.getString("members");
			
			// members holds "senderId-$-receiverId"
			StringTokenizer tokens = new StringTokenizer(members,"-$-");
			
			// Only the first two tokens are read. A value with a single token makes nextToken
			// throw NoSuchElementException, which the general catch turns into a null result.
			String senderid = tokens.nextToken();
			String recid = tokens.nextToken();
			// A non-numeric token throws NumberFormatException, which also ends in the general
			// catch and a null result.
			int sender_id = Integer.valueOf(senderid);
			int receiver_id = Integer.valueOf(recid);
			
			ch = new JChatHead(name,profileimage,conversation_id,lastmessage,datestamp,sender_id,receiver_id);	
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return ch;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(name);
		dest.writeString(profileimage);
		dest.writeInt(conversation_id);
		dest.writeString(lastmessage);
		dest.writeString(datestamp);
		dest.writeInt(sender_id);
		dest.writeInt(receiver_id);
		
	}
	
	/**
	 * Must read in writeToParcel's order: name, profileimage, conversation_id, lastmessage,
	 * datestamp, sender_id, receiver_id.
	 */
	public void readFromParcel(Parcel source) {
		
		name = source.readString();
		profileimage = source.readString();
		conversation_id = source.readInt();
		lastmessage = source.readString();
		datestamp = source.readString();
		sender_id = source.readInt();
		receiver_id = source.readInt();
	}
	
	private JChatHead(Parcel in) {
		
		this.readFromParcel(in);
	}
	
	
    public static final Parcelable.Creator<JChatHead> CREATOR 
            = new Parcelable.Creator<JChatHead>() {
    	
        public JChatHead createFromParcel(Parcel in) {
            return new JChatHead(in);
        }
  
        public JChatHead[] newArray(int size) {
            return new JChatHead[size];
        }
    };
	

}
