/*
 * Parses a partner-preferences response into one object holding 21 string fields, and carries that
 * object between Android components as a Parcelable. parseJson reads only the first entry of the
 * "result" array and returns null when the array is empty or any field is missing, so callers must
 * check for null. writeToParcel and readFromParcel write and read the same fields in the same
 * fixed order, and CREATOR rebuilds an instance through the private Parcel constructor. Parcel
 * data has no field names, so any field added or moved has to change in both methods at once.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model Calss for PartnerPrefs API
 */
public class JPartnerPrefs implements Parcelable
{
    /**
     * Every preference, religion_id included, is held as text exactly as JSONObject.getString
     * returned it, so numeric JSON values arrive here as their string form.
     */
    public String age;
    public String annual_income;
    public String body_type;
    public String city;
    public String community;
    public String complexion;
    public String country;
    public String education;
    public String gotram;
    public String height;
    public String income_currency;
    public String kuja_dosham;
    public String language;
    public String marital_status;
    public String profession;
    public String religion;
    public String religion_id;
    public String star;
    public String state;
    public String sub_caste;
    public String citizenship;

    /**
     * The parameter order matches both the field order and the argument order in parseJson; all 21
     * are Strings, so swapping two still compiles and silently moves a value into the wrong field.
     */
    public JPartnerPrefs(String age, String annual_income, String body_type, String city, String community, String complexion, String country, String education, String gotram, String height, String income_currency, String kuja_dosham, String language, String marital_status, String profession, String religion, String religion_id, String star, String state, String sub_caste, String citizenship) {
        this.age = age;
        this.annual_income = annual_income;
        this.body_type = body_type;
        this.city = city;
        this.community = community;
        this.complexion = complexion;
        this.country = country;
        this.education = education;
        this.gotram = gotram;
        this.height = height;
        this.income_currency = income_currency;
        this.kuja_dosham = kuja_dosham;
        this.language = language;
        this.marital_status = marital_status;
        this.profession = profession;
        this.religion = religion;
        this.religion_id = religion_id;
        this.star = star;
        this.state = state;
        this.sub_caste = sub_caste;
        this.citizenship = citizenship;
    }

    /**
     * Returns a fully filled instance or null, never a partly filled one: a JSONException from any
     * single key leaves prefs null.
     */
    public static JPartnerPrefs parseJson(String jsonString)
    {
        JPartnerPrefs prefs = null;

        try
        {
            JSONObject object = new JSONObject(jsonString);
            // A missing "result" key, or a value that is not an array, throws here and ends in the
            // JSONException handler, which logs it and returns null.
            JSONArray array = object.getJSONArray("result");

            // An empty "result" array is not an error; the method simply skips building the object
            // and returns null.
            if (array.length() > 0)
            {
                // Only index 0 is read; any further entries in the array are ignored.
                JSONObject obj = array.getJSONObject(0);
                // Each getString throws if its key is absent, so the object is built only after
                // all 21 reads succeed; getString also turns numbers and booleans into their text
                // form rather than failing.
                String age = obj.getString("age");
                String annual_income = obj.getString("annual_income");
                String body_type = obj.getString("body_type");
                String city = obj.getString("city");
                String community = obj.getString("community");
                String complexion = obj.getString("complexion");
                String country = obj.getString("country");
                String education = obj.getString("education");
                String gotram = obj.getString("gotram");
                String height = obj.getString("height");
                String income_currency = obj.getString("income_currency");
                String kuja_dosham = obj.getString("kuja_dosham");
                String language = obj.getString("language");
                String marital_status = obj.getString("marital_status");
                String profession = obj.getString("profession");
                String religion = obj.getString("religion");
                String religion_id = obj.getString("religion_id");
                String star = obj.getString("star");
                String state = obj.getString("state");
                String sub_caste = obj.getString("sub_caste");
                String citizenship = obj.getString("citizenship");

                prefs = new JPartnerPrefs(age,
                        annual_income,
                        body_type,
                        city,
                        community,
                        complexion,
                        country,
                        education,
                        gotram,
                        height,
                        income_currency,
                        kuja_dosham,
                        language,
                        marital_status,
                        profession,
                        religion,
                        religion_id,
                        star,
                        state,
                        sub_caste,
                        citizenship
                );
            }

        }
        catch (JSONException je)
        {
            // Errors are logged, not rethrown, so the caller can only tell a failed parse from an
            // empty result by checking for null.
            Extension.log("JSONException while parsing json in JPartnerPrefs: " + je.getMessage());
        }
        catch (Exception e)
        {
            // Any other runtime exception thrown during parsing is also logged here and turns into
            // a null return.
            Extension.log("Exceptione while parsing json in JPartnerPrefs: " + e.getMessage());
        }

        return prefs;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these 21 writes is the wire format; readFromParcel must read the same
        // fields in exactly this sequence, or values land in the wrong fields.
        dest.writeString(age);
        dest.writeString(annual_income);
        dest.writeString(body_type);
        dest.writeString(city);
        dest.writeString(community);
        dest.writeString(complexion);
        dest.writeString(country);
        dest.writeString(education);
        dest.writeString(gotram);
        dest.writeString(height);
        dest.writeString(income_currency);
        dest.writeString(kuja_dosham);
        dest.writeString(language);
        dest.writeString(marital_status);
        dest.writeString(profession);
        dest.writeString(religion);
        dest.writeString(religion_id);
        dest.writeString(star);
        dest.writeString(state);
        dest.writeString(sub_caste);
        dest.writeString(citizenship);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them; it is public, so it can
     * also refill an existing instance from a Parcel.
     */
    public void readFromParcel(Parcel source)
    {
        age = source.readString();
        annual_income = source.readString();
        body_type = source.readString();
        city = source.readString();
        community = source.readString();
        complexion = source.readString();
        country = source.readString();
        education = source.readString();
        gotram = source.readString();
        height = source.readString();
        income_currency = source.readString();
        kuja_dosham = source.readString();
        language = source.readString();
        marital_status = source.readString();
        profession = source.readString();
        religion = source.readString();
        religion_id = source.readString();
        star = source.readString();
        state = source.readString();
        sub_caste = source.readString();
        citizenship = source.readString();
    }

    /**
     * Android calls this creator to rebuild instances and arrays of instances when they are
     * unparcelled from an Intent or Bundle.
     */
    public static final Parcelable.Creator<JPartnerPrefs> CREATOR = new Parcelable.Creator<JPartnerPrefs>() {

        @Override
        public JPartnerPrefs[] newArray(int size) {
            return new JPartnerPrefs[size];
        }

        @Override
        public JPartnerPrefs createFromParcel(Parcel source) {
            return new JPartnerPrefs(source);
        }
    };

    /**
     * Used only by CREATOR; it starts with every field null and then fills all of them from the
     * Parcel.
     */
    private JPartnerPrefs(Parcel in)
    {
        readFromParcel(in);
    }
}
