/*
 * Part of the stand-in for the app's web backend (see Backend.java): the parts of the SugarMaths teacher
 * zone (ExpertContent/**) that Expert.java leaves — the zone's usage tracking, saving the expert's
 * profile, referring teachers, the expert's questions to the team, the expert's own worksheet and
 * lesson-plan requests with their pictures, lesson plans (points per section, submit), the expert's
 * classes and subjects (course list), the Sugar 3D video list and the FAQ page.
 * Tables: sm_expert_tracking, sm_expert_worksheets, sm_expert_ws_images, sm_lessonplans, sm_lp_points,
 * sm_expert_courses, sm_3d_videos, sm_faq; and the shared experts, expert_referrals, doubts, chapters,
 * subjects, boards, publishers, app_config.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static backend.Store.obj;
import static backend.Store.set;

public final class SmContent implements Backend.Area {

	private static final String[] LP_SECTIONS = {"aim", "action", "analyse", "application", "assessment"};
	/** The app link an expert shares (as Expert.java's get_expert_referrals gives it). */
	private static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.sugarscience.android&referrer=";

	@Override
	public void register(Backend b) {
		// ---- tracking, profile, referring teachers ----
		b.on("update_expert_tracking.php", (r, s) -> {
			s.insert("sm_expert_tracking", obj("stud_id", r.i("stud_id"), "trackcode", r.p("trackcode"), "date", Store.now()));
			return "success";
		});
		b.on("update_expertprofile.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			if (e == null) return "error";
			Store.setFrom(e, r, "expertname", "school_name", "education", "experience");
			if (r.has("board")) {
				JSONObject bd = SmData.board(s, r.p("board"));
				set(e, "board", r.p("board"), "board_id", bd == null ? 0 : bd.optInt("id"));
			}
			if (r.has("classes")) {
				JSONArray ids = new JSONArray();
				for (String c : SmData.texts(r.p("classes"))) {
					String n = c.replaceFirst("(?i)^class\\s*", "").trim();
					if (n.matches("\\d+")) ids.put(Integer.parseInt(n));
				}
				set(e, "class_ids", ids);
			}
			if (r.has("subjects")) {
				JSONArray ids = new JSONArray();
				for (String n : SmData.texts(r.p("subjects"))) {
					JSONObject sub = SmData.subjectByName(s, n);
					if (sub != null) ids.put(sub.optInt("id"));
				}
				set(e, "subject_ids", ids);
			}
			String pic = SmData.savePicture(s, r, "photo", "expert" + e.optInt("id") + ".jpg");
			if (!pic.isEmpty()) set(e, "profile_image", pic);
			return "success";
		});
		b.on("save_teacher_referrals.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			List<String> names = SmData.texts(r.p("contactnameArr")), phones = SmData.texts(r.p("phonenoArr"));
			for (int i = 0; i < phones.size(); i++) {
				String phone = Family.digits(phones.get(i));
				if (phone.isEmpty() || s.find("expert_referrals", "stud_id", r.p("stud_id"), "referral_phone", phone) != null) continue;
				s.insert("expert_referrals", obj("stud_id", r.i("stud_id"), "referral_name", i < names.size() ? names.get(i) : "",
						"referral_phone", phone, "date", SmData.today()));
			}
			// the answer is the message the app shares on WhatsApp
			return (e == null || e.optString("expertname").isEmpty() ? "Your colleague" : e.optString("expertname"))
					+ " invites you to join SugarMaths as a teacher expert. Install the app: "
					+ APP_LINK + (e == null ? "" : e.optString("expert_code"));
		});

		// ---- questions to the team ----
		b.on("get_expertquestions.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject d : Store.sort(s.filter("doubts", "stud_id", r.p("stud_id")), "id", false)) {
				a.put(obj("question_id", d.optInt("id"), "questiontext", d.optString("questiontext"), "questionimage", d.optString("questionimage"),
						"questiondate", d.optString("questiondate"), "answersent", !d.optString("answertext").isEmpty() || !d.optString("answerimage").isEmpty(),
						"answertext", d.optString("answertext"), "answerimage", d.optString("answerimage"), "answerdate", d.optString("answerdate")));
			}
			return obj("doubts", a);
		});
		b.on("save_expertquestions.php", (r, s) -> {
			if (r.p("questiontext").trim().isEmpty() && r.p("photo").trim().isEmpty() && !r.files.containsKey("photo")) return "error";
			int id = s.nextId("doubts");
			String pic = SmData.savePicture(s, r, "photo", "doubt" + id + ".jpg");
			JSONObject d = s.insert("doubts", obj("id", id, "stud_id", r.i("stud_id"), "questiontext", r.p("questiontext").trim(), "questionimage", pic,
					"questiondate", SmData.today(), "answertext", "", "answerimage", "", "answerdate", ""));
			return obj("question_id", d.optInt("id"), "questiondate", d.optString("questiondate"));
		});

		// ---- the expert's worksheet and lesson-plan requests ----
		b.on("get_expert_worksheets.php", (r, s) -> {
			String kind = r.has("getlessonplans") ? "lessonplan" : "worksheet";
			JSONArray a = new JSONArray();
			for (JSONObject w : Store.sort(s.filter("sm_expert_worksheets", "stud_id", r.p("stud_id"), "kind", kind), "id", true)) {
				a.put(obj("worksheet_id", w.optInt("id"), "board", w.optString("board"), "chapter", w.optString("chapter"), "class", w.optString("class"),
						"date", w.optString("date"), "message", w.optString("message"), "subject", w.optString("subject"), "status", w.optString("status"),
						"url", "Published".equalsIgnoreCase(w.optString("status")) ? expertPdf(s, w) : "",
						"image_count", s.count("sm_expert_ws_images", "worksheet_id", w.opt("id"))));
			}
			return obj("worksheets", a);
		});
		b.on("save_expert_worksheets.php", (r, s) -> {
			if (r.p("chapter").trim().isEmpty()) return "Enter the chapter name";
			JSONObject w = s.insert("sm_expert_worksheets", obj("stud_id", r.i("stud_id"), "kind", r.has("savelessonplan") ? "lessonplan" : "worksheet",
					"board", r.p("board"), "class", r.p("class"), "subject", r.p("subject"), "chapter", r.p("chapter").trim(),
					"message", r.p("message").trim(), "date", SmData.today(), "status", "Pending", "url", ""));
			return String.valueOf(w.optInt("id")); // the app opens the pictures screen with this id
		});
		b.on("edit_expert_worksheets.php", (r, s) -> {
			JSONObject w = s.find("sm_expert_worksheets", "id", r.p("worksheet_id"));
			if (w == null) return "No such worksheet";
			Store.setFrom(w, r, "board", "class", "subject", "chapter", "message");
			set(w, "date", SmData.today(), "url", "");
			return "success";
		});
		b.on("get_expertworksheet_images.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject i : s.filter("sm_expert_ws_images", "worksheet_id", r.p("worksheet_id"))) {
				a.put(obj("id", i.optInt("id"), "imagepath", SmData.fileUrl(i.optString("imagepath"))));
			}
			return obj("images", a);
		});
		b.on("save_expertworksheet_images.php", (r, s) -> {
			if (s.find("sm_expert_worksheets", "id", r.p("worksheet_id")) == null) return "error";
			int id = s.nextId("sm_expert_ws_images");
			String pic = SmData.savePicture(s, r, "photo", "worksheet" + r.p("worksheet_id") + "_" + id + ".jpg");
			if (pic.isEmpty()) return "error";
			s.insert("sm_expert_ws_images", obj("id", id, "worksheet_id", r.i("worksheet_id"), "stud_id", r.i("stud_id"), "imagepath", pic));
			return obj("id", id, "imagepath", pic);
		});

		// ---- lesson plans ----
		b.on("get_lessonplan.php", (r, s) -> {
			if (SmData.chapter(s, r.p("chapter_id")) == null) return obj("error", true, "message", "No such chapter");
			JSONObject lp = lessonPlan(s, r.i("stud_id"), r.i("chapter_id"));
			JSONObject o = obj("lessonplan_id", lp.optInt("id"), "date", lp.optString("date"));
			for (String sec : LP_SECTIONS) {
				JSONArray a = new JSONArray();
				for (JSONObject p : s.filter("sm_lp_points", "lessonplan_id", lp.opt("id"), "section", sec)) {
					a.put(obj("point_id", p.optInt("id"), "point", p.optString("point")));
				}
				set(o, sec, a);
			}
			return o;
		});
		b.on("save_lessonplan.php", (r, s) -> {
			if (!Arrays.asList(LP_SECTIONS).contains(r.p("section")) || SmData.chapter(s, r.p("chapter_id")) == null) return "error";
			JSONObject lp = lessonPlan(s, r.i("stud_id"), r.i("chapter_id"));
			JSONObject p = s.insert("sm_lp_points", obj("lessonplan_id", lp.optInt("id"), "section", r.p("section"), "point", r.p("point").trim()));
			set(lp, "date", SmData.today());
			return String.valueOf(p.optInt("id")); // the app reads the new point's id
		});
		b.on("edit_lessonplan.php", (r, s) -> {
			JSONObject p = s.find("sm_lp_points", "id", r.p("point_id"));
			if (p == null) return "No such point";
			set(p, "point", r.p("point").trim());
			return "success";
		});
		b.on("submit_lessonplan.php", (r, s) -> {
			JSONObject lp = s.find("sm_lessonplans", "id", r.p("lessonplan_id"));
			if (lp == null) return "No such lesson plan";
			set(lp, "status", "submitted", "submitted", Store.now());
			return "success";
		});

		// ---- the expert's classes and subjects ----
		b.on("get_expert_classes_subjects.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			JSONObject board = board(s, e);
			List<int[]> chosen = chosen(s, r.p("stud_id"), e);
			if (chosen.isEmpty()) return course(s, chosen, board, true);
			JSONArray subs = new JSONArray();
			for (int[] c : chosen) {
				JSONObject o = courseSubject(s, c[0], SmData.subject(s, c[1]), true);
				subs.put(set(o, "class", String.valueOf(c[0]), "class_id", c[0]));
			}
			return obj("board", board.optString("board"), "board_id", board.optInt("id"), "classesnotselected", false, "subjects", subs);
		});
		b.on("get_expert_selected_classes_subjects.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			return course(s, chosen(s, r.p("stud_id"), e), board(s, e), false);
		});
		b.on("save_expert_classes_subjects.php", (r, s) -> {
			List<String> cls = SmData.texts(r.p("class_idArr")), subs = SmData.texts(r.p("subject_idArr"));
			s.delete("sm_expert_courses", "stud_id", r.p("stud_id"));
			JSONArray classIds = new JSONArray(), subjectIds = new JSONArray();
			List<String> seenC = new ArrayList<>(), seenS = new ArrayList<>();
			for (int i = 0; i < cls.size() && i < subs.size(); i++) {
				int c = Integer.parseInt(cls.get(i)), sub = Integer.parseInt(subs.get(i));
				s.insert("sm_expert_courses", obj("stud_id", r.i("stud_id"), "board_id", r.i("board_id"), "class_id", c, "subject_id", sub));
				if (!seenC.contains(cls.get(i))) {
					seenC.add(cls.get(i));
					classIds.put(c);
				}
				if (!seenS.contains(subs.get(i))) {
					seenS.add(subs.get(i));
					subjectIds.put(sub);
				}
			}
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			JSONObject bd = s.find("boards", "id", r.p("board_id"));
			if (e != null) {
				set(e, "class_ids", classIds, "subject_ids", subjectIds);
				if (bd != null) set(e, "board", bd.optString("board"), "board_id", bd.optInt("id"));
			}
			return "success," + Math.min(cls.size(), subs.size());
		});

		// ---- Sugar 3D videos, FAQ page ----
		b.on("3dvideos.txt", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject v : s.table("sm_3d_videos")) {
				a.put(obj("title", v.optString("title"), "thumb", SmData.fileUrl(v.optString("thumb")), "url", v.optString("url")));
			}
			return obj("videolist", a);
		});
		b.on("app-faq.php", (r, s) -> {
			StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>FAQ</title></head><body><h2>Frequently asked questions</h2>");
			for (JSONObject f : s.table("sm_faq")) {
				h.append("<h4>").append(html(f.optString("question"))).append("</h4><p>").append(html(f.optString("answer"))).append("</p>");
			}
			JSONObject cfg = SmData.appConfig(s);
			h.append("<p>Still need help? Call ").append(html(cfg.optString("support_name"))).append(" on ").append(html(cfg.optString("support_number"))).append(".</p>");
			return h.append("</body></html>").toString();
		});
	}

	// ---- helpers ----

	/** A published expert worksheet's PDF (made once from what the expert asked for, then served from the stored files). */
	private static String expertPdf(Store s, JSONObject w) {
		if (w.optString("url").isEmpty()) {
			set(w, "url", Backend.saveFile(s, "expert_ws" + w.optInt("id") + ".pdf", SmData.pdf(w.optString("chapter"),
					"Class " + w.optString("class") + " - " + w.optString("subject") + " (" + w.optString("board") + ")", "", w.optString("message"))));
		}
		return w.optString("url");
	}

	private static String html(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The expert's lesson plan of the chapter, begun (empty) on first use. */
	private static JSONObject lessonPlan(Store s, int studId, int chapterId) {
		JSONObject lp = s.find("sm_lessonplans", "stud_id", studId, "chapter_id", chapterId);
		if (lp == null) lp = s.insert("sm_lessonplans", obj("stud_id", studId, "chapter_id", chapterId, "date", SmData.today(), "status", "draft"));
		return lp;
	}

	/** The expert's board row (his profile's, else the first board). */
	private static JSONObject board(Store s, JSONObject expert) {
		JSONObject b = expert == null ? null : s.find("boards", "id", expert.opt("board_id"));
		if (b == null && expert != null) b = SmData.board(s, expert.optString("board"));
		if (b == null && !s.table("boards").isEmpty()) b = s.table("boards").get(0);
		return b == null ? obj("id", 0, "board", "") : b;
	}

	/**
	 * The (class, subject) pairs the expert teaches: those saved from the course list, else every pair of
	 * his profile's classes and subjects that has chapters.
	 */
	private static List<int[]> chosen(Store s, String studId, JSONObject e) {
		List<int[]> out = new ArrayList<>();
		for (JSONObject c : s.filter("sm_expert_courses", "stud_id", studId)) out.add(new int[]{c.optInt("class_id"), c.optInt("subject_id")});
		if (!out.isEmpty() || e == null) return out;
		JSONArray ci = e.optJSONArray("class_ids"), si = e.optJSONArray("subject_ids");
		for (int i = 0; ci != null && i < ci.length(); i++) {
			for (int j = 0; si != null && j < si.length(); j++) {
				if (s.find("chapters", "class", String.valueOf(ci.optInt(i)), "subject_id", si.optInt(j)) != null) out.add(new int[]{ci.optInt(i), si.optInt(j)});
			}
		}
		return out;
	}

	/** One subject of a class as the course screens read it (JExamSubject); its book is the class's first publisher of it. */
	private static JSONObject courseSubject(Store s, int cls, JSONObject sub, boolean selected) {
		String c = String.valueOf(cls);
		JSONObject book = sub == null ? null : s.find("publishers", "class", c, "subject_id", sub.opt("id"));
		return obj("subject_id", sub == null ? 0 : sub.optInt("id"), "subject", sub == null ? "" : sub.optString("subject"),
				"chapters_count", sub == null ? 0 : s.count("chapters", "class", c, "subject_id", sub.opt("id")),
				"book_id", book == null ? 0 : book.optInt("id"), "book_name", book == null ? "" : book.optString("publisher"),
				"subject_selected", selected);
	}

	/** Every class with its subjects, marked as the expert chose them. */
	private static JSONObject course(Store s, List<int[]> chosen, JSONObject board, boolean notSelected) {
		JSONArray classes = new JSONArray();
		for (int c : SmData.classes(s)) {
			JSONArray subs = new JSONArray();
			for (JSONObject sub : SmData.subjectsOfClass(s, c)) {
				boolean sel = false;
				for (int[] x : chosen) if (x[0] == c && x[1] == sub.optInt("id")) sel = true;
				subs.put(courseSubject(s, c, sub, sel));
			}
			classes.put(obj("class_id", c, "class", String.valueOf(c), "subjects", subs));
		}
		return obj("board", board.optString("board"), "board_id", board.optInt("id"), "classesnotselected", notSelected, "classes", classes);
	}
}
