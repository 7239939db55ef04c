/*
 * Holds a question with its text, image and date, a flag saying whether an answer was sent, and
 * the answer's text, image and date. parseJsonObject needs all eight keys; a failure is logged
 * through Extension.log and then rethrown. Instances are rebuilt from a Parcel by CREATOR, and
 * readFromParcel can refill an existing one.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMQuestion implements Parcelable
{
	public int question_id;
	public String questiontext;
	public String questionimage;
	public String questiondate;
	public boolean answersent;
	public String answertext;
	public String answerimage;
	public String answerdate;	

	/**
	 * Called by CREATOR to build a question from a Parcel.
	 */
	protected JSMQuestion(Parcel in)
	{
		question_id = in.readInt();
		questiontext = in.readString();
		questionimage = in.readString();
		questiondate = in.readString();
		answersent = in.readByte() != 0;
		answertext = in.readString();
		answerimage = in.readString();
		answerdate = in.readString();
	}

	public static final Creator<JSMQuestion> CREATOR = new Creator<JSMQuestion>()
	{
		@Override
		public JSMQuestion createFromParcel(Parcel in)
		{
			return new JSMQuestion(in);
		}

		@Override
		public JSMQuestion[] newArray(int size)
		{
			return new JSMQuestion[size];
		}
	};

	/**
	 * Leaves every string null, the id 0 and answersent false.
	 */
	public JSMQuestion()
	{
		;
	}

	public JSMQuestion(int qId, String qText, String qImage, String qDate, boolean aSent, String aText, String aImage, String aDate)
	{
		question_id = qId;
		questiontext = qText;
		questionimage = qImage;
		questiondate = qDate;
		answersent = aSent;
		answertext = aText;
		answerimage = aImage;
		answerdate = aDate;
	}

	public static JSMQuestion parseJsonObject(JSONObject question_obj) throws JSONException
	{
		try
		{
			// The getters run left to right inside the argument list, so the first missing key
			// stops parsing and no question is built.
			JSMQuestion d = new JSMQuestion(
					question_obj.getInt("question_id"),
					question_obj.getString("questiontext"),
					question_obj.getString("questionimage"),
					question_obj.getString("questiondate"),
					question_obj.getBoolean("answersent"),
					question_obj.getString("answertext"),
					question_obj.getString("answerimage"),
					question_obj.getString("answerdate"));
			return d;
		}
		catch (JSONException jex)
		{
			jex.printStackTrace();
			String msg = "JSONException occurred while parsing JsonObject (in JSMQuestion.java): " + jex.getMessage();
			Extension.log(msg);
			// The exception is rethrown after logging, so callers decide how to handle a malformed
			// question.
			throw jex;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(question_id);
		dest.writeString(questiontext);
		dest.writeString(questionimage);
		dest.writeString(questiondate);
		// answersent is written as the int 1 or 0.
		dest.writeInt(answersent ? 1 : 0);
		dest.writeString(answertext);
		dest.writeString(answerimage);
		dest.writeString(answerdate);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, and only the int 1 restores
	 * answersent as true.
	 */
	protected  void readFromParcel(Parcel in)
	{
		question_id = in.readInt();
		questiontext = in.readString();
		questionimage = in.readString();
		questiondate = in.readString();
		answersent = (in.readInt() == 1);
		answertext = in.readString();
		answerimage = in.readString();
		answerdate = in.readString();
	}
}
