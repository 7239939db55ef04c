/*
 * Pairs a numeric id with a display name, used for both community and country lists.
 */
package com.velritix.ane.AirTWShare.Models;

public class JCommonData {

	public int id;
	public String name;
	
	public JCommonData(int id, String name) {
		
		this.id = id;
		this.name = name;
	}
}
