/*
 * Part of the stand-in for the app's web backend (see Backend.java): shared look-ups of the Sm* areas
 * (SugarMaths teacher zone) over the tables they share with the other areas (Teacher.java, Expert.java):
 * students, experts, subjects, chapters, boards, app_config.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class SmData {

	private SmData() {
	}

	static String today() {
		return Store.now("yyyy-MM-dd");
	}

	static JSONObject expert(Store s, Object id) {
		return s.find("experts", "id", id);
	}

	static JSONObject subject(Store s, Object id) {
		return s.find("subjects", "id", id);
	}

	static JSONObject subjectByName(Store s, String name) {
		for (JSONObject sub : s.table("subjects")) if (sub.optString("subject").equalsIgnoreCase(name.trim())) return sub;
		return null;
	}

	static JSONObject chapter(Store s, Object id) {
		return s.find("chapters", "id", id);
	}

	/** The classes that have chapters, as numbers ("6" -> 6), in order. */
	static List<Integer> classes(Store s) {
		TreeSet<Integer> set = new TreeSet<>();
		for (JSONObject c : s.table("chapters")) {
			try {
				set.add(Integer.parseInt(c.optString("class").trim()));
			} catch (NumberFormatException notNumber) {
				// L.K.G and the like have no class id
			}
		}
		return new ArrayList<>(set);
	}

	/** The subjects that have chapters in the class. */
	static List<JSONObject> subjectsOfClass(Store s, Object cls) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject sub : s.table("subjects")) {
			if (s.find("chapters", "class", Store.text(cls), "subject_id", sub.opt("id")) != null) out.add(sub);
		}
		return out;
	}

	static JSONObject board(Store s, String name) {
		for (JSONObject b : s.table("boards")) if (b.optString("board").equalsIgnoreCase(name.trim())) return b;
		return null;
	}

	static JSONObject appConfig(Store s) {
		List<JSONObject> t = s.table("app_config");
		return t.isEmpty() ? new JSONObject() : t.get(0);
	}

	/** A list of texts: a JSON array, or items joined with "-$-" or commas. */
	static List<String> texts(String v) {
		List<String> out = new ArrayList<>();
		v = v == null ? "" : v.trim();
		if (v.startsWith("[")) {
			try {
				JSONArray a = new JSONArray(v);
				for (int i = 0; i < a.length(); i++) out.add(a.optString(i).trim());
				return out;
			} catch (Exception notJson) {
				// fall through
			}
		}
		if (v.isEmpty()) return out;
		for (String p : v.split(v.contains("-$-") ? "-\\$-" : ",")) out.add(p.trim());
		return out;
	}

	/** A seed file name as the URL it is served at (an http URL stays as it is). */
	static String fileUrl(String name) {
		if (name == null || name.isEmpty() || name.startsWith("http")) return name == null ? "" : name;
		return Backend.FILES_URL + name;
	}

	/** A base64 picture the app posts in a text field, kept as a file; "" when there is none. */
	static String savePicture(Store s, Req r, String field, String name) {
		byte[] data = r.files.get(field);
		if (data == null && !r.p(field).trim().isEmpty()) {
			try {
				data = java.util.Base64.getMimeDecoder().decode(r.p(field).trim());
			} catch (IllegalArgumentException notBase64) {
				data = null;
			}
		}
		return data == null || data.length == 0 ? "" : Backend.saveFile(s, name, data);
	}

	/** A one-page PDF holding the lines of text (a worksheet as the app downloads it). */
	static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL");
		for (String l : lines) text.append(" (").append(l.replaceAll("[()\\\\]", " ").replaceAll("[^\\x20-\\x7e]", "?")).append(") Tj T*");
		text.append(" ET");
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
		pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
