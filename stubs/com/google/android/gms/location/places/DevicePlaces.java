// Part of the Google Play services stand-in (com.google.android.gms.location.places): the places
// the Places API knows on this device. They are read from the JSON file named by the system
// property device.places, an array of objects such as
//   {"id":"p1","name":"Oakridge School","address":"Gachibowli, Hyderabad","phone":"040 1234",
//    "lat":17.44,"lng":78.35,"types":[82,34],"website":"http://oakridge.example","country":"IN"}
// Without the property (or with an unreadable file) the device knows no places.
package com.google.android.gms.location.places;

import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class DevicePlaces {
	/** Places farther than this from the device are not candidates for the current place. */
	static final double CURRENT_PLACE_RADIUS_METERS = 5000;

	private DevicePlaces() {
	}

	static List<Entry> load() {
		List<Entry> places = new ArrayList<Entry>();
		String path = System.getProperty("device.places");
		if (path == null || path.trim().length() == 0) {
			return places;
		}
		try {
			JSONArray array = new JSONArray(readFile(new File(path.trim())));
			for (int i = 0; i < array.length(); i++) {
				places.add(new Entry(array.getJSONObject(i)));
			}
		} catch (IOException e) {
			return new ArrayList<Entry>();
		} catch (JSONException e) {
			return new ArrayList<Entry>();
		}
		return places;
	}

	static Entry find(String placeId) {
		for (Entry e : load()) {
			if (e.id.equals(placeId)) {
				return e;
			}
		}
		return null;
	}

	/** Places whose name or address holds the query, matching the filter; those inside the bounds come first. */
	static List<AutocompletePrediction> predictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<AutocompletePrediction> inside = new ArrayList<AutocompletePrediction>();
		List<AutocompletePrediction> outside = new ArrayList<AutocompletePrediction>();
		for (Entry e : load()) {
			String text = (e.name + " " + e.address).toLowerCase(Locale.ROOT);
			if (q.length() == 0 || !text.contains(q)) {
				continue;
			}
			if (filter != null && filter.getTypeFilter() != AutocompleteFilter.TYPE_FILTER_NONE
					&& !e.types.contains(filter.getTypeFilter())) {
				continue;
			}
			if (filter != null && filter.getCountry() != null && e.country != null
					&& !filter.getCountry().equalsIgnoreCase(e.country)) {
				continue;
			}
			if (bounds != null && bounds.contains(e.latLng)) {
				inside.add(new Prediction(e, q));
			} else {
				outside.add(new Prediction(e, q));
			}
		}
		inside.addAll(outside);
		return inside;
	}

	/** Places near the device's fix, each with a likelihood that falls with its distance; they add up to 1. */
	static List<PlaceLikelihood> likelihoods(Location device) {
		List<PlaceLikelihood> result = new ArrayList<PlaceLikelihood>();
		if (device == null) {
			return result;
		}
		List<Entry> near = new ArrayList<Entry>();
		List<Double> weights = new ArrayList<Double>();
		double total = 0;
		for (Entry e : load()) {
			float[] distance = new float[1];
			Location.distanceBetween(device.getLatitude(), device.getLongitude(),
					e.latLng.latitude, e.latLng.longitude, distance);
			if (distance[0] <= CURRENT_PLACE_RADIUS_METERS) {
				double w = 1.0 / (1.0 + distance[0] / 100.0);
				near.add(e);
				weights.add(w);
				total += w;
			}
		}
		for (int i = 0; i < near.size(); i++) {
			result.add(new PlaceLikelihood(near.get(i), (float) (weights.get(i) / total)));
		}
		return result;
	}

	private static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[(int) file.length()];
			int off = 0;
			while (off < buf.length) {
				int n = in.read(buf, off, buf.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return new String(buf, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}

	/** One place of the list. */
	static final class Entry implements Place {
		final String id;
		final String name;
		final String address;
		final String phone;
		final LatLng latLng;
		final String website;
		final String country;
		final String attributions;
		final List<Integer> types;

		Entry(JSONObject o) throws JSONException {
			id = o.getString("id");
			name = o.optString("name", "");
			address = o.optString("address", "");
			phone = o.optString("phone", "");
			latLng = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
			website = o.has("website") ? o.getString("website") : null;
			country = o.has("country") ? o.getString("country") : null;
			attributions = o.has("attributions") ? o.getString("attributions") : null;
			List<Integer> t = new ArrayList<Integer>();
			JSONArray ta = o.optJSONArray("types");
			if (ta != null) {
				for (int i = 0; i < ta.length(); i++) {
					t.add(ta.getInt(i));
				}
			}
			types = Collections.unmodifiableList(t);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public CharSequence getName() {
			return name;
		}

		@Override
		public CharSequence getAddress() {
			return address;
		}

		@Override
		public CharSequence getPhoneNumber() {
			return phone;
		}

		@Override
		public LatLng getLatLng() {
			return latLng;
		}

		@Override
		public Uri getWebsiteUri() {
			return website == null ? null : Uri.parse(website);
		}

		@Override
		public List<Integer> getPlaceTypes() {
			return types;
		}

		@Override
		public CharSequence getAttributions() {
			return attributions;
		}

		@Override
		public String toString() {
			return "Place{id=" + id + ", name=" + name + ", latLng=" + latLng + "}";
		}
	}

	/** A place offered for a query: its texts mark where the query matched with the caller's style. */
	static final class Prediction implements AutocompletePrediction {
		private final Entry place;
		private final String query;

		Prediction(Entry place, String query) {
			this.place = place;
			this.query = query;
		}

		@Override
		public String getPlaceId() {
			return place.id;
		}

		@Override
		public List<Integer> getPlaceTypes() {
			return place.types;
		}

		@Override
		public CharSequence getPrimaryText(CharacterStyle matchStyle) {
			return styled(place.name, matchStyle);
		}

		@Override
		public CharSequence getSecondaryText(CharacterStyle matchStyle) {
			return styled(place.address, matchStyle);
		}

		@Override
		public CharSequence getFullText(CharacterStyle matchStyle) {
			return styled(place.address.length() == 0 ? place.name : place.name + ", " + place.address, matchStyle);
		}

		private CharSequence styled(String text, CharacterStyle style) {
			if (style == null || query.length() == 0) {
				return text;
			}
			SpannableString s = new SpannableString(text);
			String lower = text.toLowerCase(Locale.ROOT);
			for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + query.length())) {
				s.setSpan(CharacterStyle.wrap(style), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return s;
		}

		@Override
		public String toString() {
			return getFullText(null).toString();
		}
	}
}
