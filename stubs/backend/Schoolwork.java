/*
 * Part of the stand-in for the app's web backend (see Backend.java): a student's school work — the
 * syllabus book (publisher) of a subject, its chapters and the chapters done in school. Tables:
 * publishers (id, publisher, subject_id, class, chapter_addition), student_publishers (stud_id,
 * subject_id, publisher_id, school_id, class, confirmed), publisher_chapters (id, publisher_id,
 * chapter_name), school_chapters (stud_id, school_id, class, subject_id, chapter_id = a publisher
 * chapter, date), chapter_images, keywords, topics.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static backend.Store.obj;
import static backend.Store.set;

public final class Schoolwork implements Backend.Area {

	@Override
	public void register(Backend b) {
		b.on("get_publishers.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			JSONArray a = new JSONArray();
			for (JSONObject p : s.filter("publishers", "subject_id", r.p("subject_id"), "class", st == null ? "" : st.optString("class"))) {
				a.put(obj("publisher_id", p.optInt("id"), "publisher", p.optString("publisher"),
						"chapter_status", s.count("publisher_chapters", "publisher_id", p.opt("id")) > 0, "chapter_addition", p.optBoolean("chapter_addition")));
			}
			return obj("publishers", a);
		});
		b.on("add_subject_expert_publisher.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null || r.p("publisher").trim().isEmpty()) return obj("error", true, "message", "No such student or no book name");
			String cls = r.p("stud_class").isEmpty() ? st.optString("class") : Teacher.className(r.p("stud_class"));
			JSONObject p = s.find("publishers", "publisher", r.p("publisher").trim(), "subject_id", r.p("subject_id"), "class", cls);
			if (p == null) {
				p = s.insert("publishers", obj("publisher", r.p("publisher").trim(), "subject_id", r.i("subject_id"), "class", cls, "chapter_addition", true));
			}
			return choose(s, r, st, p);
		});
		b.on("confirm_expert_publisher.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			String cls = st == null ? "" : r.p("stud_class").isEmpty() ? st.optString("class") : Teacher.className(r.p("stud_class"));
			JSONObject p = s.find("publishers", "publisher", r.p("publisher"), "subject_id", r.p("subject_id"), "class", cls);
			if (st == null || p == null) return obj("error", true, "message", "No such student or book");
			return choose(s, r, st, p);
		});
		b.on("get_publisher_chapters.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			JSONObject p = s.find("publishers", "publisher", r.p("publisher"), "subject_id", r.p("subject_id"), "class", st == null ? "" : st.optString("class"));
			JSONArray a = new JSONArray();
			if (p != null) for (JSONObject c : s.filter("publisher_chapters", "publisher_id", p.opt("id"))) {
				if (st != null && s.find("school_chapters", "stud_id", st.opt("id"), "chapter_id", c.opt("id")) != null) continue; // already done in school
				a.put(obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name")));
			}
			return obj("chapters", a);
		});
		b.on("add_publisher_chapter.php", (r, s) -> {
			JSONObject c = addChapter(s, r);
			return c == null ? obj("error", true, "message", "No such book") : obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name"));
		});
		b.on("add_publisher_chapter_expert.php", (r, s) -> {
			JSONObject c = addChapter(s, r);
			if (c == null) return obj("error", true, "message", "No such book");
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			done(s, st, r.i("subject_id"), c.optInt("id"));
			return obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name"));
		});
		b.on("save_school_chaptersdata.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed", "message", "No such student");
			int n = 0;
			for (String id : r.list("chapterlist")) {
				if (id.matches("\\d+") && s.find("publisher_chapters", "id", id) != null) n += done(s, st, r.i("subject_id"), Integer.parseInt(id));
			}
			return obj("status", "success", "saved", n);
		});
		b.on("edit_chaptername.php", (r, s) -> {
			JSONObject c = s.find("publisher_chapters", "id", r.p("chapter_id"));
			if (c == null) return obj("status", "failed", "message", "No such chapter");
			String name = c.optString("chapter_name"), number = name.matches("^\\d+\\.\\s.*") ? name.substring(0, name.indexOf(' ') + 1) : "";
			set(c, "chapter_name", number + r.p("chapter").trim());
			return obj("status", "success", "chapter_name", c.optString("chapter_name"));
		});
		b.on("get_expert_chaptersdata.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("error", true, "message", "No such student");
			int subject = Teacher.subjectId(s, r.p("subject"));
			JSONObject sp = s.find("student_publishers", "stud_id", st.opt("id"), "subject_id", subject);
			JSONObject p = sp == null ? null : s.find("publishers", "id", sp.opt("publisher_id"));
			JSONArray a = new JSONArray();
			for (JSONObject d : s.filter("school_chapters", "stud_id", st.opt("id"), "subject_id", subject)) {
				JSONObject c = s.find("publisher_chapters", "id", d.opt("chapter_id"));
				if (c == null) continue;
				a.put(obj("chapter_id", c.optInt("chapter_id") > 0 ? c.optInt("chapter_id") : c.optInt("id"), // the syllabus chapter, else the book's own (renamed by edit_chaptername)
						"chapter_name", c.optString("chapter_name"), "chapter_completed", true,
						"imagecount", s.count("chapter_images", "stud_id", st.opt("id"), "chapter_id", c.opt("id")),
						"learn", c.optInt("chapter_id") > 0 && !s.filter("topics", "chapter_id", c.opt("chapter_id")).isEmpty(),
						"date_completed", d.optString("date")));
			}
			JSONObject o = obj("stud_class", st.optString("class"), "schoolID", Store.text(st.opt("school_id")), "subject_id", subject, "chapters", a,
					"book_id", 0, "chapter_addition", true); // no book yet: the add buttons lead to the book picker
			if (p != null) set(o, "book_id", p.optInt("id"), "publisher", p.optString("publisher"), "chapter_addition", p.optBoolean("chapter_addition"));
			return o;
		});
	}

	private static JSONObject choose(Store s, Req r, JSONObject st, JSONObject p) {
		List<JSONObject> old = s.filter("student_publishers", "stud_id", st.opt("id"), "subject_id", p.opt("subject_id"));
		for (JSONObject o : old) s.table("student_publishers").remove(o);
		s.insert("student_publishers", obj("stud_id", st.optInt("id"), "subject_id", p.optInt("subject_id"), "publisher_id", p.optInt("id"),
				"school_id", r.p("schoolId").matches("\\d+") ? Integer.parseInt(r.p("schoolId")) : st.opt("school_id"), "class", p.optString("class"), "confirmed", true));
		return obj("book_id", p.optInt("id"), "chapter_addition", p.optBoolean("chapter_addition"));
	}

	private static JSONObject addChapter(Store s, Req r) {
		JSONObject p = s.find("publishers", "id", r.p("book_id"));
		if (p == null || r.p("chapter").trim().isEmpty()) return null;
		int n = s.count("publisher_chapters", "publisher_id", p.opt("id")) + 1;
		String name = r.p("chapter").trim().matches("^\\d+\\..*") ? r.p("chapter").trim() : n + ". " + r.p("chapter").trim();
		return s.insert("publisher_chapters", obj("publisher_id", p.optInt("id"), "chapter_name", name, "chapter_id", 0, "added_by", r.i("stud_id")));
	}

	private static int done(Store s, JSONObject st, int subject, int chapterId) {
		if (st == null || s.find("school_chapters", "stud_id", st.opt("id"), "chapter_id", chapterId) != null) return 0;
		s.insert("school_chapters", obj("stud_id", st.optInt("id"), "school_id", st.opt("school_id"), "class", st.optString("class"), "subject_id", subject,
				"chapter_id", chapterId, "date", Store.now("yyyy-MM-dd")));
		return 1;
	}
}
