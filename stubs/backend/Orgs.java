/*
 * Part of the stand-in for the app's web backend (see Backend.java): the organisation endpoints
 * (Organizations/, Dialogs/, AutoJoinFragment). Tables: organisations, org_members (join_status 3
 * approved, 2 pending, 1 denied; privileges are the CPrivileges bits), org_messages (type official or
 * member), org_replies.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import static backend.Store.obj;
import static backend.Store.pick;
import static backend.Store.set;

public final class Orgs implements Backend.Area {

	@Override
	public void register(Backend b) {
		b.on("create_organisation.php", (r, s) -> {
			if (r.p("organisation_name").trim().isEmpty()) return obj("status", "failed", "message", "Organisation name is required");
			JSONObject org = s.insert("organisations", obj("organisation_name", r.p("organisation_name").trim(), "address", r.p("address"),
					"countrycode", r.i("countrycode"), "state", r.p("state"), "city", r.p("city"), "locality", r.p("locality"),
					"about_us", "", "contact_info", "", "owner_id", r.i("user_id"), "totalfields", 0, "created", Store.now()));
			set(org, "org_code", Store.text(org.get("id"))); // digits only (AutoJoinFragment), after the seed's 4-digit ids
			s.insert("org_members", obj("organisation_id", org.getInt("id"), "user_id", r.i("user_id"), "join_status", 3, "is_official", 1,
					"organisation_designation", "Founder", "privileges", 7, "date", Store.now("yyyy-MM-dd")));
			return obj("status", "success", "organisation_id", org.getInt("id"), "org_code", org.getString("org_code"));
		});
		b.on("get_myorganisations.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject om : s.filter("org_members", "user_id", r.p("user_id"))) {
				JSONObject org = s.find("organisations", "id", om.get("organisation_id"));
				if (org != null && om.optInt("join_status") >= 2) a.put(orgItem(s, org, r.i("user_id")));
			}
			return obj("organisations", a);
		});
		b.on("search_organisations.php", (r, s) -> {
			String q = r.p("search").trim().toLowerCase(Locale.ROOT);
			JSONArray a = new JSONArray();
			for (JSONObject org : s.table("organisations")) {
				String hay = (org.optString("organisation_name") + " " + org.optString("city") + " " + org.optString("locality") + " "
						+ org.optString("org_code")).toLowerCase(Locale.ROOT);
				if (q.isEmpty() || hay.contains(q)) a.put(orgItem(s, org, r.i("user_id")));
			}
			return obj("organisations", a);
		});
		b.on("join_organisation.php", (r, s) -> {
			JSONObject org = s.find("organisations", "id", r.p("organisation_id"));
			if (org == null) return obj("status", "failed", "message", "No such organisation");
			JSONObject om = s.find("org_members", "organisation_id", org.get("id"), "user_id", r.p("user_id"));
			if (om == null) {
				om = s.insert("org_members", obj("organisation_id", org.getInt("id"), "user_id", r.i("user_id"), "join_status", 2,
						"is_official", 0, "organisation_designation", "", "privileges", 0, "date", Store.now("yyyy-MM-dd")));
			} else if (om.optInt("join_status") < 2) {
				set(om, "join_status", 2, "date", Store.now("yyyy-MM-dd"));
			}
			return obj("status", "success", "join_status", om.getInt("join_status"), "request_id", om.getInt("id"));
		});
		b.on("autojoin_organisation.php", (r, s) -> {
			String code = r.p("organisation_id").trim();
			JSONObject org = s.find("organisations", "org_code", code);
			if (org == null && code.matches("\\d+")) org = s.find("organisations", "id", code.replaceFirst("^0+(?=.)", ""));
			if (org == null) return obj("result", new JSONArray().put("FAILED").put("No organisation has the code " + code));
			if (s.find("members", "id", r.p("user_id")) == null) return obj("result", new JSONArray().put("FAILED").put("Please sign up first"));
			JSONObject om = s.find("org_members", "organisation_id", org.get("id"), "user_id", r.p("user_id"));
			if (om == null) {
				s.insert("org_members", obj("organisation_id", org.getInt("id"), "user_id", r.i("user_id"), "join_status", 3,
						"is_official", 0, "organisation_designation", "", "privileges", 0, "date", Store.now("yyyy-MM-dd")));
			} else {
				set(om, "join_status", 3);
			}
			return obj("result", new JSONArray().put(orgItem(s, org, r.i("user_id"))));
		});
		b.on("update_organisationinfo.php", (r, s) -> {
			JSONObject org = s.find("organisations", "id", r.p("organisation_id"));
			if (org == null) return obj("status", "failed", "message", "No such organisation");
			if (r.p("type").equals("about")) set(org, "about_us", r.p("about_us"));
			else set(org, "contact_info", r.p("contact_info"));
			return obj("status", "success");
		});
		b.on("addcustomfields.php", (r, s) -> {
			JSONObject org = s.find("organisations", "id", r.p("organisation_id"));
			if (org == null) return obj("status", "failed", "message", "No such organisation");
			int n = Math.min(5, r.i("totalfields"));
			set(org, "totalfields", n);
			for (int i = 1; i <= 5; i++) set(org, "field" + i + "_title", i <= n ? r.p("field" + i + "_title") : "");
			return obj("status", "success", "totalfields", n);
		});
		b.on("get_organisation_members_new.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject om : s.filter("org_members", "organisation_id", r.p("organisation_id"), "join_status", 3)) {
				JSONObject m = s.find("members", "id", om.get("user_id"));
				if (m == null) continue;
				JSONObject row = pick(m, "firstname", "designation", "companyname", "profileimage");
				set(row, "user_id", m.getInt("id"), "surname", m.optString("surname"), "date", om.optString("date"),
						"is_official", om.optInt("is_official") == 1, "organisation_designation", om.optString("organisation_designation"),
						"privileges", om.optInt("privileges"));
				for (int i = 1; i <= 5; i++) set(row, "field" + i + "_value", om.optString("field" + i + "_value"));
				a.put(row);
			}
			return obj("members", a);
		});
		b.on("add_organisation_member.php", (r, s) -> {
			JSONObject org = s.find("organisations", "id", r.p("organisation_id"));
			if (org == null) return "failed,No such organisation";
			String phone = r.p("phonenumber").trim();
			if (phone.isEmpty() || r.p("firstname").trim().isEmpty()) return "failed,Member name and phone number are required";
			JSONObject m = s.find("members", "phonenumber", phone);
			if (m == null) {
				m = s.insert("members", obj("phonenumber", phone, "password", r.p("password"), "otp", Family.otp(), "otp_verified", 0,
						"community_changes", 0, "user_type", "user", "referrer_id", 0, "fathername", "", "created", Store.now(), "profileimage", "",
						"religion_id", 0, "language_id", 0, "community_id", 0));
				Family.setProfile(m, r, s);
			}
			JSONObject om = s.find("org_members", "organisation_id", org.get("id"), "user_id", m.get("id"));
			if (om == null) {
				om = s.insert("org_members", obj("organisation_id", org.getInt("id"), "user_id", m.getInt("id"), "is_official", 0,
						"organisation_designation", "", "privileges", 0, "date", Store.now("yyyy-MM-dd")));
			}
			set(om, "join_status", 3);
			for (int i = 1; i <= 5; i++) if (r.has("field" + i + "_value")) set(om, "field" + i + "_value", r.p("field" + i + "_value"));
			return "success," + m.get("id");
		});
		b.on("update_organisation_member.php", (r, s) -> {
			JSONObject om = s.find("org_members", "organisation_id", r.p("organisation_id"), "user_id", r.p("user_id"));
			if (om == null) return obj("status", "failed", "message", "Not a member of this organisation");
			set(om, "is_official", r.i("is_official"), "organisation_designation", r.p("organisation_designation"),
					"privileges", r.i("privileges"), "updated_by", r.i("updated_by"));
			return obj("status", "success");
		});
		b.on("get_requests.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject om : s.filter("org_members", "organisation_id", r.p("organisation_id"), "join_status", 2)) {
				JSONObject m = s.find("members", "id", om.get("user_id"));
				a.put(obj("request_id", om.getInt("id"), "user_id", om.getInt("user_id"), "firstname", Family.fullName(m), "date", om.optString("date")));
			}
			return obj("requests", a);
		});
		b.on("update_request.php", (r, s) -> {
			JSONObject om = s.find("org_members", "id", r.p("request_id"));
			if (om == null) return obj("status", "failed", "message", "No such request");
			set(om, "join_status", r.p("status").equals("accept") ? 3 : 1);
			return obj("status", "success", "join_status", om.getInt("join_status"));
		});

		// ---- messages ----
		b.on("get_officialmsgs.php", (r, s) -> {
			boolean member = r.p("get").equals("membermsgs");
			JSONArray a = new JSONArray();
			for (JSONObject m : Store.sort(s.filter("org_messages", "organisation_id", r.p("organisation_id"), "type", member ? "member" : "official"), "id", true)) {
				a.put(message(s, m));
			}
			return obj(member ? "member_messages" : "official_messages", a);
		});
		b.on("post_officialmsg.php", (r, s) -> postMessage(r, s, "official"));
		b.on("post_membermsg.php", (r, s) -> postMessage(r, s, "member"));
		b.on("get_replies.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject rep : s.filter("org_replies", "message_id", r.p("message_id"))) a.put(reply(s, rep));
			return obj("replies", a);
		});
		b.on("reply_officialmsg.php", (r, s) -> {
			if (s.find("org_messages", "id", r.p("message_id")) == null) return obj("status", "failed", "message", "No such message");
			return reply(s, s.insert("org_replies", obj("message_id", r.i("message_id"), "organisation_id", r.i("organisation_id"),
					"user_id", r.i("user_id"), "message", r.p("message"), "date", Store.now())));
		});
	}

	private static Object postMessage(Req r, Store s, String type) {
		if (s.find("organisations", "id", r.p("organisation_id")) == null) return obj("status", "failed", "message", "No such organisation");
		return message(s, s.insert("org_messages", obj("organisation_id", r.i("organisation_id"), "user_id", r.i("user_id"), "type", type,
				"message", r.p("message"), "date", Store.now())));
	}

	private static JSONObject message(Store s, JSONObject m) {
		return obj("message_id", m.optInt("id"), "message", m.optString("message"), "date", m.optString("date"),
				"posted_by", Family.fullName(s.find("members", "id", m.opt("user_id"))),
				"replies", s.count("org_replies", "message_id", m.opt("id")));
	}

	private static JSONObject reply(Store s, JSONObject rep) {
		return obj("reply_id", rep.optInt("id"), "message", rep.optString("message"), "date", rep.optString("date"),
				"posted_by", Family.fullName(s.find("members", "id", rep.opt("user_id"))));
	}

	/** The organisation as JOrgItem reads it, with the standing of the member userId in it. */
	static JSONObject orgItem(Store s, JSONObject org, int userId) {
		JSONObject o = pick(org, "organisation_name", "address", "countrycode", "state", "city", "locality", "about_us", "contact_info",
				"totalfields", "field1_title", "field2_title", "field3_title", "field4_title", "field5_title", "org_code");
		JSONObject om = s.find("org_members", "organisation_id", org.opt("id"), "user_id", userId);
		set(o, "organisation_id", org.optInt("id"), "join_status", om == null ? 0 : om.optInt("join_status"),
				"is_official", om != null && om.optInt("is_official") == 1, "is_owner", org.optInt("owner_id") == userId,
				"privileges", om == null ? 0 : om.optInt("privileges"),
				"members", s.count("org_members", "organisation_id", org.opt("id"), "join_status", 3));
		return o;
	}
}
