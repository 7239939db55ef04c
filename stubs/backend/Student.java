/*
 * Part of the stand-in for the app's web backend (see Backend.java): the SugarMaths student panel —
 * config, assignments, exams and reminders, accounts, board, doubts, classmates and friends,
 * notifications, news, snaps of chapters and exam papers, support messages. Tables: students,
 * exams, examtypes, exam_reminder_types, notifications, news, news_actions, doubts, classmates,
 * friends, chapter_images, exam_papers, support_messages, app_config, notif_counts (reminders shown
 * per device, from AirTWTools). Nothing is ever purchased.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.List;

import static backend.Store.obj;
import static backend.Store.set;

public final class Student implements Backend.Area {

	@Override
	public void register(Backend b) {
		b.on("get_studentconfig.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			JSONObject cfg = config(s);
			if (st == null) return obj("error", true, "message", "No such student");
			if (r.p("savelocation").equals("yes")) { // Utils.sendLocationToServer posts the device's location here
				set(st, "latitude", Double.parseDouble(r.p("latitude")), "longitude", Double.parseDouble(r.p("longitude")),
						"from_hyderabad", Boolean.parseBoolean(r.p("from_hyderabad")));
				return obj("status", "success");
			}
			int unseen = 0;
			for (JSONObject n : s.filter("notifications", "stud_id", st.opt("id"), "hidden", false)) if (!n.optBoolean("viewed")) unseen++;
			return obj("ask_location", st.optInt("city_id") == 0, "student_type", st.optString("student_type"),
					"support_name", cfg.optString("support_name"), "support_number", cfg.optString("support_number"),
					"support_number2", cfg.optString("support_number2"), "from_hyderabad", st.optBoolean("from_hyderabad"),
					"showupgrade", true, "newnotifs_count", unseen, "showchat", s.find("support_messages", "stud_id", st.opt("id"), "type", "chat") == null,
					"call_number", cfg.optString("call_number"), "showcallbutton", true,
					"show_schoolwork", !st.optString("class").isEmpty() && !st.optString("board").isEmpty(),
					"has_schoolinfo", st.optBoolean("has_schoolinfo"), "latest_version", cfg.optString("latest_version"));
		});
		b.on("checkpurchasestatus.php", (r, s) -> obj("purchased", false));
		b.on("getstudenttasks.php", (r, s) -> {
			JSONArray tasks = new JSONArray(), subjecttasks = new JSONArray();
			java.util.Set<String> seen = new java.util.HashSet<>();
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			for (JSONObject task : Store.sort(s.filter("teacher_tasks", "stud_id", r.p("stud_id")), "assigneddate", true)) {
				if (task.optString("kind").equals("chapter")) {
					JSONObject c = s.find("chapters", "id", task.opt("chapter_id"));
					JSONObject p = s.find("chapter_progress", "stud_id", task.opt("stud_id"), "chapter_id", task.opt("chapter_id"));
					subjecttasks.put(obj("assigneddate", task.optString("assigneddate"), "chapter_id", task.optInt("chapter_id"),
							"date", p == null ? "" : p.optString("date_completed"), "status", Teacher.taskDone(s, task) ? "completed" : "pending",
							"chapter", c == null ? "" : c.optString("chapter_name"), "class", st == null ? "" : st.optString("class"),
							"subject", Teacher.subjectName(s, task.opt("subject_id")), "subject_id", task.optInt("subject_id")));
				} else if (seen.add(Store.text(task.opt("topic_id")))) {
					tasks.put(Teacher.taskTopic(s, task.opt("stud_id"), task.opt("topic_id"), task.optString("assigneddate")));
				}
			}
			return obj("tasks", tasks, "subjecttasks", subjecttasks);
		});

		// ---- exams ----
		b.on("get_examtypes.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject t : s.table("examtypes")) a.put(t.optString("name"));
			return obj("examtypes", a);
		});
		b.on("get_examschedule.php", (r, s) -> {
			JSONArray exams = new JSONArray();
			List<JSONObject> rows = s.filter("exams", "stud_id", r.p("stud_id"));
			rows.sort(java.util.Comparator.comparing(Student::examDate));
			for (JSONObject e : rows) {
				JSONArray portion = new JSONArray();
				JSONArray ids = e.optJSONArray("portion");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					JSONObject c = s.find("chapters", "id", ids.opt(i));
					if (c != null) portion.put(c.optString("chapter_name"));
				}
				exams.put(obj("exam_id", e.optInt("id"), "examtype", e.optString("examtype"), "exam_date", e.optString("exam_date"),
						"subject", Teacher.subjectName(s, e.opt("subject_id")), "subject_id", e.optInt("subject_id"),
						"exam_finished", examDate(e).isBefore(LocalDate.now()), "reminder_id", e.optInt("reminder_id"), "portion", portion));
			}
			return obj("exams", exams, "reminders", Store.arr(s.table("exam_reminder_types"), "reminder_id=id", "reminder_string"));
		});
		Backend.Handler subjects = (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null || st.optString("class").isEmpty() || st.optInt("school_id") == 0) return obj("error", true, "subjects", new JSONArray());
			JSONArray a = new JSONArray();
			for (JSONObject sub : s.table("subjects")) {
				JSONObject sp = s.find("student_publishers", "stud_id", st.opt("id"), "subject_id", sub.opt("id"));
				JSONObject pub = sp == null ? null : s.find("publishers", "id", sp.opt("publisher_id"));
				a.put(obj("subject_id", sub.optInt("id"), "subject", sub.optString("subject"),
						"chapters_count", s.count("chapters", "class", st.optString("class"), "subject_id", sub.opt("id")),
						"book_id", pub == null ? 0 : pub.optInt("id"), "book_name", pub == null ? "" : pub.optString("publisher"),
						"subject_selected", !r.p("examtype").isEmpty() && s.find("exams", "stud_id", st.opt("id"), "examtype", r.p("examtype"), "subject_id", sub.opt("id")) != null));
			}
			return obj("error", false, "subjects", a);
		};
		b.on("/api/get_subjectlist.php", subjects);
		b.on("get_expert_subjectlist.php", subjects);
		b.on("save_examschedule.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null || st.optString("class").isEmpty() || st.optInt("school_id") == 0) return "-1";
			JSONObject e = s.find("exams", "stud_id", st.opt("id"), "examtype", r.p("examtype"), "subject_id", r.p("subject_id"));
			if (e == null) {
				e = s.insert("exams", obj("stud_id", st.optInt("id"), "examtype", r.p("examtype"), "subject_id", r.i("subject_id"),
						"class", Teacher.className(r.any("stud_class")), "reminder_id", 0, "portion", new JSONArray()));
			}
			set(e, "exam_date", r.p("exam_date"));
			return String.valueOf(e.optInt("id"));
		});
		b.on("save_examreminder.php", (r, s) -> {
			JSONObject e = s.find("exams", "id", r.p("exam_id"), "stud_id", r.p("stud_id"));
			if (e == null) return obj("status", "failed");
			set(e, "reminder_id", r.i("reminder_id"));
			return obj("status", "success");
		});
		b.on("delete_examreminder.php", (r, s) -> {
			JSONObject e = s.find("exams", "id", r.p("exam_id"), "stud_id", r.p("stud_id"));
			if (e == null) return obj("status", "failed");
			set(e, "reminder_id", 0);
			return obj("status", "success");
		});
		b.on("get_exam_chaptersdata.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			JSONArray a = new JSONArray();
			String cls = st == null ? "" : st.optString("class");
			for (JSONObject c : s.filter("chapters", "class", cls, "subject_id", r.p("subject_id"))) {
				a.put(obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name"),
						"chapter_completed", Teacher.chapterDone(s, r.p("stud_id"), c.opt("id")),
						"imagecount", s.count("chapter_images", "stud_id", r.p("stud_id"), "chapter_id", c.opt("id"))));
			}
			return obj("stud_class", cls, "schoolID", st == null ? "" : Store.text(st.opt("school_id")), "subject_id", r.i("subject_id"), "chapters", a);
		});
		b.on("update_school_examportion.php", (r, s) -> {
			JSONObject e = s.find("exams", "id", r.p("exam_id"));
			if (e == null) return obj("status", "failed");
			JSONArray ids = new JSONArray();
			for (String id : r.list("chapterlist")) if (!id.isEmpty()) ids.put(Integer.parseInt(id));
			set(e, "portion", ids);
			return obj("status", "success", "chapters", ids.length());
		});
		b.on("get_schoolexam_papers.php", (r, s) -> obj("images", Store.arr(s.filter("exam_papers", "exam_id", r.p("exam_id"), "stud_id", r.p("stud_id")), "id", "imagepath")));
		b.on("save_schoolexam_papers.php", (r, s) -> {
			String url = photo(r, s, "paper" + r.p("exam_id"));
			if (url == null) return "error";
			return s.insert("exam_papers", obj("stud_id", r.i("stud_id"), "exam_id", r.i("exam_id"), "imagepath", url, "date", Store.now())).toString();
		});
		b.on("get_studentchapter_images.php", (r, s) -> obj("images", Store.arr(s.filter("chapter_images", "stud_id", r.p("stud_id"), "subject_id", r.p("subject_id")), "id", "imagepath")));
		b.on("save_studentchapter_images.php", (r, s) -> {
			String url = photo(r, s, "snap" + r.p("subject_id"));
			if (url == null) return "error";
			JSONObject row = s.insert("chapter_images", obj("stud_id", r.i("stud_id"), "subject_id", r.i("subject_id"), "chapter_id", r.i("chapter_id"), "imagepath", url));
			return obj("id", row.optInt("id"), "imagepath", url);
		});

		// ---- accounts, board, profile ----
		b.on("getaccounts.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			JSONArray a = new JSONArray();
			if (st != null) for (JSONObject o : s.filter("students", "phone", st.optString("phone"))) {
				a.put(obj("stud_id", o.optInt("id"), "cert_name", o.optString("cert_name"), "stud_class", o.optString("class")));
			}
			return obj("accounts", a);
		});
		b.on("addaccount.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return "0";
			JSONObject n = s.insert("students", new JSONObject(st.toString()).put("id", s.nextId("students")));
			set(n, "name", r.p("contactname").trim(), "cert_name", r.p("contactname").trim(), "class", Teacher.className(r.p("stud_class")),
					"alphanumeric", "S" + n.opt("id"), "teacher_id", 0, "user_points", 0, "added", Store.now("yyyy-MM-dd"));
			return String.valueOf(n.optInt("id"));
		});
		b.on("updateaccount.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed");
			set(st, "cert_name", r.p("cert_name"), "name", r.p("cert_name"), "class", Teacher.className(r.p("stud_class")));
			return obj("status", "success");
		});
		b.on("update_studentboard.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed");
			set(st, "board", r.p("stud_board"));
			return obj("status", "success", "stud_board", r.p("stud_board"));
		});
		b.on("update_studentinfo_olympiad.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed");
			Store.setFrom(st, r, "cert_name");
			if (r.has("cert_name")) set(st, "name", r.p("cert_name"));
			if (r.has("stud_class")) set(st, "class", Teacher.className(r.p("stud_class")));
			if (r.has("cert_school")) set(st, "school", r.p("cert_school"));
			return obj("status", "success");
		});
		b.on("update_parenttype.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return obj("status", "failed");
			set(st, "parent_type", r.p("parenttype"));
			return obj("status", "success");
		});

		// ---- doubts ----
		b.on("save_studentdoubts.php", (r, s) -> {
			if (s.find("students", "id", r.p("stud_id")) == null) return obj("status", "failed", "message", "No such student");
			String url = photo(r, s, "doubt" + r.p("stud_id"));
			JSONObject d = s.insert("doubts", obj("stud_id", r.i("stud_id"), "questiontext", r.p("questiontext"), "questionimage", url == null ? "" : url,
					"questiondate", Store.now("yyyy-MM-dd"), "answertext", "", "answerimage", "", "answerdate", ""));
			return obj("status", "success", "question_id", d.optInt("id"));
		});
		b.on("get_studentdoubts.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject d : Store.sort(s.filter("doubts", "stud_id", r.p("stud_id")), "id", true)) {
				a.put(set(Store.pick(d, "question_id=id", "questiontext", "questionimage", "questiondate", "answertext", "answerimage", "answerdate"),
						"answersent", !d.optString("answertext").isEmpty() || !d.optString("answerimage").isEmpty()));
			}
			return obj("doubts", a);
		});

		// ---- classmates and friends ----
		b.on("save_classmates.php", (r, s) -> saveContacts(r, s, "classmates", "contactname", "phone"));
		b.on("save_classmates1.php", (r, s) -> { // SMInviteManual1Activity reads the count
			saveContacts(r, s, "classmates", "contactname", "phone");
			return String.valueOf(s.count("classmates", "stud_id", r.p("stud_id")));
		});
		b.on("save_friends.php", (r, s) -> saveContacts(r, s, "friends", "friendname", "phone"));
		b.on("get_classmates.php", (r, s) -> obj("classmates", Store.arr(s.filter("classmates", "stud_id", r.p("stud_id")), "classmate_id=id", "contactname", "phone")));
		b.on("update_classmateinfo.php", (r, s) -> {
			JSONObject c = s.find("classmates", "id", r.p("classmate_id"));
			if (c == null) return obj("status", "failed");
			set(c, "contactname", r.p("namestring"), "phone", r.p("phonestring"));
			return obj("status", "success");
		});
		b.on("get_friends.php", (r, s) -> obj("friends", Store.arr(s.filter("friends", "stud_id", r.p("stud_id")), "friend_id=id", "friendname", "phone",
				"class", "section", "school")));
		b.on("update_friendinfo.php", (r, s) -> {
			JSONObject f = s.find("friends", "id", r.p("friend_id"), "stud_id", r.p("stud_id"));
			if (f == null) return obj("status", "failed");
			set(f, "class", r.p("friend_class"), "section", r.p("friend_section"), "school", r.p("friend_school"), "school_id", r.i("friend_schoolId"));
			return obj("status", "success");
		});
		b.on("get_invitesinfo.php", (r, s) -> obj("classmates", s.count("classmates", "stud_id", r.p("stud_id")),
				"friends", s.count("friends", "stud_id", r.p("stud_id")), "whatsapp_message", invite(s, r.p("stud_id"))));

		// ---- notifications ----
		b.on("get_notifs.php", (r, s) -> obj("notifs", Store.arr(Store.sort(s.filter("notifications", "stud_id", r.p("stud_id"), "hidden", false), "id", true),
				"notif_id=id", "date", "notification")));
		b.on("hide_notifs.php", (r, s) -> {
			JSONObject n = s.find("notifications", "id", r.p("notif_id"));
			if (n == null) return obj("status", "failed");
			set(n, "hidden", true);
			return obj("status", "success");
		});
		b.on("hide_allnotifs.php", (r, s) -> {
			List<JSONObject> all = s.filter("notifications", "stud_id", r.p("stud_id"), "hidden", false);
			for (JSONObject n : all) set(n, "hidden", true);
			return obj("status", "success", "hidden", all.size());
		});
		b.on("update_notifviews.php", (r, s) -> {
			int n = 0;
			for (JSONObject x : s.filter("notifications", "stud_id", r.p("stud_id"))) {
				if (x.optInt("id") <= r.i("lastnotifviewed") && !x.optBoolean("viewed")) {
					set(x, "viewed", true);
					n++;
				}
			}
			return obj("status", "success", "viewed", n);
		});

		b.on("notif_count.php", (r, s) -> {
			// AirTWTools' UpdateService counts each reminder shown on a device (GET ?id=device id)
			JSONObject c = s.find("notif_counts", "device_id", r.p("id"));
			if (c == null) c = s.insert("notif_counts", obj("device_id", r.p("id"), "count", 0));
			set(c, "count", c.optInt("count") + 1, "last", Store.now());
			return obj("status", "success", "count", c.optInt("count"));
		});

		// ---- news ----
		b.on("get_newsinfo.php", (r, s) -> obj("savecount", s.count("news_actions", "stud_id", r.p("stud_id"), "action", "save"),
				"news", news(s, r.p("stud_id"), s.table("news"))));
		b.on("get_savednews.php", (r, s) -> {
			List<JSONObject> saved = new java.util.ArrayList<>();
			for (JSONObject a : s.filter("news_actions", "stud_id", r.p("stud_id"), "action", "save")) {
				JSONObject n = s.find("news", "id", a.opt("news_id"));
				if (n != null) saved.add(n);
			}
			return obj("news", news(s, r.p("stud_id"), saved));
		});
		b.on("update_news_stats.php", (r, s) -> {
			JSONObject n = s.find("news", "id", r.p("news_id"));
			String stat = r.p("savestats");
			if (n == null || stat.isEmpty()) return obj("status", "failed");
			boolean once = stat.equals("like") || stat.equals("save");
			if (once && s.find("news_actions", "stud_id", r.p("stud_id"), "news_id", r.p("news_id"), "action", stat) != null) {
				return obj("status", "already");
			}
			String counter = stat.equals("like") ? "likes" : stat.equals("share") ? "shares" : stat.equals("save") ? "saves" : "views";
			set(n, counter, n.optInt(counter) + 1);
			s.insert("news_actions", obj("stud_id", r.i("stud_id"), "news_id", r.i("news_id"), "action", stat));
			return obj("status", "success", counter, n.optInt(counter));
		});

		// ---- support ----
		b.on("save_contactmsg.php", (r, s) -> support(s, r, "message", r.p("message")));
		b.on("send_callbackmsg.php", (r, s) -> support(s, r, "callback", "Please call back"));
		b.on("requestchat.php", (r, s) -> support(s, r, "chat", "Chat requested"));
		b.on("invoke_supportcall.php", (r, s) -> support(s, r, "call", "Call from " + r.p("invokefrom") + " to " + r.p("support_number")));
	}

	/** The exam's date as the app writes it (SMExamScheduleActivity: d-m-yyyy). */
	private static LocalDate examDate(JSONObject exam) {
		return LocalDate.parse(exam.optString("exam_date"), java.time.format.DateTimeFormatter.ofPattern("d-M-yyyy"));
	}

	static JSONObject config(Store s) {
		List<JSONObject> c = s.table("app_config");
		return c.isEmpty() ? new JSONObject() : c.get(0);
	}

	/** An uploaded photo (base64 text part or file part "photo") saved as a file; its URL, or null. */
	static String photo(Req r, Store s, String name) {
		byte[] photo = r.files.get("photo");
		if (photo == null && !r.p("photo").isEmpty()) {
			try {
				photo = java.util.Base64.getMimeDecoder().decode(r.p("photo"));
			} catch (IllegalArgumentException notBase64) {
				return null;
			}
		}
		return photo == null ? null : Backend.saveFile(s, name + ".jpg", photo);
	}

	private static Object saveContacts(Req r, Store s, String table, String nameField, String phoneField) {
		List<String> names = r.list("contactnameArr"), phones = r.list("phonenoArr");
		for (int i = 0; i < names.size(); i++) {
			String phone = i < phones.size() ? phones.get(i) : "";
			if (names.get(i).isEmpty()) continue;
			s.insert(table, obj("stud_id", r.i("stud_id"), nameField, names.get(i), phoneField, phone));
			if (!phone.isEmpty()) Teacher.sms(s, 0, table, names.get(i), phone, "Your friend invites you to practise maths on Sugar Maths.");
		}
		return invite(s, r.p("stud_id")); // SMSPInviteContactsActivity shares the answer on WhatsApp
	}

	private static String invite(Store s, String studId) {
		JSONObject st = s.find("students", "id", studId);
		return (st == null ? "Your friend" : st.optString("name")) + " invites you to practise maths together on Sugar Maths: "
				+ "https://play.google.com/store/apps/details?id=air.sugarmaths.android";
	}

	private static JSONArray news(Store s, String studId, List<JSONObject> items) {
		JSONArray a = new JSONArray();
		for (JSONObject n : Store.sort(items, "date", true)) {
			JSONObject o = Store.pick(n, "news_id=id", "date", "likes", "mediatype", "news_description", "news_image", "news_link", "news_title",
					"shares", "views", "saves");
			set(o, "liked", s.find("news_actions", "stud_id", studId, "news_id", n.opt("id"), "action", "like") != null,
					"saved", s.find("news_actions", "stud_id", studId, "news_id", n.opt("id"), "action", "save") != null);
			a.put(o);
		}
		return a;
	}

	private static Object support(Store s, Req r, String type, String text) {
		s.insert("support_messages", obj("stud_id", r.i("stud_id"), "teacher_id", r.i("teacher_id"), "type", type, "message", text, "date", Store.now()));
		return obj("status", "success");
	}
}
