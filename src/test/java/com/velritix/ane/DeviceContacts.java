package com.velritix.ane;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's contacts, which Robolectric lacks: a provider at ContactsContract's authority (AirHost.start
 * registers it) over the address book in src/test/resources/contacts.csv. It answers the queries the code
 * makes: contacts (all, one by id, filtered by name), phone numbers (data/phones) and phone look-up, with
 * selections of "column = ?" / "column <> 'value'" terms joined by AND and a sort on one column.
 */
public class DeviceContacts extends ContentProvider {

	private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
	private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.MIMETYPE };
	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(=|<>|!=)\\s*(.+)");

	private final List<Map<String, Object>> contacts = new ArrayList<>();
	private final List<Map<String, Object>> phones = new ArrayList<>();

	@Override
	public boolean onCreate() {
		Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				DeviceContacts.class.getResourceAsStream("/contacts.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(",", 2);
				if (line.startsWith("#") || f.length < 2) continue;
				Map<String, Object> contact = byName.get(f[0]);
				if (contact == null) {
					contact = row(CONTACT_COLUMNS, byName.size() + 1L, f[0], 0);
					byName.put(f[0], contact);
					contacts.add(contact);
				}
				if (f[1].trim().isEmpty()) continue;
				contact.put(Contacts.HAS_PHONE_NUMBER, 1);
				phones.add(row(PHONE_COLUMNS, phones.size() + 1L, contact.get(Contacts._ID), f[0], f[1].trim(),
						Phone.TYPE_MOBILE, Phone.CONTENT_ITEM_TYPE));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		List<Map<String, Object>> rows = new ArrayList<>();
		String[] columns = PHONE_COLUMNS;
		if (path.get(0).equals("contacts")) {
			columns = CONTACT_COLUMNS;
			for (Map<String, Object> c : contacts) {
				String name = ((String) c.get(Contacts.DISPLAY_NAME)).toLowerCase();
				if (path.size() == 2 && !path.get(1).equals(String.valueOf(c.get(Contacts._ID)))) continue;
				if (path.size() == 3 && !name.contains(path.get(2).toLowerCase())) continue;
				rows.add(c);
			}
		} else if (path.get(0).equals("phone_lookup")) {
			String wanted = digits(path.get(1));
			for (Map<String, Object> p : phones) {
				String number = digits((String) p.get(Phone.NUMBER));
				int n = Math.min(10, Math.min(number.length(), wanted.length()));
				if (n >= 7 && number.endsWith(wanted.substring(wanted.length() - n))) {
					Map<String, Object> hit = new LinkedHashMap<>(p);
					hit.put(Phone._ID, p.get(Phone.CONTACT_ID));
					hit.put("number", p.get(Phone.NUMBER));
					rows.add(hit);
				}
			}
		} else {
			rows.addAll(phones);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> r : rows) if (matches(r, selection, args)) found.add(r);
		if (sortOrder != null) {
			String column = sortOrder.trim().split("\\s+")[0];
			Comparator<Map<String, Object>> by = Comparator.comparing(r -> String.valueOf(r.get(column)), String.CASE_INSENSITIVE_ORDER);
			found.sort(sortOrder.trim().toUpperCase().endsWith("DESC") ? by.reversed() : by);
		}
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
		for (Map<String, Object> r : found) {
			Object[] values = new Object[cursor.getColumnCount()];
			for (int i = 0; i < values.length; i++) values[i] = r.get(cursor.getColumnName(i));
			cursor.addRow(values);
		}
		return cursor;
	}

	private static boolean matches(Map<String, Object> row, String selection, String[] args) {
		if (selection == null || selection.trim().isEmpty()) return true;
		int arg = 0;
		for (String term : selection.split("(?i)\\s+AND\\s+")) {
			Matcher m = TERM.matcher(term.trim());
			if (!m.matches()) throw new IllegalArgumentException("selection not understood: " + term);
			String value = m.group(3).trim();
			value = value.equals("?") ? args[arg++] : value.replaceAll("^'(.*)'$", "$1");
			if (value.equals(String.valueOf(row.get(m.group(1)))) != m.group(2).equals("=")) return false;
		}
		return true;
	}

	private static Map<String, Object> row(String[] columns, Object... values) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < columns.length; i++) row.put(columns[i], values[i]);
		return row;
	}

	private static String digits(String number) {
		return number.replaceAll("\\D", "");
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().get(0).equals("contacts") ? Contacts.CONTENT_TYPE : Phone.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the device's contacts are only read here");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the device's contacts are only read here");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the device's contacts are only read here");
	}
}
