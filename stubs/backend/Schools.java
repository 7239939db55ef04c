/*
 * Part of the stand-in for the app's web backend (see Backend.java): schools of a city and the
 * school/class/section a student picks. Tables: schools (id, school_name, branch, state_id, city_id,
 * address, phone, latitude, longitude, place_id), sm_states, sm_cities, students.
 */
package backend;

import org.json.JSONObject;

import java.util.Locale;

import static backend.Store.obj;
import static backend.Store.set;

public final class Schools implements Backend.Area {

	@Override
	public void register(Backend b) {
		b.on("get_schoollist.php", (r, s) -> obj("schools", Store.arr(Store.sort(s.filter("schools", "state_id", r.p("state_id"), "city_id", r.p("city_id")),
				"school_name", false), "school_id=id", "school_name", "branch")));
		Backend.Handler save = (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed", "message", "No such student");
			String sid = r.p("school_id").trim().replaceFirst("^0$", ""); // a typed school comes with "0": no id
			JSONObject school = sid.matches("\\d+") ? s.find("schools", "id", sid) : null;
			if (school == null && !sid.isEmpty()) school = s.find("schools", "place_id", sid);
			if (school == null && !r.p("school_name").trim().isEmpty()) {
				school = s.insert("schools", obj("school_name", r.p("school_name").trim(), "branch", "", "address", r.p("school_address"),
						"phone", r.p("school_phonenumber"), "latitude", number(r.p("latitude")), "longitude", number(r.p("longitude")),
						"place_id", sid, "state_id", st.opt("state_id"), "city_id", st.opt("city_id")));
				JSONObject near = nearestCity(s, number(r.p("latitude")), number(r.p("longitude")));
				if (near != null) set(school, "city_id", near.opt("id"), "state_id", near.opt("state_id"));
			}
			if (school != null) {
				set(st, "school_id", school.opt("id"), "school", school.optString("school_name"), "city_id", school.opt("city_id"),
						"state_id", school.opt("state_id"));
				JSONObject city = s.find("sm_cities", "id", school.opt("city_id"));
				set(st, "from_hyderabad", city != null && city.optString("city_name").toLowerCase(Locale.ROOT).equals("hyderabad"));
			}
			if (!r.p("class").isEmpty()) set(st, "class", Teacher.className(r.p("class")));
			if (r.has("section")) set(st, "section", r.p("section"));
			if (!r.p("board").isEmpty()) set(st, "board", r.p("board"));
			set(st, "has_schoolinfo", school != null);
			return obj("status", "success", "school_id", school == null ? 0 : school.optInt("id"));
		};
		b.on("save_statecityinfo.php", save);
		b.on("save_student_schoolinfo.php", save);
	}

	static double number(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The seed city nearest to a point (within about 50 km), or null. */
	static JSONObject nearestCity(Store s, double lat, double lng) {
		JSONObject best = null;
		double bd = 0.5 * 0.5;
		for (JSONObject c : s.table("sm_cities")) {
			double d = Math.pow(c.optDouble("latitude") - lat, 2) + Math.pow(c.optDouble("longitude") - lng, 2);
			if (d < bd) {
				bd = d;
				best = c;
			}
		}
		return best;
	}
}
