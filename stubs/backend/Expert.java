/*
 * Part of the stand-in for the app's web backend (see Backend.java): SugarMaths ExpertContent (the
 * teacher zone) — expert sign-up and config, lessons (topic keywords), ideas and replies, question
 * and answer content, content requests, contests and winners, referrals, downloadable worksheets,
 * teacher job postings. Tables: experts (id = the expert's stud_id), topics, keywords, ideas,
 * idea_replies, expert_content, content_requests, contests, contest_questions, contest_answers,
 * claps, expert_referrals, worksheets, worksheet_downloads, teacher_jobs, chapters, subjects.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Store.obj;
import static backend.Store.pick;
import static backend.Store.set;

public final class Expert implements Backend.Area {

	/** The content type names of ExpertContentTypes and the count keys the app reads. */
	private static final String[][] TYPES = {{"Short Answer", "short_answer"}, {"Long Answer", "long_answer"},
			{"Fill in the blanks", "fill_in_the_blanks"}, {"True (or) False", "true_or_false"}, {"MCQ", "mcq"}};

	@Override
	public void register(Backend b) {
		b.on("expertlogin_new.php", (r, s) -> {
			String phone = Family.digits(r.p("phonenumber"));
			JSONObject e = s.find("experts", "phonenumber", phone);
			if (e == null) {
				e = s.insert("experts", obj("phonenumber", phone, "expertname", "", "school_name", "", "board", "", "board_id", 0, "profile_image", "",
						"education", "", "experience", "", "class_ids", new JSONArray(), "subject_ids", new JSONArray(), "referrer_id", 0,
						"device_id", r.p("device_id"), "created", Store.now("yyyy-MM-dd")));
				set(e, "expert_code", "EXP" + e.opt("id"));
				JSONObject ref = s.find("expert_referrals", "referral_phone", phone);
				if (ref != null) set(e, "referrer_id", ref.opt("stud_id"));
			}
			return obj("stud_id", e.optInt("id"), "expertname", e.optString("expertname"), "latest_version", Student.config(s).optString("latest_version"));
		});
		b.on("get_expertconfig.php", (r, s) -> {
			JSONObject e = s.find("experts", "id", r.p("stud_id"));
			JSONObject cfg = Student.config(s);
			return obj("expert_code", e == null ? "" : e.optString("expert_code"),
					"previous_nos", new JSONArray().put(cfg.optString("support_number")).put(cfg.optString("support_number2")),
					"latest_version", cfg.optString("latest_version"));
		});
		b.on("get_expertprofile.php", (r, s) -> {
			JSONObject e = s.find("experts", "id", r.p("stud_id"));
			if (e == null) return obj("error", true, "message", "No such expert");
			JSONArray classes = new JSONArray(), subjects = new JSONArray();
			JSONArray ci = e.optJSONArray("class_ids"), si = e.optJSONArray("subject_ids");
			for (int i = 0; ci != null && i < ci.length(); i++) classes.put(String.valueOf(ci.opt(i)));
			for (int i = 0; si != null && i < si.length(); i++) subjects.put(Teacher.subjectName(s, si.opt(i)));
			return set(pick(e, "expert_id=id", "expertname", "phonenumber", "school_name", "board", "profile_image", "education", "experience"),
					"classes", classes, "subjects", subjects);
		});

		// ---- lessons and ideas ----
		b.on("get_topic_keywords_multimedia_1.php", (r, s) -> {
			JSONArray topics = new JSONArray();
			for (JSONObject tp : s.filter("topics", "chapter_id", r.p("chapter_id"))) {
				topics.put(obj("topic", tp.optString("topic"), "topic_id", tp.optInt("id"), "keywords", Store.arr(s.filter("keywords", "topic_id", tp.opt("id")),
						"keyword_id=id", "keyword", "likecount", "viewcount", "thumbnail_url", "type", "url", "desc")));
			}
			return obj("topics", topics);
		});
		b.on("update_topickeywords_stats.php", (r, s) -> {
			JSONObject k = s.find("keywords", "id", r.any("keyword_id", "id"));
			if (k == null) return obj("status", "failed");
			String counter = r.any("savestats", "stat", "type").startsWith("like") ? "likecount" : "viewcount";
			set(k, counter, k.optInt(counter) + 1);
			return obj("status", "success", counter, k.optInt(counter));
		});
		b.on("get_expert_ideas.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject q : Store.sort(s.filter("ideas", "chapter_id", r.p("chapter_id")), "id", true)) a.put(idea(s, q));
			return a;
		});
		b.on("save_expert_ideas.php", (r, s) -> idea(s, s.insert("ideas", obj("chapter_id", r.i("chapter_id"), "stud_id", r.i("stud_id"),
				"question", r.p("question"), "question_date", Store.now("yyyy-MM-dd")))));
		b.on("save_expert_ideasreply.php", (r, s) -> {
			if (s.find("ideas", "id", r.p("question_id")) == null) return obj("error", true, "message", "No such idea");
			return reply(s, s.insert("idea_replies", obj("question_id", r.i("question_id"), "stud_id", r.i("stud_id"), "answer", r.p("answer"),
					"answer_date", Store.now("yyyy-MM-dd"))));
		});

		// ---- question and answer content ----
		b.on("get_expertcontenttype_counts.php", (r, s) -> {
			JSONObject o = new JSONObject();
			for (String[] t : TYPES) set(o, t[1], s.count("expert_content", "chapter_id", r.p("chapter_id"), "content_type", t[1]));
			return o;
		});
		b.on("get_expertcontent_quesans.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject q : s.filter("expert_content", "chapter_id", r.p("chapter_id"), "content_type", type(r.p("content_type")))) {
				a.put(set(pick(q, "question_id=id", "date", "question", "answer", "content_type", "explanation", "correct_option", "option1", "option2", "option3", "option4")));
			}
			return obj("questions", a);
		});
		Backend.Handler add = (r, s) -> {
			JSONObject q = s.insert("expert_content", obj("stud_id", r.i("stud_id"), "chapter_id", r.i("chapter_id"), "content_type", type(r.any("content_type")),
					"date", Store.now("yyyy-MM-dd")));
			content(q, r);
			return obj("status", "success", "question_id", q.optInt("id"));
		};
		b.on("add_expertcontent_quesans.php", add);
		b.on("add_expertcontent_mcq.php", add);
		Backend.Handler edit = (r, s) -> {
			JSONObject q = s.find("expert_content", "id", r.p("question_id"));
			if (q == null) return obj("status", "failed", "message", "No such question");
			content(q, r);
			return obj("status", "success", "question_id", q.optInt("id"));
		};
		b.on("edit_expertcontent_quesans.php", edit);
		b.on("edit_expertcontent_mcq.php", edit);
		b.on("save_expert_request_content.php", (r, s) -> {
			s.insert("content_requests", obj("stud_id", r.i("stud_id"), "topic_id", r.i("topic_id"), "content", r.p("content"), "date", Store.now()));
			return obj("status", "success");
		});

		// ---- contests ----
		Backend.Handler contest = (r, s) -> {
			JSONObject c = r.p("contest_id").isEmpty() ? latestContest(s) : s.find("contests", "id", r.p("contest_id"));
			if (c == null) return obj("error", true, "message", "No contest");
			JSONArray prev = new JSONArray();
			for (JSONObject x : Store.sort(s.table("contests"), "id", true)) if (x.optInt("id") < c.optInt("id")) prev.put(x.optInt("id"));
			JSONArray qs = new JSONArray();
			for (JSONObject q : s.filter("contest_questions", "contest_id", c.opt("id"))) {
				JSONObject a = s.find("contest_answers", "stud_id", r.p("stud_id"), "question_id", q.opt("id"));
				JSONObject o = pick(q, "question_id=id", "question", "option1", "option2", "option3", "option4", "imagepath");
				// the right answer only once the contest is closed, else the student's own answer (0: none)
				set(o, "answer", !c.optBoolean("open") ? q.optInt("answer") : a == null ? 0 : a.optInt("answer"));
				qs.put(o);
			}
			return obj("contest_id", c.optInt("id"), "contest_open", c.optBoolean("open"), "share_msg", c.optString("share_msg"),
					"prev_contests", prev, "contestquestions", qs);
		};
		b.on("get_expertcontest_details.php", contest);
		b.on("show_expertcontest_details.php", contest);
		b.on("save_expertcontest_answers.php", (r, s) -> {
			JSONObject c = s.find("contests", "id", r.p("contest_id"));
			if (c == null || !c.optBoolean("open")) return obj("status", "failed", "message", "The contest is closed");
			List<String> qs = r.list("question_idArr"), as = r.list("answerArr");
			for (int i = 0; i < qs.size() && i < as.size(); i++) {
				s.delete("contest_answers", "stud_id", r.p("stud_id"), "question_id", qs.get(i));
				s.insert("contest_answers", obj("stud_id", r.i("stud_id"), "contest_id", c.optInt("id"), "question_id", Integer.parseInt(qs.get(i)),
						"answer", Integer.parseInt(as.get(i))));
			}
			return obj("status", "success", "answered", Math.min(qs.size(), as.size()));
		});
		Backend.Handler winners = (r, s) -> {
			JSONObject c = s.find("contests", "id", r.p("contest_id"));
			if (c == null) return obj("message", "No such contest", "title", "", "winners", new JSONArray());
			Map<Integer, Integer> correct = new LinkedHashMap<>();
			for (JSONObject a : s.filter("contest_answers", "contest_id", c.opt("id"))) {
				JSONObject q = s.find("contest_questions", "id", a.opt("question_id"));
				correct.merge(a.optInt("stud_id"), q != null && q.optInt("answer") == a.optInt("answer") ? 1 : 0, Integer::sum);
			}
			int total = s.count("contest_questions", "contest_id", c.opt("id"));
			JSONArray w = new JSONArray();
			if (!c.optBoolean("open")) for (Map.Entry<Integer, Integer> e : correct.entrySet()) {
				if (total == 0 || e.getValue() < total) continue; // all answers right
				JSONObject x = s.find("experts", "id", e.getKey());
				w.put(obj("stud_id", e.getKey(), "expertname", x == null ? "" : x.optString("expertname"), "school_name", x == null ? "" : x.optString("school_name"),
						"location", x == null ? "" : x.optString("board"), "claps", s.count("claps", "contest_id", c.opt("id"), "winner_id", e.getKey())));
			}
			return obj("title", c.optString("title"), "winners", w,
					"message", c.optBoolean("open") ? "The contest is still open. Winners are announced after it closes."
							: w.length() == 0 ? "No one answered all questions right." : w.length() + " winner(s) answered all questions right.");
		};
		b.on("get_expertcontest_winners_new.php", winners);
		Backend.Handler claps = (r, s) -> {
			if (s.find("claps", "contest_id", r.p("contest_id"), "winner_id", r.p("winner_id"), "stud_id", r.p("stud_id")) == null) {
				s.insert("claps", obj("contest_id", r.i("contest_id"), "winner_id", r.i("winner_id"), "stud_id", r.i("stud_id")));
			}
			return obj("status", "success", "claps", s.count("claps", "contest_id", r.p("contest_id"), "winner_id", r.p("winner_id")));
		};
		b.on("update_expertcontest_claps.php", claps);
		b.on("update_expertcontest_claps_new.php", claps);

		// ---- referrals, worksheets, jobs ----
		b.on("get_expert_referrals.php", (r, s) -> {
			JSONObject e = s.find("experts", "id", r.p("stud_id"));
			JSONArray a = new JSONArray();
			for (JSONObject x : s.filter("expert_referrals", "stud_id", r.p("stud_id"))) {
				a.put(set(pick(x, "referral_id=id", "referral_name", "referral_phone", "date"), "appinstalled",
						s.find("experts", "phonenumber", Family.digits(x.optString("referral_phone"))) != null));
			}
			return obj("reflink", "https://play.google.com/store/apps/details?id=com.sugarscience.android&referrer=" + (e == null ? "" : e.optString("expert_code")),
					"referrals", a);
		});
		b.on("get_worksheet_classes.php", (r, s) -> {
			java.util.TreeSet<Integer> classes = new java.util.TreeSet<>();
			for (JSONObject w : s.table("worksheets")) {
				JSONObject c = s.find("chapters", "id", w.opt("chapter_id"));
				if (c != null) classes.add(Teacher.classId(c.optString("class")));
			}
			JSONArray a = new JSONArray();
			for (int c : classes) a.put(obj("class_id", c, "class", "Class " + c));
			return obj("classes", a);
		});
		b.on("get_worksheet_subjects.php", (r, s) -> {
			// a worksheet subject is one subject of one class: its id is class * 100 + subject id
			JSONArray a = new JSONArray();
			for (JSONObject sub : s.table("subjects")) {
				for (JSONObject c : s.filter("chapters", "class", r.p("class_id"), "subject_id", sub.opt("id"))) {
					if (s.find("worksheets", "chapter_id", c.opt("id")) != null) {
						a.put(obj("subject_id", r.i("class_id") * 100 + sub.optInt("id"), "subject", sub.optString("subject")));
						break;
					}
				}
			}
			return obj("subjects", a);
		});
		b.on("get_worksheet_chapters.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject c : s.filter("chapters", "class", String.valueOf(r.i("subject_id") / 100), "subject_id", r.i("subject_id") % 100)) {
				List<JSONObject> ws = s.filter("worksheets", "chapter_id", c.opt("id"));
				if (ws.isEmpty()) continue;
				a.put(obj("chapter_id", c.optInt("id"), "chapter", c.optString("chapter_name"),
						"worksheets", Store.arr(ws, "worksheet_id=id", "worksheet_name", "worksheet_path", "downloadcount")));
			}
			return obj("chapters", a);
		});
		b.on("update_worksheetdownloads.php", (r, s) -> {
			JSONObject w = s.find("worksheets", "id", r.p("worksheet_id"));
			if (w == null) return obj("status", "failed");
			set(w, "downloadcount", w.optInt("downloadcount") + 1);
			s.insert("worksheet_downloads", obj("worksheet_id", w.optInt("id"), "stud_id", r.i("stud_id"), "date", Store.now()));
			return obj("status", "success", "downloadcount", w.optInt("downloadcount"));
		});
		b.on("get_teacherjob_postings.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject j : Store.sort(s.table("teacher_jobs"), "display_date", true)) {
				JSONObject o = new JSONObject(j.toString());
				o.remove("id");
				a.put(o);
			}
			return obj("jobpostings", a);
		});
	}

	private static String type(String label) {
		for (String[] t : TYPES) if (t[0].equalsIgnoreCase(label.trim()) || t[1].equals(label.trim())) return t[1];
		return label.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
	}

	private static void content(JSONObject q, Req r) {
		Store.setFrom(q, r, "question", "answer", "explanation", "option1", "option2", "option3", "option4");
		if (r.has("correct_answer")) set(q, "correct_option", r.i("correct_answer"));
	}

	private static JSONObject latestContest(Store s) {
		List<JSONObject> c = Store.sort(s.table("contests"), "id", true);
		return c.isEmpty() ? null : c.get(0);
	}

	/** Name and school of whoever posted: an expert, else a student. */
	private static String[] who(Store s, Object id) {
		JSONObject e = s.find("experts", "id", id);
		if (e != null) return new String[]{e.optString("expertname"), e.optString("school_name")};
		JSONObject st = s.find("students", "id", id);
		return st == null ? new String[]{"", ""} : new String[]{st.optString("name"), st.optString("school")};
	}

	private static JSONObject idea(Store s, JSONObject q) {
		JSONObject c = s.find("chapters", "id", q.opt("chapter_id"));
		JSONArray answers = new JSONArray();
		for (JSONObject a : s.filter("idea_replies", "question_id", q.opt("id"))) answers.put(reply(s, a));
		String[] w = who(s, q.opt("stud_id"));
		return obj("chapter", c == null ? "" : c.optString("chapter_name"), "chapter_id", q.optInt("chapter_id"), "question", q.optString("question"),
				"question_date", q.optString("question_date"), "question_expert", w[0], "question_schoolname", w[1], "question_id", q.optInt("id"),
				"replies", answers.length(), "answers", answers);
	}

	private static JSONObject reply(Store s, JSONObject a) {
		String[] w = who(s, a.opt("stud_id"));
		return obj("answer", a.optString("answer"), "answer_date", a.optString("answer_date"), "answer_expert", w[0], "answer_schoolname", w[1],
				"answer_id", a.optInt("id"));
	}
}
