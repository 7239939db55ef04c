/*
 * Part of the stand-in for the app's web backend (see Backend.java): the SugarMaths teacher panel —
 * config, students (manage, verify, renew, add), tasks (belts/medals of maths topics, chapters of
 * other subjects), reminders and SMS sends (kept in the table outbox), points and credits, leads,
 * the tuitions map. Tables: teachers, students, subjects, chapters, topics, teacher_tasks,
 * belt_progress, medal_progress, chapter_progress, points_usage, points_purchases, credits_earned,
 * leads, marketing_kits, outbox, notifications. Nothing is ever purchased: "purchased" answers false.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.Store.obj;
import static backend.Store.pick;
import static backend.Store.set;

public final class Teacher implements Backend.Area {

	static final List<String> BELTS = Arrays.asList("White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black");
	static final List<String> MEDALS = Arrays.asList("Bronze", "Silver", "Gold");

	@Override
	public void register(Backend b) {
		b.on("get_teacherconfig.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("error", true, "message", "No such teacher");
			JSONObject city = s.find("sm_cities", "id", t.opt("city_id"));
			return obj("newleads_count", leads(s, t, "new").size(), "number_saved", t.optBoolean("number_saved"),
					"support_name", t.optString("support_name"), "support_number", t.optString("support_number"),
					"support_number2", t.optString("support_number2"), "ask_location", !t.optBoolean("location_saved"), "purchased", false,
					"city", t.optString("city"), "city_latitude", city == null ? t.optDouble("latitude", 0) : city.optDouble("latitude"),
					"city_longitude", city == null ? t.optDouble("longitude", 0) : city.optDouble("longitude"));
		});
		b.on("getteacherstudents_new.php", (r, s) -> obj("classes", classes(s, r.p("teacher_id"), false)));
		b.on("manage_teacherstudents.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			return obj("points_balance", t == null ? 0 : t.optInt("points_balance"), "points_renewed", t == null ? 0 : t.optInt("subscription_points"),
					"classes", classes(s, r.p("teacher_id"), true));
		});
		b.on("getstudentslist.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject st : Store.sort(s.filter("students", "teacher_id", r.p("teacher_id")), "name", false)) {
				a.put(obj("stud_id", st.optInt("id"), "name", st.optString("name"), "class", st.optString("class")));
			}
			return obj("students", a);
		});
		b.on("renew_studentsubscription.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (t == null || st == null) return obj("error", true, "message", "No such teacher or student", "expirydate", "");
			int cost = t.optInt("subscription_points");
			if (t.optInt("points_balance") < cost) {
				return obj("error", true, "message", "Not enough points to renew. Please buy points.", "expirydate", st.optString("expirydate"));
			}
			LocalDate from = LocalDate.now();
			try {
				LocalDate old = LocalDate.parse(st.optString("expirydate"));
				if (old.isAfter(from)) from = old;
			} catch (Exception ignore) {
			}
			String expiry = from.plusYears(1).toString();
			set(st, "expirydate", expiry, "tuition_status", "active");
			usePoints(s, t, st, cost);
			return obj("error", false, "message", "Subscription of " + st.optString("name") + " renewed till " + expiry, "expirydate", expiry);
		});
		b.on("teacher_verification.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			JSONObject st = s.find("students", "id", r.p("stud_id"), "teacher_id", r.p("teacher_id"));
			if (t == null || st == null) return obj("error", true, "message", "No such student of this teacher", "expirydate", "");
			if (r.p("verify_status").equalsIgnoreCase("accepted")) {
				String expiry = LocalDate.now().plusYears(1).toString();
				set(st, "verified", true, "verify_status", "accepted", "expirydate", expiry);
				usePoints(s, t, st, t.optInt("subscription_points"));
				return obj("error", false, "message", st.optString("name") + " verified", "expirydate", expiry);
			}
			set(st, "verified", false, "verify_status", "rejected");
			return obj("error", false, "message", st.optString("name") + " rejected", "expirydate", "");
		});
		b.on("change_tuitionstatus.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"), "teacher_id", r.p("teacher_id"));
			if (st == null) return obj("error", true, "message", "No such student of this teacher");
			set(st, "tuition_status", r.p("tuition_status"));
			return obj("error", false, "tuition_status", r.p("tuition_status"));
		});
		b.on("delete_student.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null || st.optInt("teacher_id") == 0) return "No such student";
			set(st, "teacher_id", 0); // the student stays, only the link to the tuition goes
			s.delete("teacher_tasks", "stud_id", st.opt("id"));
			return "success";
		});
		b.on("edit_studentinfo.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (st == null) return "No such student";
			set(st, "name", r.p("cert_name"), "cert_name", r.p("cert_name"), "class", r.p("stud_class"), "board", r.p("stud_board"),
					"phone", r.p("student_phone"));
			return "success";
		});
		b.on("add_student_multiple.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("success", false, "nopoints", false, "points_balance", 0, "message", "Unknown teacher");
			int cost = t.optInt("subscription_points");
			if (t.optInt("points_balance") < cost) {
				return obj("success", false, "nopoints", true, "points_balance", t.optInt("points_balance"),
						"message", "You need " + cost + " points to add a student. Your balance is " + t.optInt("points_balance") + " points.");
			}
			String phone = r.p("phoneno").replaceAll("[^0-9+]", "");
			if (r.p("contactname").isEmpty() || phone.length() < 10) {
				return obj("success", false, "nopoints", false, "points_balance", t.optInt("points_balance"), "message", "Enter the student's name and a valid phone number.");
			}
			JSONObject st = newStudent(s, t, r.p("contactname"), phone, r.p("stud_class").replace("Class ", ""), r.p("stud_board"));
			set(st, "verified", true, "verify_status", "accepted", "expirydate", LocalDate.now().plusYears(1).toString());
			usePoints(s, t, st, cost);
			sms(s, t.opt("id"), "add_student", st.optString("name"), phone, "You are added to " + t.optString("tuition_name") + ". Install the app and log in with " + st.optString("alphanumeric"));
			return obj("success", true, "nopoints", false, "points_balance", t.optInt("points_balance"),
					"message", st.optString("name") + " added to class " + st.optString("class") + ". " + cost + " points used.");
		});
		b.on("add_student.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("status", "failed", "message", "Unknown teacher");
			List<String> names = r.list("contactnameArr"), phones = r.list("phonenoArr");
			int added = 0;
			for (int i = 0; i < phones.size(); i++) {
				String phone = phones.get(i).replaceAll("[^0-9+]", ""), name = i < names.size() ? names.get(i) : phone;
				if (s.find("students", "phone", phone, "teacher_id", t.opt("id")) == null) {
					JSONObject st = newStudent(s, t, name, phone, "", "");
					set(st, "verified", false, "verify_status", "pending");
					added++;
				}
				sms(s, t.opt("id"), "add_student", name, phone, t.optString("tuition_name") + " invites you to practise maths with the app.");
			}
			return obj("status", "success", "added", added, "sent", phones.size());
		});
		b.on("get_pointsbalance_productplan.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			return obj("points_balance", t == null ? 0 : t.optInt("points_balance"), "product_plan", t == null ? "" : t.optString("product_plan"));
		});
		b.on("gettutorpointsdetails.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			return obj("points_balance", t == null ? 0 : t.optInt("points_balance"),
					"points_purchased", Store.arr(s.filter("points_purchases", "teacher_id", r.p("teacher_id")), "amount", "date", "points"),
					"points_usage", Store.arr(Store.sort(s.filter("points_usage", "teacher_id", r.p("teacher_id")), "date", true),
							"student_name", "class", "school", "date", "points"));
		});
		b.on("gettutorcreditsdetails.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			JSONArray used = new JSONArray();
			for (JSONObject l : s.filter("leads", "accepted_by", r.p("teacher_id"))) {
				used.put(set(pick(l, "lead_id=id", "location", "phonenumber", "school_name", "student_board", "student_class"),
						"credits", l.optInt("leadcredits"), "date", l.optString("accepted_date")));
			}
			return obj("credits_balance", t == null ? 0 : t.optInt("credits_balance"),
					"credits_earned", Store.arr(s.filter("credits_earned", "teacher_id", r.p("teacher_id")), "credits", "date", "earn_type"),
					"credits_usage", used);
		});
		b.on("get_teacherleads_new.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("message", "Unknown teacher", "purchased", false, "show_upgrade", true,
					"all_leads", new JSONArray(), "accepted_leads", new JSONArray(), "direct_leads", new JSONArray());
			return obj("message", "Accept a lead to see the parent's phone number. You have " + t.optInt("credits_balance") + " credits.",
					"purchased", false, "show_upgrade", true, "all_leads", leadArray(s, t, leads(s, t, "all"), false),
					"accepted_leads", leadArray(s, t, leads(s, t, "accepted"), true), "direct_leads", leadArray(s, t, leads(s, t, "direct"), true));
		});
		b.on("accept_free_leads.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			JSONObject l = s.find("leads", "id", r.p("lead_id"));
			if (t == null || l == null) return obj("message", "No such lead", "purchased", false, "show_upgrade", true);
			if (l.optInt("accepted_by") != 0) {
				return obj("message", l.optInt("accepted_by") == t.optInt("id") ? "You have already accepted this lead." : "This lead was taken by another tutor.",
						"purchased", false, "show_upgrade", true);
			}
			int cost = l.optInt("leadcredits");
			if (t.optInt("credits_balance") < cost) {
				return obj("message", "You need " + cost + " credits to accept this lead. Your balance is " + t.optInt("credits_balance") + ".",
						"purchased", false, "show_upgrade", true);
			}
			set(t, "credits_balance", t.optInt("credits_balance") - cost);
			set(l, "accepted_by", t.optInt("id"), "accepted_date", Store.now("yyyy-MM-dd"));
			return obj("message", "Lead accepted. Call the parent at " + l.optString("phonenumber") + ".", "purchased", false, "show_upgrade", true);
		});
		b.on("get_teacher_marketinginfo.php", (r, s) -> {
			JSONObject k = s.find("marketing_kits", "teacher_id", r.p("teacher_id"));
			return pick(k == null ? obj() : k, "board", "credits_earned", "leaflet", "profile_page", "video", "visiting_card");
		});
		b.on("save_teacherlocation.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("status", "failed");
			set(t, "latitude", Double.parseDouble(r.p("latitude")), "longitude", Double.parseDouble(r.p("longitude")), "location_saved", true);
			return obj("status", "success");
		});

		// ---- tasks ----
		b.on("getteachertasks.php", (r, s) -> {
			Map<String, JSONObject> topicTasks = new LinkedHashMap<>(), chapterTasks = new LinkedHashMap<>();
			for (JSONObject task : Store.sort(s.filter("teacher_tasks", "teacher_id", r.p("teacher_id")), "assigneddate", true)) {
				JSONObject st = s.find("students", "id", task.opt("stud_id"));
				if (st == null) continue;
				String key = st.opt("id") + "|" + task.optString("assigneddate");
				boolean chapter = task.optString("kind").equals("chapter");
				Map<String, JSONObject> group = chapter ? chapterTasks : topicTasks;
				JSONObject g = group.get(key);
				if (g == null) {
					group.put(key, g = obj("stud_id", st.optInt("id"), "name", st.optString("name"), "class", st.optString("class"),
							"date", task.optString("assigneddate"), "stud_id_alphanumeric", st.optString("alphanumeric"), chapter ? "chapters" : "topics", new JSONArray()));
				}
				if (chapter) {
					JSONObject c = s.find("chapters", "id", task.opt("chapter_id"));
					g.getJSONArray("chapters").put(obj("chapter", c == null ? "" : c.optString("chapter_name"), "chapter_id", task.optInt("chapter_id"),
							"status", chapterDone(s, st.opt("id"), task.opt("chapter_id")) ? "completed" : "pending", "assigneddate", task.optString("assigneddate"),
							"subject", subjectName(s, task.opt("subject_id")),
							"subject_id", task.optInt("subject_id")));
				} else {
					JSONArray topics = g.getJSONArray("topics");
					boolean seen = false;
					for (int i = 0; i < topics.length(); i++) seen |= topics.getJSONObject(i).optInt("topic_id") == task.optInt("topic_id");
					if (!seen) topics.put(taskTopic(s, st.opt("id"), task.opt("topic_id"), task.optString("assigneddate")));
				}
			}
			return obj("tasks", new JSONArray(topicTasks.values()), "subjecttasks", new JSONArray(chapterTasks.values()));
		});
		b.on("getteacher_tasksclasses.php", (r, s) -> {
			JSONArray out = new JSONArray();
			for (Map.Entry<String, List<JSONObject>> c : byClass(s.filter("students", "teacher_id", r.p("teacher_id"))).entrySet()) {
				JSONArray studs = new JSONArray();
				for (JSONObject st : c.getValue()) {
					JSONArray subs = new JSONArray();
					for (JSONObject sub : s.table("subjects")) {
						int pending = 0;
						for (JSONObject task : s.filter("teacher_tasks", "stud_id", st.opt("id"))) {
							if (subjectOf(s, task) == sub.optInt("id") && !taskDone(s, task)) pending++;
						}
						subs.put(obj("id", sub.optInt("id"), "name", sub.optString("subject"), "pending", pending));
					}
					studs.put(obj("stud_id", st.optInt("id"), "stud_name", st.optString("name"), "stud_school", st.optString("school"), "subjects", subs));
				}
				out.put(obj("class_id", classId(c.getKey()), "class_name", c.getKey(), "students", studs));
			}
			return obj("classes", out);
		});
		b.on("getteacher_tasks.php", (r, s) -> {
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			int subject = r.i("subject_id") > 0 ? r.i("subject_id") : subjectId(s, r.p("subject"));
			JSONArray out = new JSONArray();
			if (st == null) return obj("chapters", out);
			for (JSONObject c : s.filter("chapters", "class", st.optString("class"), "subject_id", subject)) {
				JSONArray topics = new JSONArray();
				boolean assigned = false;
				for (JSONObject tp : s.filter("topics", "chapter_id", c.opt("id"))) {
					if (s.find("teacher_tasks", "stud_id", st.opt("id"), "topic_id", tp.opt("id")) != null) {
						topics.put(taskTopic(s, st.opt("id"), tp.opt("id"), ""));
					}
				}
				assigned = topics.length() > 0 || s.find("teacher_tasks", "stud_id", st.opt("id"), "chapter_id", c.opt("id")) != null;
				if (!assigned) continue;
				out.put(obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name"),
						"completed", chapterDone(s, st.opt("id"), c.opt("id")), "topics", topics));
			}
			return obj("chapters", out);
		});
		b.on("getchapterslist.php", (r, s) -> obj("chapters", Store.arr(s.filter("chapters", "class", className(r.p("class_id")), "subject_id", 1),
				"chapter_id=id", "chapter_name")));
		b.on("get_subject_chapterslist.php", (r, s) -> {
			JSONArray out = new JSONArray();
			for (JSONObject c : s.filter("chapters", "class", className(r.p("class_id")), "subject_id", subjectId(s, r.p("subject")))) {
				String status = "Not Assigned";
				if (s.find("teacher_tasks", "stud_id", r.p("stud_id"), "chapter_id", c.opt("id")) != null) {
					status = chapterDone(s, r.p("stud_id"), c.opt("id")) ? "Completed" : "Pending";
				}
				out.put(obj("chapter_id", c.optInt("id"), "chapter_name", c.optString("chapter_name"), "task_status", status));
			}
			return obj("chapters", out);
		});
		b.on("saveteacher_subject_tasks.php", (r, s) -> {
			int n = 0;
			for (String ch : r.list("chapter_id")) n += assignChapter(s, r.p("teacher_id"), r.p("stud_id"), ch);
			return obj("status", "success", "assigned", n);
		});
		b.on("assign_subjecttasktoallstudents.php", (r, s) -> {
			int n = 0;
			for (JSONObject st : s.filter("students", "teacher_id", r.p("teacher_id"), "class", className(r.p("stud_class")))) {
				for (String ch : r.list("chapter_id")) n += assignChapter(s, r.p("teacher_id"), Store.text(st.opt("id")), ch);
			}
			return obj("status", "success", "assigned", n);
		});
		b.on("gettopiclist.php", (r, s) -> {
			JSONArray out = new JSONArray();
			for (JSONObject tp : s.filter("topics", "chapter_id", r.p("chapter_id"))) out.put(topicStatus(s, r.p("stud_id"), tp));
			return obj("topics", out);
		});
		b.on("getclasstasks.php", (r, s) -> {
			JSONArray out = new JSONArray();
			List<JSONObject> studs = s.filter("students", "teacher_id", r.p("teacher_id"), "class", className(r.p("stud_class")));
			for (JSONObject tp : s.filter("topics", "chapter_id", r.p("chapter_id"))) {
				JSONObject o = obj("topic_id", tp.optInt("id"), "topic", tp.optString("topic"), "belt_completed", "No Belt", "medal_achieved", "No Medal");
				set(o, "belts", classAssigned(s, studs, tp.opt("id"), "belt"), "medals", classAssigned(s, studs, tp.opt("id"), "medal"));
				out.put(o);
			}
			return obj("topics", out);
		});
		b.on("saveteachertasks.php", (r, s) -> {
			assignTopic(s, r.p("teacher_id"), r.p("stud_id"), r.p("topic_id"), r.p("belt_activity"), r.p("medal_activity"));
			JSONObject o = taskTopic(s, r.p("stud_id"), r.p("topic_id"), "");
			return obj("belts", o.get("belts"), "medals", o.get("medals"));
		});
		b.on("assigntasktoallstudents.php", (r, s) -> {
			List<JSONObject> studs = s.filter("students", "teacher_id", r.p("teacher_id"), "class", className(r.p("stud_class")));
			for (JSONObject st : studs) assignTopic(s, r.p("teacher_id"), Store.text(st.opt("id")), r.p("topic_id"), r.p("belt_activity"), r.p("medal_activity"));
			return obj("belts", classAssigned(s, studs, r.p("topic_id"), "belt"), "medals", classAssigned(s, studs, r.p("topic_id"), "medal"));
		});
		b.on("task_reminder.php", (r, s) -> remind(s, r.p("teacher_id"), java.util.Collections.singletonList(r.p("stud_id")),
				r.p("send_reminder").equals("subjects") ? "Reminder: please complete the chapters your teacher assigned." : "Reminder: please complete the belts and medals your teacher assigned."));
		b.on("task_remindall.php", (r, s) -> {
			List<String> ids = new ArrayList<>();
			for (JSONObject task : s.filter("teacher_tasks", "teacher_id", r.p("teacher_id"), "assigneddate", r.p("assigneddate"))) {
				String id = Store.text(task.opt("stud_id"));
				if (!ids.contains(id) && !taskDone(s, task)) ids.add(id);
			}
			return remind(s, r.p("teacher_id"), ids, "Reminder: please complete the tasks assigned on " + r.p("assigneddate") + ".");
		});
		b.on("assignment_reminder.php", (r, s) -> remind(s, r.p("teacher_id"), r.list("stud_idArr"), "Reminder: please complete your pending assignments."));
		b.on("appinstall_reminder.php", (r, s) -> installReminder(s, r.p("teacher_id"), java.util.Collections.singletonList(r.p("stud_id"))));
		b.on("appinstall_reminder_all.php", (r, s) -> installReminder(s, r.p("teacher_id"), r.list("stud_idArr")));
		b.on("/app/send_message.php", (r, s) -> remind(s, r.p("teacher_id"), r.list("stud_idArr"), r.p("tchmessage")));

		// ---- SMS sends to contacts ----
		b.on("refer_app.php", (r, s) -> contacts(r, s, "refer_app", "%s recommends the Sugar Maths tutor app to you."));
		b.on("send_appdownloadlink.php", (r, s) -> contacts(r, s, "send_app", "%s: download the Sugar Maths app to practise at home."));
		b.on("request_testimonial.php", (r, s) -> contacts(r, s, "request_testimonial", "%s requests you to write a testimonial."));
		b.on("send_markerlink.php", (r, s) -> contacts(r, s, "send_marker", "%s shared the Magic Pad link with you."));
		b.on("get_whatsapp_message.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			String who = t == null ? "Your tutor" : t.optString("tuition_name");
			switch (r.p("msg_type")) {
				case "referapp": return who + " recommends the Sugar Maths tutor app: https://play.google.com/store/apps/details?id=com.sugarscience.android";
				case "testimonial": return who + " requests you to write a testimonial about the classes.";
				case "marker": return who + " shared the Magic Pad link with you: https://play.google.com/store/apps/details?id=com.sugarscience.android";
				default: return who + " invites you to practise maths with Sugar Maths: https://play.google.com/store/apps/details?id=com.sugarscience.android";
			}
		});

		// ---- tuitions map ----
		b.on("get_tutorslist.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject t : s.table("teachers")) {
				if (!t.has("latitude")) continue;
				List<JSONObject> studs = s.filter("students", "teacher_id", t.opt("id"));
				int active = 0;
				for (JSONObject st : studs) if (st.optString("tuition_status").equalsIgnoreCase("active")) active++;
				a.put(obj("Teacher_id", Store.text(t.opt("id")), "Tuition_Name", t.optString("tuition_name"), "Latitude", t.optDouble("latitude"),
						"Longitude", t.optDouble("longitude"), "Active_Percentage", studs.isEmpty() ? 0 : active * 100 / studs.size(),
						"No_of_Students", studs.size(), "Teacher_Type", t.optString("teacher_type"), "Gender", t.optString("gender")));
			}
			return obj("tuitionsArr", a);
		});
		b.on("get_tutordetails.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			if (t == null) return obj("error", true, "message", "No such tutor");
			set(t, "profile_views", t.optInt("profile_views") + 1);
			return obj("Address", t.optString("address"), "Phoneno", t.optString("phone"), "Classes", t.optString("classes"),
					"Subjects", t.optString("subjects"), "Fees", t.optString("fees"), "Boards", t.optString("boards"),
					"Qualification", t.optString("qualification"), "Profile_Views", t.optInt("profile_views"),
					"Photos", t.optJSONArray("photos") == null ? new JSONArray() : t.optJSONArray("photos"));
		});
		b.on("send_purchaserequest.php", (r, s) -> {
			JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
			JSONObject st = s.find("students", "id", r.p("stud_id"));
			if (t == null || st == null) return obj("status", "failed", "message", "No such tutor or student");
			JSONObject city = s.find("sm_cities", "id", st.opt("city_id"));
			s.insert("leads", obj("city_id", st.opt("city_id"), "location", city == null ? "" : city.optString("city_name"), "school_name", st.optString("school"),
					"student_board", st.optString("board"), "student_class", st.optString("class"), "student_subject", "Maths",
					"time", Store.now("yyyy-MM-dd HH:mm"), "tuition_type", t.optString("teacher_type"), "tuition_typecode", 1, "leadcredits", 1,
					"phonenumber", st.optString("phone"), "direct_teacher_id", t.optInt("id"), "accepted_by", 0, "accepted_date", "", "message", r.p("message")));
			return obj("status", "success");
		});
	}

	// ---- helpers shared by the SugarMaths areas ----

	static String className(String classIdOrName) {
		return classIdOrName.replace("Class ", "").trim();
	}

	static int classId(String cls) {
		try {
			return Integer.parseInt(cls.trim());
		} catch (NumberFormatException e) {
			return cls.startsWith("L") ? -1 : 0; // L.K.G, U.K.G
		}
	}

	static String subjectName(Store s, Object id) {
		JSONObject sub = s.find("subjects", "id", id);
		return sub == null ? "" : sub.optString("subject");
	}

	/** A subject's id from its name ("Science", or AssignTasksFragment's "Sugar Science") or its number. */
	static int subjectId(Store s, String name) {
		String subject = name.trim().replaceFirst("^Sugar ", "");
		for (JSONObject sub : s.table("subjects")) if (sub.optString("subject").equalsIgnoreCase(subject)) return sub.optInt("id");
		return name.matches("\\d+") ? Integer.parseInt(name) : 0;
	}

	static Map<String, List<JSONObject>> byClass(List<JSONObject> students) {
		Map<String, List<JSONObject>> m = new java.util.TreeMap<>((x, y) -> Integer.compare(classId(x), classId(y)) != 0 ? Integer.compare(classId(x), classId(y)) : x.compareTo(y));
		for (JSONObject st : Store.sort(students, "name", false)) m.computeIfAbsent(st.optString("class"), k -> new ArrayList<>()).add(st);
		return m;
	}

	/** The teacher's students grouped by class, as JSMClass (or JSMManageClass when manage) reads them. */
	static JSONArray classes(Store s, String teacherId, boolean manage) {
		JSONArray out = new JSONArray();
		String today = LocalDate.now().toString();
		JSONObject t = s.find("teachers", "id", teacherId); // its subscription_points: the renewal price, as renew_studentsubscription.php takes
		for (Map.Entry<String, List<JSONObject>> c : byClass(s.filter("students", "teacher_id", teacherId)).entrySet()) {
			JSONArray studs = new JSONArray();
			for (JSONObject st : c.getValue()) {
				JSONObject o = obj("stud_id", st.optInt("id"), "name", st.optString("name"), "school", st.optString("school"),
						"verified", st.optBoolean("verified"), "stud_id_alphanumeric", st.optString("alphanumeric"));
				if (manage) {
					set(o, "stud_board", st.optString("board"), "tuition_status", st.optString("tuition_status"), "expirydate", st.optString("expirydate"),
							"user_points", t == null ? 0 : t.optInt("subscription_points"), "expired", st.optString("expirydate").compareTo(today) < 0,
							"student_phone", st.optString("phone"), "install_status", st.optBoolean("install_status"), "disabled", st.optBoolean("disabled"),
							"verify_status", st.optString("verify_status"), "class", st.optString("class"));
				}
				studs.put(o);
			}
			out.put(obj("class_id", classId(c.getKey()), "class", c.getKey(), "students", studs));
		}
		return out;
	}

	static JSONObject newStudent(Store s, JSONObject t, String name, String phone, String cls, String board) {
		JSONObject st = s.insert("students", obj("name", name.trim(), "cert_name", name.trim(), "phone", phone, "class", cls, "section", "", "board", board,
				"school_id", 0, "school", "", "state_id", 0, "city_id", t.opt("city_id"), "teacher_id", t.opt("id"), "gender", "", "verified", false,
				"verify_status", "pending", "tuition_status", "active", "install_status", false, "expirydate", "", "user_points", 0, "disabled", false,
				"student_type", "free", "parent_type", "", "has_schoolinfo", false, "added", Store.now("yyyy-MM-dd"), "from_hyderabad", false));
		set(st, "alphanumeric", "S" + st.opt("id"));
		return st;
	}

	private static void usePoints(Store s, JSONObject t, JSONObject st, int points) {
		set(t, "points_balance", t.optInt("points_balance") - points);
		s.insert("points_usage", obj("teacher_id", t.opt("id"), "stud_id", st.opt("id"), "student_name", st.optString("name"), "class", st.optString("class"),
				"school", st.optString("school"), "date", Store.now("yyyy-MM-dd"), "points", points));
	}

	static void sms(Store s, Object teacherId, String type, String name, String phone, String text) {
		s.insert("outbox", obj("teacher_id", teacherId, "type", type, "name", name, "phone", phone, "text", text, "date", Store.now()));
	}

	private static Object contacts(Req r, Store s, String type, String text) {
		JSONObject t = s.find("teachers", "id", r.p("teacher_id"));
		String who = t == null ? "Your tutor" : t.optString("tuition_name");
		List<String> names = r.list("contactnameArr"), phones = r.list("phonenoArr");
		for (int i = 0; i < phones.size(); i++) sms(s, r.p("teacher_id"), type, i < names.size() ? names.get(i) : "", phones.get(i), String.format(Locale.ROOT, text, who));
		return obj("status", "success", "sent", phones.size());
	}

	/** A notification to each student (the reminder the student sees in the app). */
	static Object remind(Store s, String teacherId, List<String> studIds, String text) {
		int n = 0;
		for (String id : studIds) {
			if (id.isEmpty() || s.find("students", "id", id) == null) continue;
			s.insert("notifications", obj("stud_id", Integer.parseInt(id), "notification", text, "date", Store.now("yyyy-MM-dd"), "hidden", false,
					"viewed", false, "from_teacher", teacherId));
			n++;
		}
		return obj("status", "success", "sent", n);
	}

	private static Object installReminder(Store s, String teacherId, List<String> ids) {
		JSONObject t = s.find("teachers", "id", teacherId);
		int n = 0;
		for (String id : ids) {
			JSONObject st = s.find("students", "id", id);
			if (st == null || st.optBoolean("install_status")) continue;
			sms(s, teacherId, "install_reminder", st.optString("name"), st.optString("phone"),
					(t == null ? "Your tutor" : t.optString("tuition_name")) + " reminds you to install the app and log in with " + st.optString("alphanumeric"));
			n++;
		}
		return obj("status", "success", "sent", n);
	}

	static boolean chapterDone(Store s, Object studId, Object chapterId) {
		JSONObject p = s.find("chapter_progress", "stud_id", studId, "chapter_id", chapterId);
		return p != null && p.optBoolean("completed");
	}

	static int subjectOf(Store s, JSONObject task) {
		if (task.optString("kind").equals("chapter")) return task.optInt("subject_id");
		return 1; // belts and medals are maths topics
	}

	static boolean taskDone(Store s, JSONObject task) {
		switch (task.optString("kind")) {
			case "chapter": return chapterDone(s, task.opt("stud_id"), task.opt("chapter_id"));
			case "belt": return s.find("belt_progress", "stud_id", task.opt("stud_id"), "topic_id", task.opt("topic_id"), "belt", task.opt("name")) != null;
			default: return s.find("medal_progress", "stud_id", task.opt("stud_id"), "topic_id", task.opt("topic_id"), "medal", task.opt("name")) != null;
		}
	}

	/** The assigned belts and medals of a topic with their status, as JTaskTopic reads them. */
	static JSONObject taskTopic(Store s, Object studId, Object topicId, String date) {
		JSONObject tp = s.find("topics", "id", topicId);
		JSONObject ch = tp == null ? null : s.find("chapters", "id", tp.opt("chapter_id"));
		JSONArray belts = new JSONArray(), medals = new JSONArray();
		for (JSONObject task : s.filter("teacher_tasks", "stud_id", studId, "topic_id", topicId)) {
			boolean belt = task.optString("kind").equals("belt");
			(belt ? belts : medals).put(obj(belt ? "belt" : "medal", task.optString("name"), "status", taskDone(s, task) ? "completed" : "pending",
					"assigneddate", task.optString("assigneddate")));
		}
		return obj("topic", tp == null ? "" : tp.optString("topic"), "topic_id", tp == null ? 0 : tp.optInt("id"), "date", date,
				"topic_class", tp == null ? "" : tp.optString("class"), "topic_chapter", ch == null ? "" : ch.optString("chapter_name"),
				"belts", belts, "medals", medals);
	}

	/** A topic with the student's highest belt and medal and the assigned ones, as JSMTopic reads it. */
	static JSONObject topicStatus(Store s, Object studId, JSONObject tp) {
		String belt = "No Belt", medal = "No Medal";
		for (JSONObject p : s.filter("belt_progress", "stud_id", studId, "topic_id", tp.opt("id"))) {
			if (belt.equals("No Belt") || BELTS.indexOf(p.optString("belt")) > BELTS.indexOf(belt)) belt = p.optString("belt");
		}
		for (JSONObject p : s.filter("medal_progress", "stud_id", studId, "topic_id", tp.opt("id"))) {
			if (medal.equals("No Medal") || MEDALS.indexOf(p.optString("medal")) > MEDALS.indexOf(medal)) medal = p.optString("medal");
		}
		JSONObject t = taskTopic(s, studId, tp.opt("id"), "");
		return obj("topic_id", tp.optInt("id"), "topic", tp.optString("topic"), "belt_completed", belt, "medal_achieved", medal,
				"belts", t.opt("belts"), "medals", t.opt("medals"));
	}

	private static JSONArray classAssigned(Store s, List<JSONObject> studs, Object topicId, String kind) {
		Map<String, JSONObject> m = new LinkedHashMap<>();
		for (JSONObject st : studs) {
			for (JSONObject task : s.filter("teacher_tasks", "stud_id", st.opt("id"), "topic_id", topicId, "kind", kind)) {
				JSONObject o = m.get(task.optString("name"));
				boolean done = taskDone(s, task);
				if (o == null) m.put(task.optString("name"), obj(kind, task.optString("name"), "status", done ? "completed" : "pending", "assigneddate", task.optString("assigneddate")));
				else if (!done) set(o, "status", "pending");
			}
		}
		return new JSONArray(m.values());
	}

	private static void assignTopic(Store s, String teacherId, String studId, String topicId, String belts, String medals) {
		String today = Store.now("yyyy-MM-dd");
		for (String[] kv : new String[][]{{"belt", belts}, {"medal", medals}}) {
			s.delete("teacher_tasks", "stud_id", studId, "topic_id", topicId, "kind", kv[0]);
			if (kv[1] == null || kv[1].trim().isEmpty() || kv[1].equals("none")) continue;
			for (String name : kv[1].split(",")) {
				s.insert("teacher_tasks", obj("teacher_id", Integer.parseInt(teacherId), "stud_id", Integer.parseInt(studId), "kind", kv[0],
						"topic_id", Integer.parseInt(topicId), "name", name.trim(), "assigneddate", today));
			}
		}
	}

	private static int assignChapter(Store s, String teacherId, String studId, String chapterId) {
		JSONObject c = s.find("chapters", "id", chapterId);
		if (c == null || studId.isEmpty() || s.find("teacher_tasks", "stud_id", studId, "chapter_id", chapterId) != null) return 0;
		s.insert("teacher_tasks", obj("teacher_id", Integer.parseInt(teacherId), "stud_id", Integer.parseInt(studId), "kind", "chapter",
				"chapter_id", c.optInt("id"), "subject_id", c.optInt("subject_id"), "assigneddate", Store.now("yyyy-MM-dd")));
		return 1;
	}

	/** Leads of the teacher's city: "all" open ones, "accepted" by the teacher, "direct" sent to the teacher, "new" open today. */
	static List<JSONObject> leads(Store s, JSONObject t, String which) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject l : Store.sort(s.table("leads"), "time", true)) {
			boolean direct = l.optInt("direct_teacher_id") == t.optInt("id");
			switch (which) {
				case "accepted": if (l.optInt("accepted_by") == t.optInt("id") && !direct) out.add(l); break;
				case "direct": if (direct) out.add(l); break;
				default:
					if (l.optInt("direct_teacher_id") == 0 && Store.matches(l, "city_id", t.opt("city_id"))
							&& (l.optInt("accepted_by") == 0 || l.optInt("accepted_by") == t.optInt("id"))
							&& (!which.equals("new") || l.optInt("accepted_by") == 0)) out.add(l);
			}
		}
		return out;
	}

	private static JSONArray leadArray(Store s, JSONObject t, List<JSONObject> leads, boolean withPhone) {
		JSONArray a = new JSONArray();
		for (JSONObject l : leads) {
			boolean mine = l.optInt("accepted_by") == t.optInt("id") || l.optInt("direct_teacher_id") == t.optInt("id");
			JSONObject o = pick(l, "lead_id=id", "leadcredits", "location", "school_name", "student_board", "student_class", "time", "tuition_type",
					"tuition_typecode", "student_subject");
			set(o, "accepted", l.optInt("accepted_by") == 0 ? "0" : "1", "newlead", l.optInt("accepted_by") == 0, "hide_accept", mine,
					"phonenumber", withPhone || mine ? l.optString("phonenumber") : "");
			a.put(o);
		}
		return a;
	}
}
