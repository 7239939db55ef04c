/*
 * Extends JSMChapter with a completed flag. parseJsonObject lets JSMChapter parse the chapter
 * fields from the same object, then builds this subclass from chapter_id, chapter_name and the
 * required "completed" key. getText1 joins the parent's toString with a coloured status suffix for
 * display. Parcel writing and reading run the parent's methods first and then handle the flag as
 * an int, so the parent's data always comes first in the parcel.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapter;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JTaskChapterStatusEx extends JSMChapter {
    public boolean completed;

    public JTaskChapterStatusEx() {
        this.completed = false;
    }

    public JTaskChapterStatusEx(int id, String name, boolean completed) {
        super(id, name);
        this.completed = completed;
    }

    public static JTaskChapterStatusEx parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            // Only chapter_id and chapter_name are carried from this parsed parent into the new
            // object.
            JSMChapter chapter = JSMChapter.parseJsonObject(resObj);
            // A missing or non-boolean "completed" throws after the parent parse has already
            // succeeded.
            JTaskChapterStatusEx cs = new JTaskChapterStatusEx(chapter.chapter_id, chapter.chapter_name,
                    resObj.getBoolean("completed"));
            return cs;
        } catch (JSONException ex) {
            ex.printStackTrace();
            String msg = "JSONException occurred while parsing Json Object (in JTaskChapterStatusEx.java): " + ex.getMessage();
            Extension.log(msg);
            // Rethrows the same exception unchanged after logging, rather than wrapping it in a
            // new one.
            throw (ex);
        }
    }

    /**
     * For a pending chapter, this returns the parent's toString text followed by " (Pending)",
     * with all 10 characters of the suffix red and sized; a completed chapter gets the
     * 12-character " (Completed)" suffix in green.
     */
    public CharSequence getText1() {
        String str1 = super.toString();
        String str2 = this.completed ? " (Completed)" : " (Pending)";
        SpannableString ss1 = new SpannableString(str1);
        SpannableString ss2 = new SpannableString(str2);
        // AbsoluteSizeSpan with an int takes pixels, so the 16 is first converted by Utils.dpToPx.
        int pixel = Utils.dpToPx(16);
        ss2.setSpan(new AbsoluteSizeSpan(pixel), 0,str2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        int color = this.completed ? Color.GREEN : Color.RED;
        ss2.setSpan(new ForegroundColorSpan(color), 0, str2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // TextUtils.concat keeps each part's spans, so the chapter text keeps its default style
        // and only the suffix is resized and coloured.
        CharSequence ret = TextUtils.concat(ss1, ss2);
        return ret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first and the flag last; readFromParcel calls super first to read
        // them in the same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.completed ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.completed = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<JTaskChapterStatusEx> CREATOR = new Parcelable.Creator<JTaskChapterStatusEx>() {
        @Override
        public JTaskChapterStatusEx createFromParcel(Parcel source) {
            return new JTaskChapterStatusEx(source);
        }

        @Override
        public JTaskChapterStatusEx[] newArray(int size) {
            return new JTaskChapterStatusEx[size];
        }
    };

    /**
     * Java runs JSMChapter's no-argument constructor first; then readFromParcel dispatches to the
     * override here, which reads the parent's fields and then the flag.
     */
    protected JTaskChapterStatusEx(Parcel in) {
        readFromParcel(in);
    }
}
