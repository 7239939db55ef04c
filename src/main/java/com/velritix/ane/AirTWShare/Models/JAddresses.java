/*
 * Turns a nested JSON response into a state → city → locality tree. Each "states" entry becomes a
 * JState and each of its "cities" a JCity. Each string in a city's "localities" is appended to
 * that city's list, keeping response order at every level.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JAddresses {

	public List<JState> states;
	
	public JAddresses() {
		
		states = new ArrayList<JState>();
	}
	
	public static JAddresses parseJson(String responseToParse) {
		
		JAddresses ad = new JAddresses();
		
		try {
			
			JSONObject root = new JSONObject(responseToParse);
			
			JSONArray state_array = root.getJSONArray("states");
			
			for (int i = 0; i < state_array.length(); i++) {
				
				JSONObject sto = state_array.getJSONObject(i);
				
				JState st = new JState();
				st.state_name = sto.getString("state_name");
				
				JSONArray city_array = sto.getJSONArray("cities");
				for (int x = 0; x < city_array.length(); x++) {
					
					JSONObject cit = city_array.getJSONObject(x);
					JCity city = new JCity();
					city.city_name = cit.getString("city_name");
					
					JSONArray locality_array = cit.getJSONArray("localities");
					for (int l = 0; l < locality_array.length(); l++) {
						
						city.localities.add(locality_array.getString(l));
					}
					
					st.cities.add(city);
				}
				
				// A state is added only after all its cities have parsed. Any JSONException aborts
				// the whole walk, so the result holds just the states finished before the error,
				// and it is always returned.
				ad.states.add(st);
				
			}
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		
		return ad;
	}
}
