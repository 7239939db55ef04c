/*
 * Part of the stand-in for the app's web backend (see Backend.java): SugarMaths toppers and ranks —
 * class toppers (national, a state or a district), topic toppers, funzone game toppers (all, the
 * latest day, around the student's own rank), weekly olympiad toppers, a student's detailed scores
 * and the certificate name. Tables: scores (stud_id, topic_id, score, rawscore, date), funzone_scores
 * (stud_id, game_id, score, date), contest_scores (stud_id, contest_id, score, date), students,
 * schools, sm_states, sm_cities. Ranks are computed from the rows: highest total score first.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Store.obj;
import static backend.Store.set;

public final class Rankings implements Backend.Area {

	private static final int TOP = 100;

	@Override
	public void register(Backend b) {
		b.on("gettoppers.php", (r, s) -> ranked(s, r, s.table("scores"), "score", true, null));
		b.on("get_topictoppers.php", (r, s) -> ranked(s, r, s.filter("scores", "topic_id", r.p("topic_id")), "score", false, null));
		b.on("get_funzonetoppers.php", (r, s) -> ranked(s, r, s.filter("funzone_scores", "game_id", r.p("game_id")), "score", false, "national"));
		b.on("get_funzone_toppers_weekly_all.php", (r, s) -> {
			List<JSONObject> rows = s.filter("funzone_scores", "game_id", r.p("game_id"));
			if (r.p("displayvar").equals("weekly") && !rows.isEmpty()) { // the last 7 days
				String from = LocalDate.parse(latest(rows)).minusDays(7).toString();
				rows.removeIf(x -> x.optString("date").compareTo(from) <= 0);
			}
			return ranked(s, r, rows, "score", false, "national");
		});
		b.on("get_funzone_toppers_daily.php", (r, s) -> ranked(s, r, s.filter("funzone_scores", "game_id", r.p("game_id"),
				"date", latest(s.filter("funzone_scores", "game_id", r.p("game_id")))), "score", false, "national"));
		b.on("get_myrank_funzone.php", (r, s) -> {
			JSONObject all = ranked(s, r, s.filter("funzone_scores", "game_id", r.p("game_id")), "score", false, "national", Integer.MAX_VALUE);
			int me = -1;
			JSONArray t = all.getJSONArray("toppers");
			for (int i = 0; i < t.length(); i++) if (t.getJSONObject(i).optInt("stud_id") == r.i("stud_id")) me = i;
			JSONArray around = new JSONArray();
			for (int i = Math.max(0, me - 10); me >= 0 && i < Math.min(t.length(), me + 11); i++) around.put(t.get(i));
			return set(all, "toppers", me >= 0 ? around : new JSONArray(), "user_rank", me + 1 == 0 ? -1 : me + 1);
		});
		b.on("get_wcontest_toppers.php", (r, s) -> ranked(s, r, s.filter("contest_scores", "contest_id", r.p("contest_id")), "score", false, "national"));
		b.on("getdetailedscores.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("error", true, "message", "No such student");
			JSONArray topics = new JSONArray();
			for (JSONObject sc : Store.sort(s.filter("scores", "stud_id", st.opt("id")), "date", true)) {
				JSONObject tp = s.find("topics", "id", sc.opt("topic_id"));
				topics.put(obj("topic", tp == null ? "" : tp.optString("topic"), "score", sc.optDouble("score"), "rawscore", sc.optInt("rawscore")));
			}
			return obj("name", st.optString("cert_name"), "class", Teacher.classId(st.optString("class")), "section", st.optString("section"),
					"school", st.optString("school"), "city", city(s, st), "state", state(s, st), "topics", topics);
		});
		b.on("update_fzstudentname.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed");
			set(st, "cert_name", r.p("cert_name").trim());
			return obj("status", "success", "cert_name", st.optString("cert_name"));
		});
	}

	/** The latest date of the rows ("" for none). */
	private static String latest(List<JSONObject> rows) {
		String latest = "";
		for (JSONObject x : rows) if (x.optString("date").compareTo(latest) > 0) latest = x.optString("date");
		return latest;
	}

	static String city(Store s, JSONObject st) {
		JSONObject c = s.find("sm_cities", "id", st.opt("city_id"));
		return c == null ? "" : c.optString("city_name");
	}

	static String state(Store s, JSONObject st) {
		JSONObject c = s.find("sm_states", "id", st.opt("state_id"));
		return c == null ? "" : c.optString("state_name");
	}

	private static JSONObject ranked(Store s, Req r, List<JSONObject> rows, String field, boolean sameClass, String fixedFilter) throws Exception {
		return ranked(s, r, rows, field, sameClass, fixedFilter, TOP);
	}

	/**
	 * JRankData for the rows: each student's total, highest first, limited to the students of the
	 * state (getstate), the district (getdistrict) or everyone (gettoppers=national); class toppers only
	 * among the requesting student's class.
	 */
	private static JSONObject ranked(Store s, Req r, List<JSONObject> rows, String field, boolean sameClass, String fixedFilter, int limit) throws Exception {
		JSONObject me = s.find("students", "id", r.p("stud_id"));
		String asked = r.any("gettoppers", "gettopictoppers"); // class toppers, topic toppers (TopicRankingActivity)
		String filter = fixedFilter != null ? fixedFilter : !r.p("getstate").isEmpty() ? r.p("getstate") : !r.p("getdistrict").isEmpty() ? r.p("getdistrict")
				: asked.isEmpty() || asked.equals("true") ? "national" : asked;
		if (filter.equals("state") && me != null) filter = state(s, me);
		if ((filter.equals("district") || filter.equals("city")) && me != null) filter = city(s, me);
		Map<Object, Double> total = new LinkedHashMap<>();
		Map<Object, Set<String>> days = new LinkedHashMap<>();
		for (JSONObject x : rows) {
			Object id = x.opt("stud_id");
			JSONObject st = s.find("students", "id", id);
			if (st == null) continue;
			if (sameClass && me != null && !Store.matches(st, "class", me.optString("class"))) continue;
			if (!filter.equals("national") && !filter.equalsIgnoreCase(state(s, st)) && !filter.equalsIgnoreCase(city(s, st))) continue;
			total.merge(Store.text(id), x.optDouble(field), Double::sum);
			days.computeIfAbsent(Store.text(id), k -> new HashSet<>()).add(x.optString("date"));
		}
		List<Map.Entry<Object, Double>> order = new ArrayList<>(total.entrySet());
		order.sort((a, c) -> Double.compare(c.getValue(), a.getValue()));
		JSONArray toppers = new JSONArray();
		int userRank = -1;
		for (int i = 0; i < order.size(); i++) {
			JSONObject st = s.find("students", "id", order.get(i).getKey());
			if (me != null && Store.matches(st, "id", me.opt("id"))) userRank = i + 1;
			if (i >= limit) continue;
			String loc = city(s, st);
			toppers.put(obj("rank", i + 1, "name", st.optString("cert_name"), "gender", st.optString("gender"),
					"loc", (st.optString("school") + (loc.isEmpty() ? "" : ", " + loc)).replaceAll("^, ", ""),
					"score", Math.round(order.get(i).getValue() * 100) / 100.0, "stud_id", st.optInt("id"),
					"days", days.get(order.get(i).getKey()).size() + " days"));
		}
		if (userRank > limit && fixedFilter == null) userRank = 0; // beyond the class list: "100+"
		return obj("filter", filter, "user_state", me == null ? "" : state(s, me), "user_district", me == null ? "" : city(s, me),
				"user_rank", userRank, "toppers", toppers);
	}
}
