/*
 * Parses a conversation-list response by walking its "messages" array and turning each entry into
 * a JChatHead. Entries whose parse returns null are skipped, not added.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JActiveChats {

	public List<JChatHead> messages;
	
	public JActiveChats() {
		
		messages = new ArrayList<JChatHead>();
	}
	
	public static JActiveChats parseJson(String responseToParse) {
		
		JActiveChats chats = new JActiveChats();
		
		
		try {
			
			JSONObject root = new JSONObject(responseToParse);
			
			JSONArray ar = root.getJSONArray("messages");
			
			for (int i = 0; i < ar.length(); i++) {
				
				JSONObject chatItem = ar.getJSONObject(i);
				JChatHead chatHead = JChatHead.parseJsonObject(chatItem);
				if (chatHead != null)
					chats.messages.add(chatHead);
				
				
			}
			
		}
		catch (JSONException e) {
			
			// A malformed root or a missing "messages" array stops parsing here. Heads added
			// before the error stay, and the partly filled object is still returned, never null.
			e.printStackTrace();
		}
		
		
		return chats;
		
	}
}
