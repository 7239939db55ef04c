/*
 * Part of the stand-in for the app's web backend (see Backend.java): the matrimony endpoints
 * (Matrimony/, Organizations/MyOrgMat*). Tables: mat_profiles (id = matid), mat_images (id = autonum),
 * mat_videos (id = vidid, one per profile), mat_family, mat_relatives (id = autonum), partner_prefs (one
 * per matid). Uploaded photos and videos are kept as files (Backend.saveFile).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.obj;
import static backend.Store.pick;
import static backend.Store.set;

public final class Matrimony implements Backend.Area {

	private static final String[] PROFILE_FIELDS = {"firstname", "lastname", "dob", "gender", "countrycode", "state", "city", "gotram",
			"sub_caste", "star", "raasi", "zodiac_sign", "marital_status", "height", "weight", "complexion", "body_type", "profession_type",
			"designation", "companyname", "education", "place_of_birth", "time_of_birth", "income_currency", "annual_income", "phonenumber"};
	private static final String[] PREF_FIELDS = {"age", "annual_income", "body_type", "city", "community", "complexion", "country", "education",
			"gotram", "height", "income_currency", "kuja_dosham", "language", "marital_status", "profession", "religion", "religion_id", "star",
			"state", "sub_caste", "citizenship"};

	@Override
	public void register(Backend b) {
		b.on("save_matrimony_userinfo.php", (r, s) -> {
			if (r.p("firstname").trim().isEmpty()) return "failed,First name is required";
			JSONObject p = s.insert("mat_profiles", obj("user_id", r.i("user_id"), "organisation_id", r.i("organisation_id"),
					"created", Store.now(), "profileimage", ""));
			JSONObject m = s.find("members", "id", r.p("user_id"));
			set(p, "religion", m == null ? "" : Family.name(s, "religions", m.opt("religion_id")),
					"language", m == null ? "" : Family.name(s, "languages", m.opt("language_id")),
					"community", m == null ? "" : Family.name(s, "communities", m.opt("community_id")));
			setProfile(p, r, s);
			return "success," + p.getInt("id");
		});
		b.on("update_matrimony_userinfo.php", (r, s) -> {
			JSONObject p = s.find("mat_profiles", "id", r.p("matid"));
			if (p == null) return "failed,No such profile";
			setProfile(p, r, s);
			return "success";
		});
		b.on("get_matrimonyprofiles.php", (r, s) -> myProfiles(s, s.filter("mat_profiles", "user_id", r.p("user_id"))));
		b.on("get_matrimonyprofiles_org.php", (r, s) -> myProfiles(s, s.filter("mat_profiles", "organisation_id", r.p("organisation_id"))));
		b.on("get_matprofile.php", (r, s) -> {
			JSONObject p = s.find("mat_profiles", "id", r.p("matid"));
			return p == null ? obj("result", "failed", "message", "No such profile") : profile(s, p);
		});
		b.on("search_matrimony_profiles.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject p : s.table("mat_profiles")) {
				if (Store.matches(p, "user_id", r.p("user_id")) || Store.matches(p, "id", r.p("matid"))) continue;
				if (!r.p("gender").isEmpty() && !Store.matches(p, "gender", r.p("gender"))) continue;
				if (!oneOf(r.p("complexion"), p.optString("complexion")) || !oneOf(r.p("marital_status"), p.optString("marital_status"))
						|| !oneOf(r.p("education"), p.optString("education")) || !mentions(r.p("country"), p.optString("country"))
						|| !mentions(r.p("religion"), p.optString("religion")) || !mentions(r.p("profession"), p.optString("profession_type"))
						|| !inRange(r.p("weight"), p.optString("weight")) || !inRange(r.p("annual_income"), p.optString("annual_income"))
						|| !(r.p("income_currency").isEmpty() || r.p("income_currency").equals("Any") || r.p("annual_income").isEmpty()
						|| Store.matches(p, "income_currency", r.p("income_currency")))) {
					continue;
				}
				a.put(profile(s, p));
			}
			return obj("profiles", a);
		});
		b.on("get_matrimony_images.php", (r, s) -> obj("albumimages", Store.arr(s.filter("mat_images", "matid", r.p("matid")), "autonum=id", "imagepath")));
		b.on("delete_matrimony_image.php", (r, s) -> obj("status", s.delete("mat_images", "id", r.p("autonum")) > 0 ? "success" : "failed"));
		b.on("get_matrimony_videos.php", (r, s) -> obj("videos", Store.arr(s.filter("mat_videos", "matid", r.p("matid")), "vidid=id", "videopath")));
		b.on("get_familyinfo.php", (r, s) -> obj("familymembers", Store.arr(s.filter("mat_family", "matid", r.p("matid")), "autonum=id",
				"relationtype", "relation_name", "profession", "education", "companyname", "designation", "marital_status")));
		b.on("get_relatives.php", (r, s) -> obj("relatives", Store.arr(s.filter("mat_relatives", "matid", r.p("matid")), "autonum=id",
				"relativename", "relativephone", "relativeinfo")));
		b.on("delete_relatives.php", (r, s) -> obj("status", s.delete("mat_relatives", "id", r.p("autonum")) > 0 ? "success" : "failed"));
		b.on("save_familyinfo.php", (r, s) -> {
			if (s.find("mat_profiles", "id", r.p("matid")) == null) return obj("status", "failed", "message", "No such profile");
			JSONObject f = r.p("autonum").isEmpty() ? null : s.find("mat_family", "id", r.p("autonum"), "matid", r.p("matid"));
			if (f == null) f = s.insert("mat_family", obj("matid", r.i("matid")));
			Store.setFrom(f, r, "relationtype", "relation_name", "profession", "education", "companyname", "designation", "marital_status");
			return pick(f, "autonum=id", "relationtype", "relation_name", "profession", "education", "companyname", "designation", "marital_status");
		});
		b.on("delete_familyinfo.php", (r, s) -> obj("status", s.delete("mat_family", "id", r.p("autonum")) > 0 ? "success" : "failed"));
		b.on("save_relatives.php", (r, s) -> {
			if (s.find("mat_profiles", "id", r.p("matid")) == null) return obj("status", "failed", "message", "No such profile");
			JSONObject x = r.p("autonum").isEmpty() ? null : s.find("mat_relatives", "id", r.p("autonum"), "matid", r.p("matid"));
			if (x == null) x = s.insert("mat_relatives", obj("matid", r.i("matid")));
			Store.setFrom(x, r, "relativename", "relativephone", "relativeinfo");
			return pick(x, "autonum=id", "relativename", "relativephone", "relativeinfo");
		});
		b.on("upload_matrimony_image.php", (r, s) -> {
			String url = Student.photo(r, s, "mat" + r.p("matid") + "_album");
			if (url == null || s.find("mat_profiles", "id", r.p("matid")) == null) return "error,no photo or no such profile";
			return "success," + s.insert("mat_images", obj("matid", r.i("matid"), "imagepath", url)).optInt("id");
		});
		b.on("upload_matrimony_video.php", (r, s) -> {
			byte[] video = r.files.get("video");
			if (video == null || s.find("mat_profiles", "id", r.p("matid")) == null) return "error,no video or no such profile";
			String url = Backend.saveFile(s, "mat" + r.p("matid") + "_" + r.p("video"), video);
			s.delete("mat_videos", "matid", r.p("matid"));
			return "success," + s.insert("mat_videos", obj("matid", r.i("matid"), "videopath", url)).optInt("id");
		});
		b.on("get_partner_preferences.php", (r, s) -> {
			JSONObject pp = s.find("partner_prefs", "matid", r.p("matid"));
			return obj("result", pp == null ? new JSONArray() : new JSONArray().put(pick(pp, PREF_FIELDS)));
		});
		b.on("add_partner_preferences.php", (r, s) -> {
			if (s.find("mat_profiles", "id", r.p("matid")) == null) return obj("status", "failed", "message", "No such profile");
			JSONObject pp = s.find("partner_prefs", "matid", r.p("matid"));
			if (pp == null) {
				pp = s.insert("partner_prefs", obj("matid", r.i("matid")));
				for (String f : PREF_FIELDS) set(pp, f, "Any");
			}
			Store.setFrom(pp, r, PREF_FIELDS);
			return obj("status", "success");
		});
	}

	static void setProfile(JSONObject p, Req r, Store s) {
		Store.setFrom(p, r, PROFILE_FIELDS);
		if (r.has("kuja_dosham")) set(p, "kuja_dosham", Boolean.parseBoolean(r.p("kuja_dosham")) || r.p("kuja_dosham").equals("1"));
		if (r.has("settle_abroad")) set(p, "settle_abroad", Boolean.parseBoolean(r.p("settle_abroad")) || r.p("settle_abroad").equals("1"));
		if (r.has("countrycode")) set(p, "country", Family.country(s, r.p("countrycode")));
		byte[] photo = r.files.get("photo");
		if (photo == null && !r.p("photo").isEmpty()) {
			try {
				photo = java.util.Base64.getMimeDecoder().decode(r.p("photo"));
			} catch (IllegalArgumentException notBase64) {
				photo = null;
			}
		}
		if (photo != null) {
			String url = Backend.saveFile(s, "mat" + p.opt("id") + ".jpg", photo);
			set(p, "profileimage", url);
			s.insert("mat_images", obj("matid", p.opt("id"), "imagepath", url));
		}
	}

	private static JSONObject myProfiles(Store s, java.util.List<JSONObject> rows) {
		return obj("profiles", Store.arr(rows, "firstname", "matid=id", "gender", "profileimage", "lastname"));
	}

	/** The full profile as JMatProfile reads it. */
	static JSONObject profile(Store s, JSONObject p) {
		JSONObject o = pick(p, "annual_income", "body_type", "city", "community", "companyname", "complexion", "country", "countrycode",
				"designation", "dob", "education", "firstname", "gender", "gotram", "height", "income_currency", "kuja_dosham", "language",
				"lastname", "marital_status", "phonenumber", "place_of_birth", "profession_type", "profileimage", "raasi", "religion",
				"settle_abroad", "star", "state", "sub_caste", "time_of_birth", "weight", "zodiac_sign");
		set(o, "matid", String.valueOf(p.optInt("id")), "age", String.valueOf(age(p.optString("dob"))),
				"kuja_dosham", p.optBoolean("kuja_dosham"), "settle_abroad", p.optBoolean("settle_abroad"),
				"albumimages", Store.arr(s.filter("mat_images", "matid", p.opt("id")), "autonum=id", "imagepath"));
		JSONObject v = s.find("mat_videos", "matid", p.opt("id"));
		set(o, "videos", v == null ? new JSONArray() : obj("vidid", v.optInt("id"), "videopath", v.optString("videopath")));
		return o;
	}

	static int age(String dob) {
		try {
			// the app sends "1996-3-14" (MyOrgMatSignupFragment.getBirthDate), the seed "1996-03-14"
			return Period.between(LocalDate.parse(dob.trim(), java.time.format.DateTimeFormatter.ofPattern("uuuu-M-d")), LocalDate.now()).getYears();
		} catch (Exception e) {
			return 0;
		}
	}

	/** A filter sent as a comma list ("Fair,Wheatish"): empty or "Any" lets everything through. */
	private static boolean oneOf(String filter, String value) {
		if (filter.trim().isEmpty() || filter.trim().equalsIgnoreCase("Any")) return true;
		for (String f : filter.split(",")) if (f.trim().equalsIgnoreCase(value.trim())) return true;
		return false;
	}

	/** A filter sent as the text of a range label ("India, USA"): empty or "Any" lets everything through. */
	private static boolean mentions(String filter, String value) {
		String f = filter.trim().toLowerCase(Locale.ROOT);
		return f.isEmpty() || f.equals("any") || f.startsWith("any ") || (!value.isEmpty() && f.contains(value.trim().toLowerCase(Locale.ROOT)));
	}

	/** A numeric range text ("50 - 70 Kg", "5 to 10 Lakhs"): the value's number must lie in it; other texts don't filter. */
	private static boolean inRange(String filter, String value) {
		Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\D+?(\\d+(?:\\.\\d+)?)").matcher(filter);
		Matcher v = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(value);
		if (!m.find() || !v.find()) return true;
		double lo = Double.parseDouble(m.group(1)), hi = Double.parseDouble(m.group(2)), x = Double.parseDouble(v.group(1));
		// a range in Lakhs against an amount in rupees (a profile saved from the app says "8 Lakhs" itself)
		if (filter.toLowerCase(Locale.ROOT).contains("lakh") && !value.toLowerCase(Locale.ROOT).contains("lakh")) x = x / 100000d;
		return x >= lo && x <= hi;
	}
}
