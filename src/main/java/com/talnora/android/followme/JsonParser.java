package com.talnora.android.followme;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small steps over an android.util.JsonReader, for reading parts of large JSON files. */
public class JsonParser {

	/**
	 * Inside an object (after beginObject), skips members until the one named key; the reader is
	 * then at its value. Throws when the object has no such member.
	 */
	public static void moveToKey(JsonReader r, String key) throws IOException {
		while (r.hasNext()) {
			if (key.equals(r.nextName())) {
				return;
			}
			r.skipValue();
		}
		throw new IOException("No key \"" + key + "\"");
	}

	/** Reads the object the reader is at into a JSONObject. */
	public static JSONObject getObject(JsonReader r) throws IOException, JSONException {
		JSONObject obj = new JSONObject();
		r.beginObject();
		while (r.hasNext()) {
			String name = r.nextName();
			obj.put(name, getValue(r));
		}
		r.endObject();
		return obj;
	}

	private static Object getValue(JsonReader r) throws IOException, JSONException {
		JsonToken t = r.peek();
		switch (t) {
		case BEGIN_OBJECT:
			return getObject(r);
		case BEGIN_ARRAY:
			JSONArray arr = new JSONArray();
			r.beginArray();
			while (r.hasNext()) {
				arr.put(getValue(r));
			}
			r.endArray();
			return arr;
		case BOOLEAN:
			return r.nextBoolean();
		case NULL:
			r.nextNull();
			return JSONObject.NULL;
		case NUMBER:
			String n = r.nextString();
			try {
				return Long.parseLong(n);
			} catch (NumberFormatException e) {
				return Double.parseDouble(n);
			}
		default:
			return r.nextString();
		}
	}
}
