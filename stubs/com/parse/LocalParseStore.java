// Stand-in for the Parse cloud server behind the Parse SDK stand-ins of this package: an in-memory
// store (static, one per process) of the saved objects by class name, with the user accounts and the
// saved files. The rows it starts with come from <ClassName>.json files beside this class (a JSON
// array of rows; ApplicationSettings.json). Every operation runs when the main looper runs the task
// that an "InBackground" call posted. Tests may call reset() and setOffline(boolean).
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LocalParseStore {
	private static final String[] SEEDED_CLASSES = { "ApplicationSettings" };
	private static final Map<String, Map<String, ParseObject>> rows = new HashMap<String, Map<String, ParseObject>>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Random random = new Random();
	private static boolean seeded;
	private static boolean offline;

	private LocalParseStore() {
	}

	/** Empties the store, logs the user out, forgets the installation, goes back online; the seed rows come back. */
	public static void reset() {
		rows.clear();
		files.clear();
		seeded = false;
		offline = false;
		ParseUser.currentUser = null;
		ParseInstallation.current = null;
	}

	/** While offline, every background call fails with CONNECTION_FAILED and leaves the store as it is. */
	public static void setOffline(boolean value) {
		offline = value;
	}

	static void later(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	private static void checkOnline() throws ParseException {
		if (offline) throw new ParseException(ParseException.CONNECTION_FAILED, "The Parse server can't be reached");
	}

	private static Map<String, ParseObject> table(String className) {
		if (!seeded) {
			seeded = true;
			for (String seedClass : SEEDED_CLASSES) seed(seedClass);
		}
		Map<String, ParseObject> table = rows.get(className);
		if (table == null) {
			table = new LinkedHashMap<String, ParseObject>();
			rows.put(className, table);
		}
		return table;
	}

	private static void seed(String className) {
		try (InputStream in = LocalParseStore.class.getResourceAsStream(className + ".json")) {
			if (in == null) throw new IllegalStateException(className + ".json is not on the class path");
			JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				ParseObject object = ParseObject.create(className);
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					object.put(key, row.isNull(key) ? null : row.get(key));
				}
				object.objectId = newId();
				table(className).put(object.objectId, object);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Can't read " + className + ".json", e);
		}
	}

	private static String newId() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 10; i++) id.append(chars.charAt(random.nextInt(chars.length())));
		return id.toString();
	}

	private static boolean canRead(ParseObject stored) {
		return stored.acl == null || stored.acl.canRead(ParseUser.getCurrentUser());
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof ParseObject && b instanceof ParseObject)
			return ((ParseObject) a).className.equals(((ParseObject) b).className)
					&& ((ParseObject) a).objectId != null && ((ParseObject) a).objectId.equals(((ParseObject) b).objectId);
		if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a == null ? b == null : a.equals(b);
	}

	/** A saved object is kept (and handed out) only as a pointer: class name and id. */
	private static Object pointer(Object value) {
		if (!(value instanceof ParseObject)) return value;
		ParseObject object = (ParseObject) value;
		ParseObject pointer = ParseObject.create(object.className);
		pointer.objectId = object.objectId;
		return pointer;
	}

	/** Copies the stored row into object (all keys, or only those given). */
	private static void fill(ParseObject object, ParseObject stored, Collection<String> keys) {
		object.objectId = stored.objectId;
		object.acl = stored.acl == null ? null : stored.acl.copy();
		object.data.clear();
		for (Map.Entry<String, Object> entry : stored.data.entrySet())
			if (keys == null || keys.contains(entry.getKey())) object.data.put(entry.getKey(), pointer(entry.getValue()));
	}

	static void save(ParseObject object) throws ParseException {
		checkOnline();
		for (Object value : object.data.values()) {
			if (value instanceof ParseObject && ((ParseObject) value).objectId == null) save((ParseObject) value);
			// The real Parse Android SDK uploads dirty ParseFiles found among an object's values
			// before saving the object. This stub uploads nothing and fails the whole save with
			// OTHER_CAUSE instead, so a caller must save the file first.
			if (value instanceof ParseFile && ((ParseFile) value).isDirty())
				throw new ParseException(ParseException.OTHER_CAUSE, "Unable to encode an unsaved ParseFile");
		}
		Map<String, ParseObject> table = table(object.className);
		ParseObject stored = object.objectId == null ? ParseObject.create(object.className) : table.get(object.objectId);
		if (stored == null || (stored.acl != null && !stored.acl.canWrite(ParseUser.getCurrentUser())))
			throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found for update");
		if (object instanceof ParseUser) checkUser((ParseUser) object, table.values());
		if (object.objectId == null) {
			stored.objectId = newId();
			table.put(stored.objectId, stored);
		}
		for (Map.Entry<String, Object> entry : object.data.entrySet()) stored.data.put(entry.getKey(), pointer(entry.getValue()));
		if (object.acl != null) stored.acl = object.acl.copy();
		if (object instanceof ParseUser) {
			ParseUser user = (ParseUser) object;
			if (user.password != null) ((ParseUser) stored).password = user.password;
			user.password = null;
			if (stored.acl == null) {
				stored.acl = new ParseACL((ParseUser) stored);
				stored.acl.setPublicReadAccess(true);
			}
		}
		object.objectId = stored.objectId;
	}

	private static void checkUser(ParseUser user, Collection<ParseObject> users) throws ParseException {
		String username = user.getUsername();
		String email = user.getEmail();
		if (username == null || username.isEmpty()) throw new ParseException(ParseException.USERNAME_MISSING, "Username is missing");
		if (user.objectId == null && (user.password == null || user.password.isEmpty()))
			throw new ParseException(ParseException.PASSWORD_MISSING, "Password is missing");
		if (email != null && email.indexOf('@') < 1) throw new ParseException(ParseException.INVALID_EMAIL_ADDRESS, "Invalid email address");
		for (ParseObject other : users) {
			if (other.objectId.equals(user.objectId)) continue;
			if (username.equals(((ParseUser) other).getUsername()))
				throw new ParseException(ParseException.USERNAME_TAKEN, "Account already exists for this username");
			if (email != null && email.equalsIgnoreCase(((ParseUser) other).getEmail()))
				throw new ParseException(ParseException.EMAIL_TAKEN, "Account already exists for this email address");
		}
	}

	static void fetch(ParseObject object) throws ParseException {
		checkOnline();
		if (object.objectId == null) throw new ParseException(ParseException.MISSING_OBJECT_ID, "Object has no id");
		ParseObject stored = table(object.className).get(object.objectId);
		if (stored == null || !canRead(stored)) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found");
		fill(object, stored, null);
	}

	static List<ParseObject> find(String className, Map<String, Object> equal, Collection<String> keys, int limit) throws ParseException {
		checkOnline();
		List<ParseObject> found = new ArrayList<ParseObject>();
		for (ParseObject stored : table(className).values()) {
			if (found.size() >= limit) break;
			if (!canRead(stored)) continue;
			boolean matches = true;
			for (Map.Entry<String, Object> entry : equal.entrySet()) {
				Object value = "objectId".equals(entry.getKey()) ? stored.objectId : stored.data.get(entry.getKey());
				// An array matches when it holds the value.
				if (value instanceof List && !(entry.getValue() instanceof List)) {
					boolean held = false;
					for (Object item : (List<?>) value) held |= sameValue(item, entry.getValue());
					matches &= held;
				} else matches &= sameValue(value, entry.getValue());
			}
			if (!matches) continue;
			ParseObject copy = ParseObject.create(className);
			fill(copy, stored, keys);
			found.add(copy);
		}
		return found;
	}

	static ParseUser logIn(String username, String password) throws ParseException {
		checkOnline();
		if (username == null || username.isEmpty()) throw new ParseException(ParseException.USERNAME_MISSING, "Username is missing");
		if (password == null || password.isEmpty()) throw new ParseException(ParseException.PASSWORD_MISSING, "Password is missing");
		for (ParseObject stored : table("_User").values()) {
			if (username.equals(((ParseUser) stored).getUsername()) && password.equals(((ParseUser) stored).password)) {
				ParseUser user = new ParseUser();
				fill(user, stored, null);
				return user;
			}
		}
		throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Invalid login parameters");
	}

	static void requestPasswordReset(String email) throws ParseException {
		checkOnline();
		if (email == null || email.isEmpty()) throw new ParseException(ParseException.EMAIL_MISSING, "Email is missing");
		for (ParseObject stored : table("_User").values())
			if (email.equalsIgnoreCase(((ParseUser) stored).getEmail())) return;
		throw new ParseException(ParseException.EMAIL_NOT_FOUND, "No user found with email " + email);
	}

	static String saveFile(String name, byte[] data) throws ParseException {
		checkOnline();
		String storedName = newId() + "-" + name;
		files.put(storedName, data.clone());
		return storedName;
	}

	static byte[] readFile(String storedName) throws ParseException {
		checkOnline();
		byte[] data = files.get(storedName);
		if (data == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "File not found: " + storedName);
		return data.clone();
	}
}
