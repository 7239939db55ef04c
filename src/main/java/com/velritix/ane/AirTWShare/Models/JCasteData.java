/*
 * Parses the "communities" array of a response into id/name pairs stored in communities, in
 * response order.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCasteData {
	
	
	public List<JCommonData> communities;
	
	public JCasteData() {
		
		this.communities = new ArrayList<JCommonData>();
	}
	
	public static JCasteData parseJson(String responseToParse) {
		
		JCasteData jc = new JCasteData();
		
		try {
			
			JSONObject root = new JSONObject(responseToParse);
			
			JSONArray cast_array = root.getJSONArray("communities");
			
			for (int i = 0; i < cast_array.length(); i++) {
				
				JSONObject obj = cast_array.getJSONObject(i);
				
				int id = obj.getInt("id");
				String name = obj.getString("name");
				
				jc.communities.add(new JCommonData(id, name));
			}
		}
		catch (JSONException je) {
			
			// A missing key or mistyped value stops the loop. Entries read before it are kept, and
			// the object is returned either way.
			je.printStackTrace();
		}
		
		
		return jc;
	}
}
