/*
 * Part of the stand-in for the app's web backend (see Backend.java): the vansh (family/community)
 * endpoints of the root package — login, sign-up with OTP, profile, addresses and communities, forum,
 * responses, chats, community members and messages, referrals, uploaded contacts. Tables: members,
 * religions, languages, communities (a community's id is the global_id of its forum), countries,
 * states, cities, questions, responses, abuse_reports, conversations, chat_messages,
 * community_messages, referrals, contacts.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import static backend.Store.obj;
import static backend.Store.pick;
import static backend.Store.set;

public final class Family implements Backend.Area {

	private static final String[] PROFILE_FIELDS = {"surname", "firstname", "gender", "email", "dob", "countrycode", "state", "city",
			"locality", "graduation", "post_graduation", "doctorate", "profession_type", "designation", "companyname"};
	private static final Random RANDOM = new Random();

	@Override
	public void register(Backend b) {
		b.on("login_user.php", (r, s) -> {
			JSONObject m = s.find("members", "phonenumber", r.p("phonenumber").trim(), "password", r.p("password"));
			if (m == null) return obj("result", "failed", "user_id", 0);
			JSONObject res = obj("result", "ok", "user_id", m.getInt("id"));
			// the organisation the member belongs to (approved), for the org screen after login
			for (JSONObject om : s.filter("org_members", "user_id", m.get("id"), "join_status", 3)) {
				JSONObject org = s.find("organisations", "id", om.get("organisation_id"));
				if (org != null) {
					set(res, "org", Orgs.orgItem(s, org, m.getInt("id")));
					break;
				}
			}
			return res;
		});
		b.on("get_userprofile.php", (r, s) -> {
			JSONObject m = s.find("members", "id", r.p("user_id"));
			if (m == null) return obj("result", "failed", "message", "No such user");
			JSONObject p = pick(m, "city", "companyname", "designation", "dob", "doctorate", "email", "firstname", "gender", "graduation",
					"locality", "post_graduation", "profession_type", "profileimage", "state", "surname", "password");
			set(p, "religion", name(s, "religions", m.opt("religion_id")), "language", name(s, "languages", m.opt("language_id")),
					"community", name(s, "communities", m.opt("community_id")), "country", country(s, m.optString("countrycode")),
					"can_change_community", m.optInt("community_changes") < 3);
			return p;
		});
		b.on("update_userprofile.php", (r, s) -> {
			JSONObject m = s.find("members", "id", r.p("user_id"));
			if (m == null) return "error: no such user";
			if ((r.has("religion_id") && !r.p("religion_id").equals(Store.text(m.opt("religion_id"))))
					|| (r.has("community_id") && !r.p("community_id").equals(Store.text(m.opt("community_id"))))) {
				set(m, "community_changes", m.optInt("community_changes") + 1);
			}
			setProfile(m, r, s);
			return "success";
		});
		b.on("save_community_individual.php", (r, s) -> {
			String phone = r.p("phonenumber").trim();
			JSONObject m = phone.isEmpty() ? null : s.find("members", "phonenumber", phone);
			if (m != null) return "exists," + m.get("id") + "," + m.opt("community_id");
			m = s.insert("members", obj("phonenumber", phone, "password", r.p("password"), "otp", otp(), "otp_verified", 0,
					"community_changes", 0, "user_type", "user", "referrer_id", r.i("referrer_id"), "fathername", "",
					"device_id", r.p("actual_device_id"), "created", Store.now(), "profileimage", ""));
			setProfile(m, r, s);
			return "ok," + m.get("id") + "," + m.opt("community_id");
		});
		b.on("verifyOTP.php", (r, s) -> {
			JSONObject m = s.find("members", "id", r.p("user_id"));
			if (m == null || !m.optString("otp").equals(r.p("OTP").trim())) return "1";
			set(m, "otp_verified", 1);
			return "0";
		});
		b.on("resendOTP.php", (r, s) -> {
			JSONObject m = s.find("members", "id", r.p("user_id"));
			if (m == null) return "Unknown user!";
			set(m, "otp", otp());
			return "OTP sent again to " + m.optString("phonenumber");
		});
		b.on("update_phonenumber.php", (r, s) -> {
			JSONObject m = s.find("members", "id", r.p("user_id"));
			if (m == null) return "Unknown user!";
			String phone = r.p("phonenumber").trim();
			JSONObject other = s.find("members", "phonenumber", phone);
			if (other != null && other != m) return "Phone number " + phone + " is already registered!";
			set(m, "phonenumber", phone, "otp", otp(), "otp_verified", 0);
			return "Phone number updated to " + phone + ". OTP sent.";
		});
		b.on("get_addressjson.php", (r, s) -> addresses(s));
		b.on("get_communityjson.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject c : s.table("communities")) {
				if ((r.p("religion_id").isEmpty() || Store.matches(c, "religion_id", r.p("religion_id")))
						&& (r.p("language_id").isEmpty() || Store.matches(c, "language_id", r.p("language_id")))) {
					a.put(pick(c, "id", "name"));
				}
			}
			return obj("communities", a);
		});

		// ---- forum ----
		b.on("view_questions.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject q : Store.sort(s.filter("questions", "global_id", r.p("global_id")), "datestamp", true)) {
				if (s.find("abuse_reports", "question_id", q.get("id")) != null) continue; // hidden once reported
				JSONObject m = s.find("members", "id", q.opt("user_id"));
				a.put(obj("question_id", q.getInt("id"), "question", q.optString("question"), "datestamp", q.optString("datestamp"),
						"firstname", m == null ? "" : m.optString("firstname"), "user_type", m == null ? "user" : m.optString("user_type", "user")));
			}
			return obj("questions", a);
		});
		b.on("add_questions.php", (r, s) -> {
			JSONObject q = s.insert("questions", obj("global_id", r.i("global_id"), "topic_id", r.i("topic_id"), "user_id", r.i("user_id"),
					"question", r.p("question"), "datestamp", Store.now()));
			return obj("status", "success", "question_id", q.get("id"));
		});
		b.on("add_response.php", (r, s) -> {
			if (s.find("questions", "id", r.p("question_id")) == null) return obj("status", "failed", "message", "No such question");
			JSONObject a = s.insert("responses", obj("question_id", r.i("question_id"), "user_id", r.i("user_id"),
					"response_type", r.p("response_type"), "response", r.p("response"), "datestamp", Store.now()));
			return obj("status", "success", "response_id", a.get("id"));
		});
		b.on("abuse_question.php", (r, s) -> {
			if (s.find("abuse_reports", "question_id", r.i("question_id"), "user_id", r.i("user_id")) == null) {
				s.insert("abuse_reports", obj("question_id", r.i("question_id"), "user_id", r.i("user_id"), "datestamp", Store.now()));
			}
			return obj("status", "success", "reports", s.count("abuse_reports", "question_id", r.i("question_id")));
		});

		b.on("view_responses.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject x : s.filter("responses", "question_id", r.p("question_id"))) {
				JSONObject m = s.find("members", "id", x.opt("user_id"));
				a.put(obj("response_id", x.optInt("id"), "response", x.optString("response"), "datestamp", x.optString("datestamp"),
						"response_type", x.optString("response_type"), "firstname", m == null ? "" : m.optString("firstname")));
			}
			return obj("responses", a);
		});

		// ---- members, community messages, referrals, contacts ----
		b.on("view_members.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject m : s.filter("members", "community_id", r.p("global_id"))) {
				if (Store.matches(m, "id", r.p("user_id"))) continue;
				if (!all(r.p("state")) && !m.optString("state").equalsIgnoreCase(r.p("state"))) continue;
				if (!all(r.p("city")) && !m.optString("city").equalsIgnoreCase(r.p("city"))) continue;
				if (!all(r.p("country")) && !r.p("country").equals(m.optString("countrycode")) && !r.p("country").equalsIgnoreCase(country(s, m.optString("countrycode")))) continue;
				if (!all(r.p("language")) && !r.p("language").equalsIgnoreCase(name(s, "languages", m.opt("language_id"))) && !Store.matches(m, "language_id", r.p("language"))) continue;
				JSONObject c = conversation(s, r.p("user_id"), Store.text(m.opt("id")));
				a.put(obj("name", fullName(m), "fathername", m.optString("fathername"), "locality", m.optString("locality"),
						"profileimage", m.optString("profileimage"), "age", Matrimony.age(m.optString("dob")), "receiver_id", m.optInt("id"),
						"conversation_id", c == null ? -1 : c.optInt("id"), "city", m.optString("city"), "companyname", m.optString("companyname"),
						"designation", m.optString("designation")));
			}
			return obj("members", a);
		});
		b.on("get_community_messages.php", (r, s) -> {
			String community = name(s, "communities", r.p("global_id"));
			JSONArray a = new JSONArray();
			for (JSONObject m : Store.sort(s.filter("community_messages", "global_id", r.p("global_id")), "date", true)) {
				a.put(set(pick(m, "message", "imagepath", "date", "message_type"), "community_name", community));
			}
			return obj("messages", a);
		});
		Backend.Handler referrals = (r, s) -> {
			JSONArray sent = r.p("contacts").trim().startsWith("[") ? new JSONArray(r.p("contacts")) : new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				JSONObject c = sent.getJSONObject(i);
				String number = digits(c.optString("number"));
				if (number.isEmpty() || s.find("referrals", "user_id", r.p("user_id"), "number", number) != null) continue;
				s.insert("referrals", obj("user_id", r.i("user_id"), "name", c.optString("name"), "number", number, "date", Store.now("yyyy-MM-dd")));
			}
			JSONObject me = s.find("members", "id", r.p("user_id"));
			JSONArray a = new JSONArray();
			for (JSONObject x : s.filter("referrals", "user_id", r.p("user_id"))) {
				a.put(obj("firstname", x.optString("name"), "number", x.optString("number"), "status", s.find("members", "phonenumber", x.optString("number")) != null ? 1 : 0));
			}
			return obj("community", me == null ? "" : name(s, "communities", me.opt("community_id")), "referrals", a);
		};
		b.on("save_referrals.php", referrals);
		b.on("get_referrals.php", referrals);
		b.on("upload_contacts.php", (r, s) -> {
			JSONArray sent = r.p("contacts").trim().startsWith("[") ? new JSONArray(r.p("contacts")) : new JSONArray();
			int n = 0;
			for (int i = 0; i < sent.length(); i++) {
				JSONObject c = sent.getJSONObject(i);
				String number = digits(c.optString("number"));
				if (number.isEmpty() || s.find("contacts", "user_id", r.p("user_id"), "number", number) != null) continue;
				s.insert("contacts", obj("user_id", r.i("user_id"), "name", c.optString("name"), "number", number));
				n++;
			}
			return obj("status", "success", "uploaded", n, "total", s.count("contacts", "user_id", r.p("user_id")));
		});

		// ---- chats ----
		b.on("view_messages.php", (r, s) -> {
			String me = r.p("user_id");
			List<JSONObject> heads = new ArrayList<>();
			for (JSONObject c : s.table("conversations")) {
				String[] ids = c.optString("members").split("-\\$-");
				if (ids.length < 2 || !(ids[0].equals(me) || ids[1].equals(me))) continue;
				List<JSONObject> msgs = s.filter("chat_messages", "conversation_id", c.get("id"));
				if (msgs.isEmpty()) continue;
				JSONObject last = msgs.get(msgs.size() - 1);
				JSONObject other = s.find("members", "id", ids[0].equals(me) ? ids[1] : ids[0]);
				heads.add(obj("conversation_id", c.getInt("id"), "members", c.optString("members"), "name", fullName(other),
						"profileimage", other == null ? "" : other.optString("profileimage"), "lastmessage", last.optString("message"),
						"datestamp", last.optString("datestamp"), "last_id", last.getInt("id")));
			}
			return obj("messages", Store.arr(Store.sort(heads, "last_id", true), "name", "profileimage", "conversation_id",
					"lastmessage", "datestamp", "members"));
		});
		b.on("view_message_details.php", (r, s) -> obj("messages_details",
				Store.arr(s.filter("chat_messages", "conversation_id", r.p("conversation_id")), "message", "message_type", "datestamp", "sender_id")));
		b.on("/heads/send_message.php", (r, s) -> {
			JSONObject c = r.p("conversation_id").isEmpty() ? null : s.find("conversations", "id", r.p("conversation_id"));
			if (c == null) {
				c = conversation(s, r.p("sender_id"), r.p("receiver_id"));
				if (c == null) c = s.insert("conversations", obj("members", r.p("sender_id") + "-$-" + r.p("receiver_id")));
			}
			s.insert("chat_messages", obj("conversation_id", c.getInt("id"), "sender_id", r.i("sender_id"), "receiver_id", r.i("receiver_id"),
					"message", r.p("message"), "message_type", r.p("message_type").isEmpty() ? "text" : r.p("message_type"),
					"datestamp", Store.now("dd-MM-yyyy HH:mm")));
			return obj("status", "success", "conversation_id", c.getInt("id"));
		});
	}

	/** Sets the profile fields the request sends (ids kept as numbers, a base64 "photo" saved as a file). */
	static void setProfile(JSONObject m, Req r, Store s) {
		Store.setFrom(m, r, PROFILE_FIELDS);
		if (r.has("password") && !r.p("password").isEmpty()) set(m, "password", r.p("password"));
		for (String id : new String[]{"religion_id", "language_id", "community_id"}) if (r.has(id)) set(m, id, r.i(id));
		if (r.has("actual_device_id")) set(m, "device_id", r.p("actual_device_id"));
		byte[] photo = r.files.get("photo");
		if (photo == null && !r.p("photo").isEmpty()) {
			try {
				photo = Base64.getMimeDecoder().decode(r.p("photo"));
			} catch (IllegalArgumentException notBase64) {
				photo = null;
			}
		}
		if (photo != null) set(m, "profileimage", Backend.saveFile(s, "member" + m.opt("id") + ".jpg", photo));
	}

	/** A search filter left open: empty or "All" (view_members.php) matches any value. */
	static boolean all(String filter) {
		return filter.isEmpty() || filter.equalsIgnoreCase("All");
	}

	/** The last 10 digits of a phone number ("+91 98450 12345" gives "9845012345"). */
	static String digits(String phone) {
		String d = phone.replaceAll("[^0-9]", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	static JSONObject conversation(Store s, String a, String z) {
		JSONObject c = s.find("conversations", "members", a + "-$-" + z);
		return c != null ? c : s.find("conversations", "members", z + "-$-" + a);
	}

	static String otp() {
		return String.valueOf(1000 + RANDOM.nextInt(9000));
	}

	static String name(Store s, String table, Object id) {
		JSONObject row = s.find(table, "id", id);
		return row == null ? "" : row.optString("name");
	}

	static String country(Store s, String code) {
		JSONObject c = s.find("countries", "code", code);
		return c == null ? "" : c.optString("name");
	}

	static String fullName(JSONObject m) {
		return m == null ? "" : (m.optString("firstname") + " " + m.optString("surname")).trim();
	}

	/** {"states":[{"state_name","cities":[{"city_name","localities":[…]}]}]}, the form of get_addressjson.php. */
	static JSONObject addresses(Store s) {
		JSONArray states = new JSONArray();
		for (JSONObject st : s.table("states")) {
			JSONArray cities = new JSONArray();
			for (JSONObject c : s.filter("cities", "state_id", st.opt("id"))) {
				JSONArray loc = c.optJSONArray("localities");
				cities.put(obj("city_name", c.optString("city_name"), "localities", loc == null ? new JSONArray() : loc));
			}
			states.put(obj("state_name", st.optString("state_name"), "cities", cities));
		}
		return obj("states", states);
	}
}
