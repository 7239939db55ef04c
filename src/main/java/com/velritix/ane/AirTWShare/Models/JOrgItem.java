package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An organisation as seen by the member: its details, the member's standing in it (official,
 * owner, join status, privileges) and the titles of its custom member fields. The field names
 * are the JSON keys, so the Gson copy kept in orgitem.dat parses back through parseObject.
 */
public class JOrgItem implements Parcelable {

    public int organisation_id;
    public String organisation_name;
    public String address;
    public int countrycode;
    public String state;
    public String city;
    public String locality;
    public String about_us;
    public String contact_info;

    // join_status 3: approved member, 2: join request pending
    public int join_status;
    public boolean is_official;
    public boolean is_owner;
    public int privileges;

    public int totalfields;
    public String field1_title;
    public String field2_title;
    public String field3_title;
    public String field4_title;
    public String field5_title;

    public JOrgItem() {
    }

    /**
     * organisation_id and organisation_name are required; the other keys default when missing.
     * Flags are read whether the server sends them as booleans or as 0/1.
     */
    public static JOrgItem parseObject(JSONObject obj) throws JSONException {
        JOrgItem item = new JOrgItem();
        item.organisation_id = obj.getInt("organisation_id");
        item.organisation_name = obj.getString("organisation_name");
        item.address = obj.optString("address");
        item.countrycode = obj.optInt("countrycode", 91);
        item.state = obj.optString("state");
        item.city = obj.optString("city");
        item.locality = obj.optString("locality");
        item.about_us = obj.optString("about_us");
        item.contact_info = obj.optString("contact_info");
        item.join_status = obj.optInt("join_status", 0);
        item.is_official = optFlag(obj, "is_official");
        item.is_owner = optFlag(obj, "is_owner");
        item.privileges = obj.optInt("privileges", 0);
        item.totalfields = Math.min(5, obj.optInt("totalfields", 0));
        item.field1_title = obj.optString("field1_title");
        item.field2_title = obj.optString("field2_title");
        item.field3_title = obj.optString("field3_title");
        item.field4_title = obj.optString("field4_title");
        item.field5_title = obj.optString("field5_title");
        return item;
    }

    /**
     * The organisations of a list answer ({"organisations": [...]}). Never returns null; entries
     * that fail to parse are skipped.
     */
    public static List<JOrgItem> parseList(String json) {
        List<JOrgItem> items = new ArrayList<JOrgItem>();
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("organisations");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    items.add(parseObject(arr.getJSONObject(i)));
                } catch (JSONException je) {
                    Extension.log("JSONException while parsing organisation in JOrgItem: " + je.getMessage());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing organisations json in JOrgItem: " + je.getMessage());
        }
        return items;
    }

    static boolean optFlag(JSONObject obj, String key) {
        Object v = obj.opt(key);
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v == null)
            return false;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readFromParcel must read the fields in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(organisation_id);
        dest.writeString(organisation_name);
        dest.writeString(address);
        dest.writeInt(countrycode);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(locality);
        dest.writeString(about_us);
        dest.writeString(contact_info);
        dest.writeInt(join_status);
        dest.writeInt(is_official ? 1 : 0);
        dest.writeInt(is_owner ? 1 : 0);
        dest.writeInt(privileges);
        dest.writeInt(totalfields);
        dest.writeString(field1_title);
        dest.writeString(field2_title);
        dest.writeString(field3_title);
        dest.writeString(field4_title);
        dest.writeString(field5_title);
    }

    public void readFromParcel(Parcel in) {
        organisation_id = in.readInt();
        organisation_name = in.readString();
        address = in.readString();
        countrycode = in.readInt();
        state = in.readString();
        city = in.readString();
        locality = in.readString();
        about_us = in.readString();
        contact_info = in.readString();
        join_status = in.readInt();
        is_official = in.readInt() == 1;
        is_owner = in.readInt() == 1;
        privileges = in.readInt();
        totalfields = in.readInt();
        field1_title = in.readString();
        field2_title = in.readString();
        field3_title = in.readString();
        field4_title = in.readString();
        field5_title = in.readString();
    }

    private JOrgItem(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JOrgItem> CREATOR = new Parcelable.Creator<JOrgItem>() {
        @Override
        public JOrgItem createFromParcel(Parcel source) {
            return new JOrgItem(source);
        }

        @Override
        public JOrgItem[] newArray(int size) {
            return new JOrgItem[size];
        }
    };
}
