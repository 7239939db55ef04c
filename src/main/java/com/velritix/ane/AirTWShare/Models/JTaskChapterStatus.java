/*
 * Extends a chapter record with the topics assigned in it, and builds a styled label that shows
 * how many belts are still pending. parseJsonObject first lets JSMChapter.parseJsonObject read the
 * chapter's own fields, then parses each entry of the "topics" array with
 * JTaskTopic.parseJsonObject. The parcel holds the parent's fields first and the topic list after
 * them, so readFromParcel must call the parent before it reads topics.
 */
package com.velritix.ane.AirTWShare.Models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTaskChapterStatus extends JSMChapter {
	public List<JTaskTopic> topics;
	
	public JTaskChapterStatus() {
		topics = new ArrayList<JTaskTopic>();
	}
	
	public JTaskChapterStatus(int id, String chapname) {
		super(id, chapname);
		topics = new ArrayList<JTaskTopic>();
	}
	
	/**
	 * Unlike the other parsers here, this one rethrows. A missing "topics" array or a non-object
	 * element ends in a new JSONException that carries only the original message, so the caller
	 * must handle it. Topics that parse to null are left out.
	 */
	public static JTaskChapterStatus parseJsonObject(JSONObject obj) throws JSONException {
		JTaskChapterStatus ret = null;
		
		try {
			JSMChapter jsmchapter = JSMChapter.parseJsonObject(obj);
			
			ret = new JTaskChapterStatus(jsmchapter.chapter_id, jsmchapter.chapter_name);
			JSONArray topics = obj.getJSONArray("topics");
			for (int i = 0; i < topics.length(); i++) {
				JTaskTopic topic = JTaskTopic.parseJsonObject(topics.getJSONObject(i));
				
				if (topic != null) {
					ret.topics.add(topic);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
            Extension.log("Error occurred while parsing Json object (in JSMChapterEx1.java): " + e.getMessage());
			throw new JSONException(e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Counts the belts across all topics whose status equals "pending", ignoring case; medals are
	 * not counted. For two topics with belts [pending, done] and [Pending], the result is 2.
	 */
	protected int getPendingBelts() {
		int ret = 0;
		
		for (int i = 0; i < topics.size(); i++) {
			JTaskTopic topic = topics.get(i);
			for (int x = 0; x < topic.belts.size(); x++) {
				JTaskBelt belt = topic.belts.get(x);
				if (belt.status.equalsIgnoreCase("pending")) {
					ret++;
				}
			}
		}			
		
		return ret;
	}
	
	/**
	 * Joins the parent's toString() with a suffix such as " (2 Pending)". The suffix alone gets an
	 * absolute text size and a color: red when the count is above zero and dark gray at zero, so "
	 * (0 Pending)" is still shown.
	 */
	public CharSequence getText1() {
		String su = super.toString();
		int pendingcount = getPendingBelts();
		String pending = " (" + pendingcount + " Pending)";

		SpannableString part1 = new SpannableString(su);
		SpannableString part2 = new SpannableString(pending);
		int size = Utils.dpToPx(16);
		part2.setSpan(new AbsoluteSizeSpan(size), 0, pending.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		int color = pendingcount > 0 ? Color.RED : Color.DKGRAY;
		part2.setSpan(new ForegroundColorSpan(color), 0, pending.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		CharSequence ret = TextUtils.concat(part1, part2);

		return ret;
	}
	
	// parcelable implementation
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(topics);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// readArrayList needs the JTaskTopic class loader to rebuild the Parcelable elements that
		// writeList stored.
		topics = in.readArrayList(JTaskTopic.class.getClassLoader());
	}
	
	/**
	 * Reached through CREATOR. The list exists after this only because readFromParcel assigns
	 * topics; this constructor does not create it.
	 */
	protected JTaskChapterStatus(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskChapterStatus> CREATOR = new Parcelable.Creator<JTaskChapterStatus>() {
		public JTaskChapterStatus createFromParcel(Parcel source) {
			return new JTaskChapterStatus(source);
		}
		
		public JTaskChapterStatus[] newArray(int size) {
			return new JTaskChapterStatus[size];
		}
	};
}
