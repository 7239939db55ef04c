/*
 * Extends the common lead with a phone number. parseJsonObject lets JLead.parseJsonObject read the
 * shared fields from the same object, then reads "phonenumber" and copies both into a new
 * instance. A missing or mistyped phone number is logged and gives null.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JDirectLead extends JLead {
	
	public String phonenumber;
	
	/**
	 * Copies each inherited field individually, so the result does not share the parent lead
	 * object.
	 */
	public JDirectLead(JLead parentLead, String phonenumber) {
		
		this.accepted = parentLead.accepted;
		this.lead_id = parentLead.lead_id;
		this.leadcredits = parentLead.leadcredits;
		this.location = parentLead.location;
		this.school_name = parentLead.school_name;
		this.student_board = parentLead.student_board;
		this.student_class = parentLead.student_class;
		this.time = parentLead.time;
		this.tuition_type = parentLead.tuition_type;
		
		this.phonenumber = phonenumber;
		
		
	}
	
	
	public static JDirectLead parseJsonObject(JSONObject obj) {
		
		JLead parentLead = JLead.parseJsonObject(obj);
		JDirectLead dl = null;
		try {
			
			String phonenumber = obj.getString("phonenumber");
			dl = new JDirectLead(parentLead, phonenumber);
		}
		catch (JSONException jex) {
			jex.printStackTrace();
			Extension.log("JSONException occurred while parsing Json object (in JDirectLead.java): " + jex.getMessage());
		}
		return dl;
	}

	
	}
