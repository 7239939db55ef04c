/*
 * Part of the stand-in for the app's web backend (see Backend.java): the in-memory store, named tables
 * of JSON objects loaded from seed.json, with the few helpers every handler uses. Values compare as
 * text, so an id sent as "5" finds the row {"id":5}.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Store {
	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();

	Store(JSONObject seed) throws JSONException {
		for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
			String name = it.next();
			if (name.startsWith("_")) continue; // comments
			JSONArray rows = seed.getJSONArray(name);
			List<JSONObject> t = table(name);
			for (int i = 0; i < rows.length(); i++) t.add(new JSONObject(rows.getJSONObject(i).toString()));
		}
	}

	/** The table (created empty when new). */
	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) tables.put(name, t = new ArrayList<>());
		return t;
	}

	public synchronized Collection<String> names() {
		return new ArrayList<>(tables.keySet());
	}

	/** True when row holds every field=value pair of fv (field, value, field, value…). */
	public static boolean matches(JSONObject row, Object... fv) {
		for (int i = 0; i + 1 < fv.length; i += 2) {
			if (!Objects.equals(text(row.opt((String) fv[i])), text(fv[i + 1]))) return false;
		}
		return true;
	}

	static String text(Object v) {
		if (v == null || v == JSONObject.NULL) return null;
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return String.valueOf(v);
	}

	/** Rows of the table matching all field=value pairs, in table order. */
	public List<JSONObject> filter(String table, Object... fv) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : table(table)) if (matches(r, fv)) out.add(r);
		return out;
	}

	/** The first matching row, or null. */
	public JSONObject find(String table, Object... fv) {
		for (JSONObject r : table(table)) if (matches(r, fv)) return r;
		return null;
	}

	public int count(String table, Object... fv) {
		return filter(table, fv).size();
	}

	/** Adds the row, giving it "id" = highest id + 1 when it has none. Returns the row. */
	public JSONObject insert(String table, JSONObject row) {
		try {
			if (!row.has("id")) row.put("id", nextId(table));
			table(table).add(row);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return row;
	}

	public int nextId(String table) {
		int max = 0;
		for (JSONObject r : table(table)) max = Math.max(max, r.optInt("id"));
		return max + 1;
	}

	/** Removes the matching rows; returns how many. */
	public int delete(String table, Object... fv) {
		int n = 0;
		for (Iterator<JSONObject> it = table(table).iterator(); it.hasNext(); ) {
			if (matches(it.next(), fv)) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	// ---- small JSON helpers ----

	/** {"k1":v1,"k2":v2…}. */
	public static JSONObject obj(Object... kv) {
		return set(new JSONObject(), kv);
	}

	/** Puts key/value pairs into o (a null value removes nothing and stores JSON null). */
	public static JSONObject set(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** Copies the request parameters named into the row (only those the request has). */
	public static JSONObject setFrom(JSONObject o, Req r, String... names) {
		for (String n : names) if (r.has(n)) set(o, n, r.p(n));
		return o;
	}

	/**
	 * A copy of the row's fields for an answer: "key" copies key, "out=in" writes field in under the
	 * name out (a missing field gives "").
	 */
	public static JSONObject pick(JSONObject row, String... keys) {
		JSONObject o = new JSONObject();
		for (String k : keys) {
			int eq = k.indexOf('=');
			String out = eq < 0 ? k : k.substring(0, eq), in = eq < 0 ? k : k.substring(eq + 1);
			Object v = row == null ? null : row.opt(in);
			set(o, out, v == null ? "" : v);
		}
		return o;
	}

	/** The rows as a JSONArray, each through pick(keys) when keys are given. */
	public static JSONArray arr(Collection<JSONObject> rows, String... keys) {
		JSONArray a = new JSONArray();
		for (JSONObject r : rows) a.put(keys.length == 0 ? r : pick(r, keys));
		return a;
	}

	/** Sorts by a field: numbers numerically, else as text. */
	public static List<JSONObject> sort(List<JSONObject> rows, final String field, final boolean descending) {
		List<JSONObject> out = new ArrayList<>(rows);
		out.sort(new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				Object x = a.opt(field), y = b.opt(field);
				int c;
				if (x instanceof Number && y instanceof Number) {
					c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
				} else {
					c = String.valueOf(text(x)).compareTo(String.valueOf(text(y)));
				}
				return descending ? -c : c;
			}
		});
		return out;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss" (or another pattern). */
	public static String now(String... pattern) {
		return new SimpleDateFormat(pattern.length > 0 ? pattern[0] : "yyyy-MM-dd HH:mm:ss").format(new Date(java.time.Instant.now().toEpochMilli()));
	}

	@Override
	public synchronized String toString() {
		return new JSONObject(new LinkedHashMap<String, Object>(tables)).toString();
	}
}
