/*
 * Turns a JSON document holding a "profiles" array into a list of JMatProfile objects, each of
 * which can also be written to and rebuilt from an Android Parcel. parseJson walks the array and
 * passes each element to JMatProfile.parseJsonObject, which reads every required key, rebuilds the
 * album images through JMatAlbumData.JMatAlbumImage and reads a nested video object when one is
 * present. Parse failures are logged through Extension.log instead of being thrown, so callers get
 * partial results rather than exceptions. The Parcel write and read methods are positional, so
 * their field order must stay identical.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatProfileData {
    /**
     * Starts empty and is only appended to, so a caller of parseJson never sees null here, even
     * when parsing fails.
     */
    public List<JMatProfile> profiles = new ArrayList<JMatProfile>();

    /**
     * Never returns null. Unparsable input or a missing "profiles" key gives an empty result. For
     * example, with three elements where the second lacks "gender", the result holds the first and
     * third profiles.
     */
    public static JMatProfileData parseJson(String json) {
        JMatProfileData pd = new JMatProfileData();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arobj = obj.getJSONArray("profiles");
            // A non-object element makes getJSONObject throw, which ends the loop through the
            // outer catch and keeps only the profiles added before it.
            for(int i = 0; i < arobj.length(); i++) {
                JSONObject profobj = arobj.getJSONObject(i);
                JMatProfile profile = JMatProfile.parseJsonObject(profobj);
                // parseJsonObject returns null for any element it could not read, so this check is
                // what skips a bad profile instead of storing a null entry.
                if (profile != null) {
                    pd.profiles.add(profile);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            // The catch logs and falls through to the return, so the caller cannot tell a failed
            // parse from an empty "profiles" array.
            Extension.log("JSONException while parsing profiles json: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing profiles jaon: " + e.getMessage());
        }

        return pd;
    }

    /* Class: JMatProfile */
    public static class JMatProfile implements Parcelable {

        public String age;
        /**
         * Null, not a zero-length array, when the JSON array is empty or none of its entries
         * parse.
         */
        public JMatAlbumData.JMatAlbumImage[] albumimages;
        public String annual_income;
        public String body_type;
        public String city;
        public String community;
        public String companyname;
        public String complexion;
        public String country;
        public String countrycode;
        public String designation;
        public String dob;
        public String education;
        public String firstname;
        public String gender;
        public String gotram;
        public String height;
        public String income_currency;
        /**
         * Read with getBoolean and written to a Parcel as the int 1 or 0.
         */
        public boolean kuja_dosham;
        public String language;
        public String lastname;
        public String marital_status;
        public String matid;
        public String phonenumber;
        public String place_of_birth;
        public String profession_type;
        public String profileimage;
        public String raasi;
        public String religion;
        public boolean settle_abroad;
        public String star;
        public String state;
        public String sub_caste;
        public String time_of_birth;
        /**
         * Null when the JSON "videos" value is anything other than an object.
         */
        public JMatVideo videos;
        public String weight;
        public String zodiac_sign;

        /**
         * Stores every argument as given. The array and video references are kept, not copied, so
         * later changes to them show through this profile.
         */
        public JMatProfile(String age, JMatAlbumData.JMatAlbumImage[] albumimages, String annual_income, String body_type,
                           String city, String community, String companyname, String complexion, String country, String countrycode,
                           String designation, String dob, String education, String firstname, String gender, String gotram,
                           String height, String income_currency, boolean kuja_dosham, String language, String lastname,
                           String marital_status, String matid, String phonenumber, String place_of_birth, String profession_type,
                           String profileimage, String raasi, String religion, boolean settle_abroad, String star, String state,
                           String sub_caste, String time_of_birth, JMatVideo videos, String weight, String zodiac_sign
        ) {
            this.age = age;
            this.albumimages = albumimages;
            this.annual_income = annual_income;
            this.body_type = body_type;
            this.city = city;
            this.community = community;
            this.companyname = companyname;
            this.complexion = complexion;
            this.country = country;
            this.countrycode = countrycode;
            this.designation = designation;
            this.dob = dob;
            this.education = education;
            this.firstname = firstname;
            this.gender = gender;
            this.gotram = gotram;
            this.height = height;
            this.income_currency = income_currency;
            this.kuja_dosham = kuja_dosham;
            this.language = language;
            this.lastname = lastname;
            this.marital_status = marital_status;
            this.matid = matid;
            this.phonenumber = phonenumber;
            this.place_of_birth = place_of_birth;
            this.profession_type = profession_type;
            this.profileimage = profileimage;
            this.raasi = raasi;
            this.religion = religion;
            this.settle_abroad = settle_abroad;
            this.star = star;
            this.state = state;
            this.sub_caste = sub_caste;
            this.time_of_birth = time_of_birth;
            this.videos = videos;
            this.weight = weight;
            this.zodiac_sign = zodiac_sign;
        }

        /**
         * Returns null if any required key is missing or has the wrong type. One bad field drops
         * the whole profile, not just that field. Errors are logged but not stack-traced, unlike
         * the outer parseJson.
         */
        public static JMatProfile parseJsonObject(JSONObject profobj) {
            JMatProfile profile = null;

            try {
                String age = profobj.getString("age");

                // "albumimages" must be present as an array, even an empty one, or the whole
                // profile fails.
                JSONArray imgar = profobj.getJSONArray("albumimages");
                List<JMatAlbumData.JMatAlbumImage> aimages = new ArrayList<JMatAlbumData.JMatAlbumImage>();
                for(int x = 0; x < imgar.length(); x++) {
                    JSONObject imgobj = imgar.getJSONObject(x);
                    JMatAlbumData.JMatAlbumImage albumimage = JMatAlbumData.JMatAlbumImage.parseJsonObject(imgobj);
                    // Entries that JMatAlbumImage.parseJsonObject could not read are skipped, so
                    // the final array can be shorter than the JSON array.
                    if (albumimage != null) {
                        aimages.add(albumimage);
                    }
                }
                JMatAlbumData.JMatAlbumImage[] albumimages = null;
                // With zero collected images the array stays null, and writeTypedArray later
                // encodes that null.
                if (aimages.size() > 0) {
                    albumimages = JMatAlbumData.JMatAlbumImage.CREATOR.newArray(aimages.size());
                    for (int x = 0; x < aimages.size(); x++) {
                        // Builds each stored image fresh from only its autonum and imagepath
                        // rather than keeping the parsed instance.
                        albumimages[x] = new JMatAlbumData.JMatAlbumImage(aimages.get(x).autonum, aimages.get(x).imagepath);
                    }
                }
                String annual_income = profobj.getString("annual_income");
                String body_type = profobj.getString("body_type");
                String city = profobj.getString("city");
                String community = profobj.getString("community");
                String companyname = profobj.getString("companyname");
                String complexion = profobj.getString("complexion");
                String country = profobj.getString("country");
                String countrycode = profobj.getString("countrycode");
                String designation = profobj.getString("designation");
                String dob = profobj.getString("dob");
                String education = profobj.getString("education");
                String firstname = profobj.getString("firstname");
                String gender = profobj.getString("gender");
                String gotram = profobj.getString("gotram");
                String height = profobj.getString("height");
                String income_currency = profobj.getString("income_currency");
                boolean kuja_dosham = profobj.getBoolean("kuja_dosham");
                String language = profobj.getString("language");
                String lastname = profobj.getString("lastname");
                String marital_status = profobj.getString("marital_status");
                String matid = profobj.getString("matid");
                String phonenumber = profobj.getString("phonenumber");
                String place_of_birth = profobj.getString("place_of_birth");
                String profession_type = profobj.getString("profession_type");
                String profileimage = profobj.getString("profileimage");
                String raasi = profobj.getString("raasi");
                String religion = profobj.getString("religion");
                boolean settle_abroad = profobj.getBoolean("settle_abroad");
                String star = profobj.getString("star");
                String state = profobj.getString("state");
                String sub_caste = profobj.getString("sub_caste");
                String time_of_birth = profobj.getString("time_of_birth");
                JMatVideo videos = null;
                // get throws when "videos" is absent, so the key is required. Its value may still
                // be a non-object, such as an empty array, and then videos stays null.
                Object vidobj = profobj.get("videos");
                if (vidobj instanceof JSONObject) {
                    JSONObject jvidobj = profobj.getJSONObject("videos");
                    // Once "videos" is an object, both "vidid" and "videopath" are required, and a
                    // missing one fails the whole profile.
                    int vidid = jvidobj.getInt("vidid");
                    String videopath = jvidobj.getString("videopath");
                    videos = new JMatVideo(vidid, videopath);
                }
                String weight = profobj.getString("weight");
                String zodiac_sign = profobj.getString("zodiac_sign");

                // Arguments are positional and many share the String type, so a swapped pair here
                // would compile and silently put values in the wrong fields.
                profile = new JMatProfile(age, albumimages, annual_income, body_type, city, community, companyname, complexion,
                        country, countrycode, designation, dob, education, firstname, gender, gotram, height, income_currency,
                        kuja_dosham, language, lastname, marital_status, matid, phonenumber, place_of_birth, profession_type,
                        profileimage, raasi, religion, settle_abroad, star, state, sub_caste, time_of_birth, videos, weight,
                        zodiac_sign);

            } catch (JSONException je) {
                Extension.log("JSONException while parsing JSONObject in JMatProfile: " + je.getMessage());
            } catch (Exception e) {
                Extension.log("Exception while parsing JSONOBject in JMatProfile: " + e.getMessage());
            }

            // Still null when any step above threw.
            return profile;
        }

        /**
         * Rebuilds a profile through the private Parcel constructor, which delegates to
         * readFromParcel.
         */
        public static final Parcelable.Creator<JMatProfile> CREATOR = new Parcelable.Creator<JMatProfile>() {
            @Override
            public JMatProfile createFromParcel(Parcel source) {
                return new JMatProfile(source);
            }

            @Override
            public JMatProfile[] newArray(int size) {
                return new JMatProfile[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel carries no field names, so this write order must match readFromParcel
            // exactly. A field added in one method and not the other shifts every value after it.
            dest.writeString(this.age);
            // writeTypedArray accepts a null array, and createTypedArray then reads it back as
            // null, so an absent album round-trips unchanged.
            dest.writeTypedArray(this.albumimages, 0);
            dest.writeString(this.annual_income);
            dest.writeString(this.body_type);
            dest.writeString(this.city);
            dest.writeString(this.community);
            dest.writeString(this.companyname);
            dest.writeString(this.complexion);
            dest.writeString(this.country);
            dest.writeString(this.countrycode);
            dest.writeString(this.designation);
            dest.writeString(this.dob);
            dest.writeString(this.education);
            dest.writeString(this.firstname);
            dest.writeString(this.gender);
            dest.writeString(this.gotram);
            dest.writeString(this.height);
            dest.writeString(this.income_currency);
            // Booleans travel as ints: 1 for true, 0 for false.
            dest.writeInt(this.kuja_dosham ? 1 : 0);
            dest.writeString(this.language);
            dest.writeString(this.lastname);
            dest.writeString(this.marital_status);
            dest.writeString(this.matid);
            dest.writeString(this.phonenumber);
            dest.writeString(this.place_of_birth);
            dest.writeString(this.profession_type);
            dest.writeString(this.profileimage);
            dest.writeString(this.raasi);
            dest.writeString(this.religion);
            dest.writeInt(this.settle_abroad ? 1 : 0);
            dest.writeString(this.star);
            dest.writeString(this.state);
            dest.writeString(this.sub_caste);
            dest.writeString(this.time_of_birth);
            // writeParcelable records the class name before the contents and also accepts null,
            // which matches readParcelable on the reading side.
            dest.writeParcelable(this.videos, 0);
            dest.writeString(this.weight);
            dest.writeString(this.zodiac_sign);
        }

        /**
         * Public, so it can also refill an existing instance. It must consume the values in the
         * same order writeToParcel produced them.
         */
        public void readFromParcel(Parcel in) {
            this.age = in.readString();
            this.albumimages = in.createTypedArray(JMatAlbumData.JMatAlbumImage.CREATOR);
            this.annual_income = in.readString();
            this.body_type = in.readString();
            this.city = in.readString();
            this.community = in.readString();
            this.companyname = in.readString();
            this.complexion = in.readString();
            this.country = in.readString();
            this.countrycode = in.readString();
            this.designation = in.readString();
            this.dob = in.readString();
            this.education = in.readString();
            this.firstname = in.readString();
            this.gender = in.readString();
            this.gotram = in.readString();
            this.height = in.readString();
            this.income_currency = in.readString();
            // Any stored int other than 1 reads back as false.
            this.kuja_dosham = in.readInt() == 1;
            this.language = in.readString();
            this.lastname = in.readString();
            this.marital_status = in.readString();
            this.matid = in.readString();
            this.phonenumber = in.readString();
            this.place_of_birth = in.readString();
            this.profession_type = in.readString();
            this.profileimage = in.readString();
            this.raasi = in.readString();
            this.religion = in.readString();
            this.settle_abroad = in.readInt() == 1;
            this.star = in.readString();
            this.state = in.readString();
            this.sub_caste = in.readString();
            this.time_of_birth = in.readString();
            // The class loader is needed to resolve the JMatVideo class name that writeParcelable
            // stored.
            this.videos = in.readParcelable(JMatVideo.class.getClassLoader());
            this.weight = in.readString();
            this.zodiac_sign = in.readString();
        }

        private JMatProfile(Parcel source) {
            readFromParcel(source);
        }
    }

    /* Class: JMatVideo */
    public static class JMatVideo implements Parcelable {
        public int vidid;
        public String videopath;

        public JMatVideo(int vidid, String videopath) {
            this.vidid = vidid;
            this.videopath = videopath;
        }

        /**
         * Returns null when "vidid" or "videopath" is missing or cannot be read. JMatVideoData
         * uses this method, while JMatProfile reads its nested video inline.
         */
        public static JMatVideo parseJsonObject(JSONObject obj) {
            JMatVideo video = null;
            try {
                int vidid = obj.getInt("vidid");
                String videopath = obj.getString("videopath");
                video = new JMatVideo(vidid, videopath);
            } catch (JSONException je) {
                Extension.log("JSONException while parsing JSONObject in JMatVideo: " + je.getMessage());
            } catch (Exception e) {
                Extension.log("Exceptione while parsing JSONObject in JMatVideo: " + e.getMessage());
            }
            return video;
        }

        public static final Parcelable.Creator<JMatVideo> CREATOR = new Parcelable.Creator<JMatVideo>() {
            @Override
            public JMatVideo createFromParcel(Parcel source) {
                return new JMatVideo(source);
            }
            @Override
            public JMatVideo[] newArray(int size) {
                return new JMatVideo[size];
            }
        };


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // vidid first, then videopath. readFromParcel reads them back in this same order.
            dest.writeInt(this.vidid);
            dest.writeString(this.videopath);
        }

        public void readFromParcel(Parcel in) {
            this.vidid = in.readInt();
            this.videopath = in.readString();
        }

        private JMatVideo(Parcel source) {
            readFromParcel(source);
        }
    }

}
