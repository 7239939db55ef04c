/*
 * Parses a "messages_details" response into a list of JChatDetail, skipping entries whose parse
 * returns null.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JChatDetailsData
{
	
	public List<JChatDetail> messages_details;
	
	public JChatDetailsData()
	{
		messages_details = new ArrayList<JChatDetail>();
	}
	
	public static JChatDetailsData parseJson(String response) {
		  
		JChatDetailsData cdata = new JChatDetailsData();
		try
		{
			JSONObject jobj = new JSONObject(response);
		  
			JSONArray ar = jobj.getJSONArray("messages_details");
		  
		  
			for (int i = 0; i < ar.length(); i++)
			{
		  
				JSONObject ajo = ar.getJSONObject(i);
				JChatDetail cd= JChatDetail.parseJsonObject(ajo);
		  
				if (cd != null)
					cdata.messages_details.add(cd);
		  
			}

		}
		catch (JSONException e)
		{
			// A root-level JSON error leaves the list with whatever was parsed before it. The
			// object itself is always returned.
			e.printStackTrace();
		}
		return cdata;
		  
	}

}
