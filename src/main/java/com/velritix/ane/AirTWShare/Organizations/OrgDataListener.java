/*
 * Callbacks a host supplies to organization views: sending contact or about-us text along with a
 * Dialog, other organization actions, and the user id and current organization item.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Dialog;

import com.velritix.ane.AirTWShare.Models.JOrgItem;

public interface OrgDataListener {
	public void sendContactInfoToServer(Dialog dialog, String contact_info);
	public void sendAboutUsToServer(Dialog dialog, String about_us);
	public void sendJoinRequest();
	public void addCustomFields();
	public void contactInfo();
	public void aboutUs();
	public String getUserId_2();
	public JOrgItem getMyOrgItem();
	
}
