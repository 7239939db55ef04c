/*
 * Holds a city name, defaulting to "Unknown", and an initially empty list of locality names that
 * JAddresses fills.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

public class JCity {

	public String city_name;
	public List<String> localities;
	
	public JCity() {
		
		this.city_name = "Unknown";
		this.localities = new ArrayList<String>();
	}
}
