/*
 * Part of the stand-in for the app's web backend (see Backend.java): the SugarMaths teacher zone and
 * its expert content (ExpertContent/**) — expert sign-up, config, tracking and profile, referrals,
 * weekly expert contests with winners and claps, lessons (topic keywords with likes/views), ideas with
 * replies, the expert's own Q & A content per chapter, questions to the team, content requests,
 * worksheets (downloads by class/subject/chapter, the expert's own worksheets with their pictures),
 * lesson plans, the expert's classes and subjects, teacher job postings, the Sugar 3D video list, the FAQ page.
 * Tables: sm_experts, sm_expert_tracking, sm_expert_referrals, sm_contests, sm_contest_questions,
 * sm_contest_answers, sm_contest_claps, sm_keywords, sm_keyword_likes, sm_ideas, sm_idea_replies,
 * sm_expert_qa, sm_content_requests, sm_worksheets, sm_worksheet_actions, sm_expert_worksheets,
 * sm_expert_ws_images, sm_lessonplans, sm_lp_points, sm_expert_courses, sm_teacher_jobs, sm_3d_videos, sm_faq; and the shared
 * students, subjects, chapters, topics, boards, publishers, app_config, doubts.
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

	/** The Q & A content types as the app names them (ExpertContentTypes) and as it counts them. */
	private static final List<String> QA_NAMES = Arrays.asList("short answer", "long answer", "fill in the blanks", "true (or) false", "mcq");
	private static final String[] QA_KEYS = {"short_answer", "long_answer", "fill_in_the_blanks", "true_or_false", "mcq"};
	private static final String[] LP_SECTIONS = {"aim", "action", "analyse", "application", "assessment"};
	private static final String APP_LINK = "https://play.google.com/store/apps/details?id=air.sugarmaths.android&referrer=";

	@Override
	public void register(Backend b) {
		// ---- expert sign-up, config, profile ----
		b.on("expertlogin_new.php", (r, s) -> {
			String phone = r.p("phonenumber").trim();
			if (phone.isEmpty()) return obj("error", true, "message", "Enter your mobile number");
			JSONObject e = s.find("sm_experts", "phonenumber", phone);
			if (e == null) {
				int id = Math.max(s.nextId("students"), s.nextId("sm_experts"));
				e = s.insert("sm_experts", obj("id", id, "expertname", "", "phonenumber", phone, "expert_code", "SMX" + id,
						"school_name", "", "board", "", "profile_image", "", "education", "", "experience", "",
						"classes", new JSONArray(), "subjects", new JSONArray(), "device_id", r.p("device_id"),
						"version", r.p("versionvar"), "created", SmData.today()));
				JSONObject referrer = r.p("fb_referstr").isEmpty() ? null : s.find("sm_experts", "expert_code", r.p("fb_referstr").trim());
				if (referrer != null && s.find("sm_expert_referrals", "stud_id", referrer.opt("id"), "referral_phone", phone) == null) {
					s.insert("sm_expert_referrals", obj("stud_id", referrer.optInt("id"), "referral_name", "", "referral_phone", phone, "date", SmData.today()));
				}
			} else {
				set(e, "device_id", r.p("device_id"), "version", r.p("versionvar"));
			}
			return obj("stud_id", e.optInt("id"), "expertname", e.optString("expertname"),
					"latest_version", SmData.appConfig(s).optString("latest_version"));
		});
		b.on("get_expertconfig.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			if (e == null) return obj("error", true, "message", "Not registered as an expert");
			JSONObject cfg = SmData.appConfig(s);
			JSONArray nos = new JSONArray();
			for (String k : new String[]{"support_number", "support_number2", "call_number"}) {
				String n = cfg.optString(k).replace(" ", "");
				if (n.length() > 3) nos.put(n);
			}
			return obj("expert_code", e.optString("expert_code"), "previous_nos", nos, "latest_version", cfg.optString("latest_version"));
		});
		b.on("update_expert_tracking.php", (r, s) -> {
			s.insert("sm_expert_tracking", obj("stud_id", r.i("stud_id"), "trackcode", r.p("trackcode"), "date", Store.now()));
			return "success";
		});
		b.on("get_expertprofile.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			if (e == null) return obj("error", true, "message", "Not registered as an expert");
			return obj("expert_id", e.optInt("id"), "expertname", e.optString("expertname"), "phonenumber", e.optString("phonenumber"),
					"school_name", e.optString("school_name"), "board", e.optString("board"), "profile_image", SmData.fileUrl(e.optString("profile_image")),
					"education", e.optString("education"), "experience", e.optString("experience"),
					"classes", SmData.jsonArray(SmData.strings(e.optJSONArray("classes"))),
					"subjects", SmData.jsonArray(SmData.strings(e.optJSONArray("subjects"))));
		});
		b.on("update_expertprofile.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			if (e == null) return "error";
			Store.setFrom(e, r, "expertname", "school_name", "board", "education", "experience");
			if (r.has("classes")) set(e, "classes", SmData.jsonArray(SmData.texts(r.p("classes"))));
			if (r.has("subjects")) set(e, "subjects", SmData.jsonArray(SmData.texts(r.p("subjects"))));
			String pic = SmData.savePicture(s, r, "photo", "expert" + e.optInt("id") + ".jpg");
			if (!pic.isEmpty()) set(e, "profile_image", pic);
			return "success";
		});

		// ---- referrals ----
		b.on("get_expert_referrals.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			JSONArray a = new JSONArray();
			for (JSONObject f : Store.sort(s.filter("sm_expert_referrals", "stud_id", r.p("stud_id")), "date", true)) {
				a.put(obj("referral_name", f.optString("referral_name"), "referral_phone", f.optString("referral_phone"),
						"referral_id", f.optInt("id"), "date", f.optString("date"), "appinstalled", installed(s, f.optString("referral_phone"))));
			}
			return obj("reflink", APP_LINK + (e == null ? r.p("stud_id") : e.optString("expert_code")), "referrals", a);
		});
		b.on("save_teacher_referrals.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			List<String> names = SmData.texts(r.p("contactnameArr")), phones = SmData.texts(r.p("phonenoArr"));
			for (int i = 0; i < phones.size(); i++) {
				String phone = phones.get(i).replaceAll("[^0-9+]", "");
				if (phone.isEmpty() || s.find("sm_expert_referrals", "stud_id", r.p("stud_id"), "referral_phone", phone) != null) continue;
				s.insert("sm_expert_referrals", obj("stud_id", r.i("stud_id"), "referral_name", i < names.size() ? names.get(i) : "",
						"referral_phone", phone, "date", SmData.today()));
			}
			// the answer is the message the app shares on WhatsApp
			return (e == null || e.optString("expertname").isEmpty() ? "Your colleague" : e.optString("expertname"))
					+ " invites you to join SugarMaths as a teacher expert. Install the app: "
					+ APP_LINK + (e == null ? r.p("stud_id") : e.optString("expert_code"));
		});

		// ---- contests ----
		b.on("get_expertcontest_details.php", (r, s) -> {
			List<JSONObject> contests = Store.sort(s.table("sm_contests"), "id", true);
			if (contests.isEmpty()) return obj("error", true, "message", "No contest");
			JSONObject c = contests.get(0);
			JSONArray prev = new JSONArray();
			for (JSONObject p : contests) if (p != c) prev.put(p.optInt("id"));
			return contest(s, c, prev, r.p("stud_id"), false);
		});
		b.on("show_expertcontest_details.php", (r, s) -> {
			JSONObject c = s.find("sm_contests", "id", r.p("contest_id"));
			if (c == null) return obj("error", true, "message", "No such contest");
			return contest(s, c, new JSONArray(), r.p("stud_id"), true);
		});
		b.on("save_expertcontest_answers.php", (r, s) -> {
			JSONObject c = s.find("sm_contests", "id", r.p("contest_id"));
			if (c == null || !c.optBoolean("open")) return "Contest closed";
			List<String> qs = SmData.texts(r.p("question_idArr")), as = SmData.texts(r.p("answerArr"));
			int n = 0;
			for (int i = 0; i < qs.size() && i < as.size(); i++) {
				if (s.find("sm_contest_questions", "id", qs.get(i), "contest_id", c.opt("id")) == null) continue;
				s.delete("sm_contest_answers", "contest_id", c.opt("id"), "question_id", qs.get(i), "stud_id", r.p("stud_id"));
				s.insert("sm_contest_answers", obj("contest_id", c.optInt("id"), "question_id", Integer.parseInt(qs.get(i)),
						"stud_id", r.i("stud_id"), "answer", Integer.parseInt(as.get(i)), "date", Store.now()));
				n++;
			}
			return "success," + n;
		});
		Backend.Handler winners = (r, s) -> {
			JSONObject c = s.find("sm_contests", "id", r.p("contest_id"));
			if (c == null) return obj("message", "No such contest.", "title", "", "winners", new JSONArray());
			List<JSONObject> scored = new ArrayList<>();
			List<String> seen = new ArrayList<>();
			for (JSONObject a : s.filter("sm_contest_answers", "contest_id", c.opt("id"))) {
				String sid = Store.text(a.opt("stud_id"));
				if (seen.contains(sid)) continue;
				seen.add(sid);
				int correct = 0;
				for (JSONObject q : s.filter("sm_contest_questions", "contest_id", c.opt("id"))) {
					if (s.find("sm_contest_answers", "contest_id", c.opt("id"), "question_id", q.opt("id"), "stud_id", sid, "answer", q.opt("correct")) != null) correct++;
				}
				if (correct > 0) scored.add(obj("stud_id", Integer.parseInt(sid), "correct", correct));
			}
			JSONArray a = new JSONArray();
			if (!c.optBoolean("open")) {
				// the experts with the most correct answers win
				int best = 0;
				for (JSONObject x : scored) best = Math.max(best, x.optInt("correct"));
				for (JSONObject x : scored) {
					if (x.optInt("correct") < best) continue;
					JSONObject e = SmData.expert(s, x.opt("stud_id"));
					a.put(obj("stud_id", x.optInt("stud_id"), "expertname", SmData.personName(s, x.opt("stud_id")),
							"school_name", SmData.personSchool(s, x.opt("stud_id")), "location", e == null ? "" : e.optString("location"),
							"claps", s.count("sm_contest_claps", "contest_id", c.opt("id"), "winner_id", x.opt("stud_id"))));
				}
			}
			String msg = c.optBoolean("open") ? "Winners will be announced once the contest closes."
					: a.length() == 0 ? "No expert answered correctly in this contest." : a.length() + " winner" + (a.length() == 1 ? "" : "s");
			return obj("message", msg, "title", c.optString("title"), "winners", a);
		};
		b.on("get_expertcontest_winners_new.php", winners);
		Backend.Handler claps = (r, s) -> {
			if (s.find("sm_contests", "id", r.p("contest_id")) == null) return "No such contest";
			s.insert("sm_contest_claps", obj("contest_id", r.i("contest_id"), "winner_id", r.i("winner_id"), "stud_id", r.i("stud_id"), "date", Store.now()));
			return "success," + s.count("sm_contest_claps", "contest_id", r.p("contest_id"), "winner_id", r.p("winner_id"));
		};
		b.on("update_expertcontest_claps.php", claps);
		b.on("update_expertcontest_claps_new.php", claps);

		// ---- lessons: topic keywords, ideas ----
		b.on("get_topic_keywords_multimedia_1.php", (r, s) -> {
			JSONArray topics = new JSONArray();
			for (JSONObject t : s.filter("topics", "chapter_id", r.p("chapter_id"))) {
				JSONArray kws = new JSONArray();
				for (JSONObject k : s.filter("sm_keywords", "topic_id", t.opt("id"))) {
					kws.put(obj("keyword", k.optString("keyword"), "keyword_id", k.optInt("id"), "likecount", k.optInt("likecount"),
							"viewcount", k.optInt("viewcount"), "thumbnail_url", SmData.fileUrl(k.optString("thumbnail_url")),
							"type", k.optString("type"), "url", SmData.fileUrl(k.optString("url")), "desc", k.optString("desc")));
				}
				topics.put(obj("topic", t.optString("topic"), "topic_id", t.optInt("id"), "keywords", kws));
			}
			return obj("topics", topics);
		});
		b.on("update_topickeywords_stats.php", (r, s) -> {
			JSONObject k = s.find("sm_keywords", "id", r.p("keyword_id"));
			if (k == null) return "No such keyword";
			if ("like".equals(r.p("savestats"))) {
				if (s.find("sm_keyword_likes", "keyword_id", k.opt("id"), "stud_id", r.p("stud_id")) == null) {
					s.insert("sm_keyword_likes", obj("keyword_id", k.optInt("id"), "stud_id", r.i("stud_id"), "date", Store.now()));
					set(k, "likecount", k.optInt("likecount") + 1);
				}
			} else if ("view".equals(r.p("savestats"))) {
				set(k, "viewcount", k.optInt("viewcount") + 1);
			}
			return "likes=" + k.optInt("likecount") + ",views=" + k.optInt("viewcount");
		});
		b.on("get_expert_ideas.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (JSONObject i : Store.sort(s.filter("sm_ideas", "chapter_id", r.p("chapter_id")), "id", true)) a.put(idea(s, i));
			return a;
		});
		b.on("save_expert_ideas.php", (r, s) -> {
			if (SmData.chapter(s, r.p("chapter_id")) == null || r.p("question").trim().isEmpty()) return obj("error", true, "message", "Nothing to post");
			JSONObject i = s.insert("sm_ideas", obj("stud_id", r.i("stud_id"), "chapter_id", r.i("chapter_id"), "question", r.p("question").trim(),
					"date", Store.now("yyyy-MM-dd HH:mm")));
			return idea(s, i);
		});
		b.on("save_expert_ideasreply.php", (r, s) -> {
			if (s.find("sm_ideas", "id", r.p("question_id")) == null || r.p("answer").trim().isEmpty()) return obj("error", true, "message", "Nothing to post");
			JSONObject a = s.insert("sm_idea_replies", obj("idea_id", r.i("question_id"), "stud_id", r.i("stud_id"), "answer", r.p("answer").trim(),
					"date", Store.now("yyyy-MM-dd HH:mm")));
			return reply(s, a);
		});

		// ---- the expert's Q & A content ----
		b.on("get_expertcontenttype_counts.php", (r, s) -> {
			JSONObject o = new JSONObject();
			for (String k : QA_KEYS) set(o, k, s.count("sm_expert_qa", "stud_id", r.p("stud_id"), "chapter_id", r.p("chapter_id"), "content_type", k));
			return o;
		});
		b.on("get_expertcontent_quesans.php", (r, s) -> {
			String type = qaKey(r.p("content_type"));
			JSONArray a = new JSONArray();
			for (JSONObject q : s.filter("sm_expert_qa", "stud_id", r.p("stud_id"), "chapter_id", r.p("chapter_id"), "content_type", type)) {
				a.put(obj("question_id", q.optInt("id"), "date", q.optString("date"), "question", q.optString("question"), "answer", q.optString("answer"),
						"content_type", r.p("content_type"), "explanation", q.optString("explanation"), "correct_option", q.optInt("correct_option"),
						"option1", q.optString("option1"), "option2", q.optString("option2"), "option3", q.optString("option3"), "option4", q.optString("option4")));
			}
			return obj("questions", a);
		});
		b.on("add_expertcontent_quesans.php", (r, s) -> addQa(s, r, qaKey(r.p("content_type"))));
		b.on("add_expertcontent_mcq.php", (r, s) -> addQa(s, r, "mcq"));
		Backend.Handler editQa = (r, s) -> {
			JSONObject q = s.find("sm_expert_qa", "id", r.p("question_id"), "stud_id", r.p("stud_id"));
			if (q == null) return "No such question";
			Store.setFrom(q, r, "question", "answer", "explanation", "option1", "option2", "option3", "option4");
			if (r.has("correct_answer")) set(q, "correct_option", r.i("correct_answer"));
			set(q, "date", SmData.today());
			return "success";
		};
		b.on("edit_expertcontent_quesans.php", editQa);
		b.on("edit_expertcontent_mcq.php", editQa);

		// ---- questions to the team, content requests ----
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
			if (r.p("questiontext").trim().isEmpty() && r.p("photo").trim().isEmpty()) return "error";
			int id = s.nextId("doubts");
			String pic = SmData.savePicture(s, r, "photo", "doubt" + id + ".jpg");
			JSONObject d = s.insert("doubts", obj("id", id, "stud_id", r.i("stud_id"), "questiontext", r.p("questiontext").trim(), "questionimage", pic,
					"questiondate", SmData.today(), "answertext", "", "answerimage", "", "answerdate", "", "from", "expert"));
			return obj("question_id", d.optInt("id"), "questiondate", d.optString("questiondate"));
		});
		b.on("save_expert_request_content.php", (r, s) -> {
			if (s.find("topics", "id", r.p("topic_id")) == null) return "No such topic";
			s.insert("sm_content_requests", obj("stud_id", r.i("stud_id"), "topic_id", r.i("topic_id"), "content", r.p("content").trim(), "date", Store.now()));
			return "success";
		});

		// ---- worksheets to download ----
		b.on("get_worksheet_classes.php", (r, s) -> {
			JSONArray a = new JSONArray();
			for (int c : SmData.classes(s)) a.put(obj("class_id", c, "class", String.valueOf(c)));
			return obj("classes", a);
		});
		b.on("get_worksheet_subjects.php", (r, s) -> {
			// a subject here is one class's subject: its id carries both (class * 100 + subject)
			JSONArray a = new JSONArray();
			for (JSONObject sub : SmData.subjectsOfClass(s, r.p("class_id"))) {
				a.put(obj("subject_id", r.i("class_id") * 100 + sub.optInt("id"), "subject", sub.optString("subject")));
			}
			return obj("subjects", a);
		});
		b.on("get_worksheet_chapters.php", (r, s) -> {
			int code = r.i("subject_id");
			JSONArray a = new JSONArray();
			for (JSONObject c : s.filter("chapters", "class", String.valueOf(code / 100), "subject_id", code % 100)) {
				JSONArray ws = new JSONArray();
				for (JSONObject w : s.filter("sm_worksheets", "chapter_id", c.opt("id"))) {
					ws.put(obj("worksheet_id", w.optInt("id"), "worksheet_name", w.optString("worksheet_name"),
							"worksheet_path", worksheetPdf(s, w), "downloadcount", w.optInt("downloadcount")));
				}
				a.put(obj("chapter_id", c.optInt("id"), "chapter", c.optString("chapter_name"), "worksheets", ws));
			}
			return obj("chapters", a);
		});
		b.on("update_worksheetdownloads.php", (r, s) -> {
			JSONObject w = s.find("sm_worksheets", "id", r.p("worksheet_id"));
			if (w == null) return "No such worksheet";
			String action = r.has("savedownloads") ? "download" : r.has("saveshares") ? "share" : r.has("saveviews") ? "view" : "other";
			s.insert("sm_worksheet_actions", obj("worksheet_id", w.optInt("id"), "stud_id", r.i("stud_id"), "action", action, "date", Store.now()));
			if (action.equals("download")) set(w, "downloadcount", w.optInt("downloadcount") + 1);
			return "success," + w.optInt("downloadcount");
		});

		// ---- the expert's worksheets and lesson-plan requests ----
		b.on("get_expert_worksheets.php", (r, s) -> {
			String kind = r.has("getlessonplans") ? "lessonplan" : "worksheet";
			JSONArray a = new JSONArray();
			for (JSONObject w : Store.sort(s.filter("sm_expert_worksheets", "stud_id", r.p("stud_id"), "kind", kind), "id", true)) {
				a.put(obj("worksheet_id", w.optInt("id"), "board", w.optString("board"), "chapter", w.optString("chapter"), "class", w.optString("class"),
						"date", w.optString("date"), "message", w.optString("message"), "subject", w.optString("subject"), "status", w.optString("status"),
						"url", "Published".equalsIgnoreCase(w.optString("status")) ? expertPdf(s, w) : "", "image_count", s.count("sm_expert_ws_images", "worksheet_id", w.opt("id"))));
			}
			return obj("worksheets", a);
		});
		b.on("save_expert_worksheets.php", (r, s) -> {
			if (r.p("chapter").trim().isEmpty()) return "Enter the chapter name";
			JSONObject w = s.insert("sm_expert_worksheets", obj("stud_id", r.i("stud_id"), "kind", r.has("savelessonplan") ? "lessonplan" : "worksheet",
					"board", r.p("board"), "class", r.p("class"), "subject", r.p("subject"), "chapter", r.p("chapter").trim(),
					"message", r.p("message").trim(), "date", SmData.today(), "status", "Pending", "url", ""));
			return String.valueOf(w.optInt("id"));
		});
		b.on("edit_expert_worksheets.php", (r, s) -> {
			JSONObject w = s.find("sm_expert_worksheets", "id", r.p("worksheet_id"));
			if (w == null) return "No such worksheet";
			Store.setFrom(w, r, "board", "class", "subject", "chapter", "message");
			set(w, "date", SmData.today());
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
			return String.valueOf(p.optInt("id"));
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
			List<JSONObject> chosen = s.filter("sm_expert_courses", "stud_id", r.p("stud_id"));
			JSONObject board = board(s, e);
			if (chosen.isEmpty()) return course(s, r.p("stud_id"), board, true);
			JSONArray subs = new JSONArray();
			for (JSONObject c : chosen) {
				JSONObject o = courseSubject(s, c.opt("class_id"), SmData.subject(s, c.opt("subject_id")), true);
				subs.put(set(o, "class", Store.text(c.opt("class_id")), "class_id", c.optInt("class_id")));
			}
			return obj("board", board.optString("board"), "board_id", board.optInt("id"), "classesnotselected", false, "subjects", subs);
		});
		b.on("get_expert_selected_classes_subjects.php", (r, s) ->
				course(s, r.p("stud_id"), board(s, SmData.expert(s, r.p("stud_id"))), false));
		b.on("save_expert_classes_subjects.php", (r, s) -> {
			List<String> cls = SmData.texts(r.p("class_idArr")), subs = SmData.texts(r.p("subject_idArr"));
			s.delete("sm_expert_courses", "stud_id", r.p("stud_id"));
			for (int i = 0; i < cls.size() && i < subs.size(); i++) {
				s.insert("sm_expert_courses", obj("stud_id", r.i("stud_id"), "board_id", r.i("board_id"),
						"class_id", Integer.parseInt(cls.get(i)), "subject_id", Integer.parseInt(subs.get(i))));
			}
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			JSONObject b2 = s.find("boards", "id", r.p("board_id"));
			if (e != null && b2 != null) set(e, "board", b2.optString("board"));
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

		// ---- teacher jobs ----
		b.on("get_teacherjob_postings.php", (r, s) -> {
			JSONObject e = SmData.expert(s, r.p("stud_id"));
			List<String> mine = e == null ? new ArrayList<String>() : SmData.strings(e.optJSONArray("subjects"));
			List<JSONObject> first = new ArrayList<>(), rest = new ArrayList<>();
			for (JSONObject j : Store.sort(s.table("sm_teacher_jobs"), "display_date", true)) {
				boolean match = false;
				for (String sub : mine) if (j.optString("subjects").toLowerCase().contains(sub.toLowerCase())) match = true;
				(match ? first : rest).add(j);
			}
			first.addAll(rest); // the jobs in the expert's subjects first, newest first
			JSONArray a = new JSONArray();
			for (JSONObject j : first) {
				JSONObject o = new JSONObject();
				for (String k : new String[]{"board", "city", "classes", "designation", "display_date", "documents", "emailid1", "emailid2", "emailid3",
						"experience", "landline1", "landline2", "mobileno1", "mobileno2", "mobileno3", "other_info", "qualifications_required", "salary",
						"school_address", "school_location", "school_name", "state", "subjects", "teacher_gender", "walkin_interview_date",
						"walkin_interview_time"}) set(o, k, j.optString(k));
				a.put(o);
			}
			return obj("jobpostings", a);
		});
	}

	// ---- helpers ----

	/** The worksheet's PDF (made from its questions once, then served from the stored files), as its URL. */
	private static String worksheetPdf(Store s, JSONObject w) {
		if (w.optString("file").isEmpty()) {
			JSONObject c = SmData.chapter(s, w.opt("chapter_id"));
			List<String> lines = new ArrayList<>();
			lines.add(w.optString("worksheet_name"));
			lines.add("Class " + (c == null ? "" : c.optString("class")) + " - " + (c == null ? "" : SmData.subjectName(s, c.opt("subject_id")))
					+ " - " + SmData.chapterName(s, w.opt("chapter_id")));
			lines.add("");
			int n = 1;
			for (String q : SmData.strings(w.optJSONArray("questions"))) lines.add((n++) + ". " + q);
			set(w, "file", Backend.saveFile(s, "ws" + w.optInt("id") + ".pdf", SmData.pdf(lines.toArray(new String[0]))));
		}
		return w.optString("file");
	}

	/** A published expert worksheet's PDF, made from what the expert asked for. */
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

	/** Whether someone with this phone number uses the app (a student or an expert). */
	private static boolean installed(Store s, String phone) {
		String p = phone.replaceAll("[^0-9]", "");
		if (p.length() > 10) p = p.substring(p.length() - 10);
		if (p.isEmpty()) return false;
		for (JSONObject e : s.table("sm_experts")) if (e.optString("phonenumber").endsWith(p)) return true;
		for (JSONObject st : s.table("students")) if (st.optString("phone").endsWith(p)) return true;
		return false;
	}

	/** The contest with its questions; answer is the expert's saved choice, or on showCorrect the right option. */
	private static JSONObject contest(Store s, JSONObject c, JSONArray prev, String studId, boolean showCorrect) {
		JSONArray qs = new JSONArray();
		for (JSONObject q : s.filter("sm_contest_questions", "contest_id", c.opt("id"))) {
			JSONObject mine = s.find("sm_contest_answers", "contest_id", c.opt("id"), "question_id", q.opt("id"), "stud_id", studId);
			qs.put(obj("question_id", q.optInt("id"), "question", q.optString("question"), "option1", q.optString("option1"),
					"option2", q.optString("option2"), "option3", q.optString("option3"), "option4", q.optString("option4"),
					"imagepath", SmData.fileUrl(q.optString("imagepath")),
					"answer", showCorrect ? q.optInt("correct") : mine == null ? 0 : mine.optInt("answer")));
		}
		return obj("contest_id", c.optInt("id"), "contest_open", c.optBoolean("open"), "share_msg", c.optString("share_msg"),
				"prev_contests", prev, "contestquestions", qs);
	}

	private static JSONObject idea(Store s, JSONObject i) {
		JSONArray answers = new JSONArray();
		for (JSONObject a : s.filter("sm_idea_replies", "idea_id", i.opt("id"))) answers.put(reply(s, a));
		return obj("chapter", SmData.chapterName(s, i.opt("chapter_id")), "chapter_id", i.optInt("chapter_id"), "question", i.optString("question"),
				"question_date", i.optString("date"), "question_expert", SmData.personName(s, i.opt("stud_id")),
				"question_schoolname", SmData.personSchool(s, i.opt("stud_id")), "question_id", i.optInt("id"),
				"replies", answers.length(), "answers", answers);
	}

	private static JSONObject reply(Store s, JSONObject a) {
		return obj("answer", a.optString("answer"), "answer_date", a.optString("date"), "answer_expert", SmData.personName(s, a.opt("stud_id")),
				"answer_schoolname", SmData.personSchool(s, a.opt("stud_id")), "answer_id", a.optInt("id"));
	}

	/** "Short Answer", "MCQ"… (or already a key) as the key the counts use. */
	private static String qaKey(String type) {
		String t = type.trim().toLowerCase();
		int i = QA_NAMES.indexOf(t);
		if (i >= 0) return QA_KEYS[i];
		return Arrays.asList(QA_KEYS).contains(t) ? t : t.replaceAll("[^a-z]+", "_");
	}

	private static Object addQa(Store s, Req r, String type) {
		if (SmData.chapter(s, r.p("chapter_id")) == null || r.p("question").trim().isEmpty()) return "error";
		JSONObject q = s.insert("sm_expert_qa", obj("stud_id", r.i("stud_id"), "chapter_id", r.i("chapter_id"), "content_type", type,
				"question", r.p("question").trim(), "answer", r.p("answer").trim(), "explanation", r.p("explanation").trim(),
				"option1", r.p("option1"), "option2", r.p("option2"), "option3", r.p("option3"), "option4", r.p("option4"),
				"correct_option", r.i("correct_answer"), "date", SmData.today()));
		return String.valueOf(q.optInt("id"));
	}

	/** The expert's lesson plan of the chapter, begun (empty) on first use. */
	private static JSONObject lessonPlan(Store s, int studId, int chapterId) {
		JSONObject lp = s.find("sm_lessonplans", "stud_id", studId, "chapter_id", chapterId);
		if (lp == null) lp = s.insert("sm_lessonplans", obj("stud_id", studId, "chapter_id", chapterId, "date", SmData.today(), "status", "draft"));
		return lp;
	}

	/** The expert's board row (his profile's, else the first board). */
	private static JSONObject board(Store s, JSONObject expert) {
		JSONObject b = expert == null ? null : SmData.board(s, expert.optString("board"));
		if (b == null && !s.table("boards").isEmpty()) b = s.table("boards").get(0);
		return b == null ? obj("id", 0, "board", "") : b;
	}

	/** One subject of a class as the course screens read it (JExamSubject), its book the class's first publisher of it. */
	private static JSONObject courseSubject(Store s, Object cls, JSONObject sub, boolean selected) {
		String c = Store.text(cls);
		JSONObject book = sub == null ? null : s.find("publishers", "class", c, "subject_id", sub.opt("id"));
		return obj("subject_id", sub == null ? 0 : sub.optInt("id"), "subject", sub == null ? "" : sub.optString("subject"),
				"chapters_count", sub == null ? 0 : s.count("chapters", "class", c, "subject_id", sub.opt("id")),
				"book_id", book == null ? 0 : book.optInt("id"), "book_name", book == null ? "" : book.optString("publisher"),
				"subject_selected", selected);
	}

	/** Every class with its subjects, marked as the expert chose them. */
	private static JSONObject course(Store s, String studId, JSONObject board, boolean notSelected) {
		JSONArray classes = new JSONArray();
		for (int c : SmData.classes(s)) {
			JSONArray subs = new JSONArray();
			for (JSONObject sub : SmData.subjectsOfClass(s, c)) {
				subs.put(courseSubject(s, c, sub, s.find("sm_expert_courses", "stud_id", studId, "class_id", c, "subject_id", sub.opt("id")) != null));
			}
			classes.put(obj("class_id", c, "class", String.valueOf(c), "subjects", subs));
		}
		return obj("board", board.optString("board"), "board_id", board.optInt("id"), "classesnotselected", notSelected, "classes", classes);
	}
}
