/*
 * Part of the stand-in for the app's web backend (see Backend.java): one request as a handler sees it.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {
	public final String method, host, path;
	/** Query string, form fields, multipart text parts and the top-level fields of a JSON body, by name. */
	public final Map<String, String> params = new LinkedHashMap<>();
	/** Uploaded files of a multipart body by part name (the part's file name is params.get(name)). */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** The body when it was JSON, else null. */
	public final Object json;
	public final byte[] body;
	/** Whether it came over HTTPS. */
	public boolean secure;

	Req(String method, String host, String path, String query, String contentType, byte[] body) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.body = body;
		form(query);
		String ct = contentType == null ? "" : contentType.toLowerCase();
		String text = new String(body, StandardCharsets.UTF_8).trim();
		Object js = null;
		if (ct.startsWith("multipart/")) {
			multipart(contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
		} else if (ct.contains("json") || text.startsWith("{") || text.startsWith("[")) {
			try {
				js = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
				if (js instanceof JSONObject) {
					for (Iterator<String> it = ((JSONObject) js).keys(); it.hasNext(); ) {
						String k = it.next();
						params.put(k, String.valueOf(((JSONObject) js).opt(k)));
					}
				}
			} catch (Exception notJson) {
				form(text);
			}
		} else {
			form(text);
		}
		json = js;
	}

	private void form(String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			params.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** Parts separated by "--boundary"; a missing closing "--boundary--" is tolerated. */
	private void multipart(String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary), -1)) {
			if (part.startsWith("\r\n")) part = part.substring(2);
			int he = part.indexOf("\r\n\r\n");
			if (he < 0) continue;
			String headers = part.substring(0, he);
			String value = part.substring(he + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			java.util.regex.Matcher n = java.util.regex.Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
			if (!n.find()) continue;
			java.util.regex.Matcher f = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (f.find()) {
				files.put(n.group(1), bytes);
				params.put(n.group(1), f.group(1));
			} else {
				params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	/** The parameter, or "" when absent. */
	public String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** The first of the names that is present and not empty, or "". */
	public String any(String... names) {
		for (String n : names) if (!p(n).isEmpty()) return p(n);
		return "";
	}

	public int i(String name) {
		try {
			return (int) Double.parseDouble(p(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	/**
	 * A list the app sends in one field: a JSON array ("["a","b"]"), a comma separated text ("a,b") or
	 * the fields name[0], name[1]… .
	 */
	public List<String> list(String name) {
		List<String> out = new ArrayList<>();
		String v = p(name).trim();
		if (v.startsWith("[")) {
			try {
				JSONArray a = new JSONArray(v);
				for (int k = 0; k < a.length(); k++) out.add(String.valueOf(a.get(k)));
				return out;
			} catch (Exception ignore) {
			}
		}
		if (!v.isEmpty()) {
			for (String s : v.split(",")) out.add(s.trim());
		} else {
			for (int k = 0; has(name + "[" + k + "]"); k++) out.add(p(name + "[" + k + "]"));
		}
		return out;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(path);
		char sep = '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			try {
				b.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException ignore) {
			}
			sep = '&';
		}
		return b.toString();
	}
}
