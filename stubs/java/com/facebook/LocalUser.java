// Stand-in helper for the Facebook SDK 3.x classes in com.facebook: the one local identity the
// plain sign-in replacement signs in as, see README. Not an SDK class.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local identity: email, first and last name come from the system properties fb.email,
 * fb.first_name and fb.last_name. Its access token is "fbtoken-" + email, so a token always leads
 * back to the same email.
 */
final class LocalUser {
	static final String TOKEN_PREFIX = "fbtoken-";

	private LocalUser() {
	}

	static String email() {
		return System.getProperty("fb.email", "fb.user@example.com");
	}

	static String newToken() {
		return TOKEN_PREFIX + email();
	}

	static String emailOf(String token) {
		return token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : email();
	}

	static String idOf(String email) {
		return String.valueOf(email.toLowerCase().hashCode() & 0x7fffffffL);
	}

	/**
	 * The "me" graph object for the owner of token; fields (comma-separated, may be null) limits
	 * it to those fields and the id.
	 */
	static JSONObject me(String token, String fields) throws JSONException {
		String email = emailOf(token);
		String id = idOf(email);
		String first = System.getProperty("fb.first_name", "Fay");
		String last = System.getProperty("fb.last_name", "Booker");
		JSONObject all = new JSONObject();
		all.put("id", id);
		all.put("email", email);
		all.put("first_name", first);
		all.put("last_name", last);
		all.put("name", first + " " + last);
		all.put("picture", new JSONObject().put("data", new JSONObject()
				.put("url", "https://graph.social.example/" + id + "/picture")));
		if (fields == null || fields.trim().isEmpty()) {
			return all;
		}
		JSONObject some = new JSONObject();
		some.put("id", id);
		for (String field : fields.split(",")) {
			Object value = all.opt(field.trim());
			if (value != null) {
				some.put(field.trim(), value);
			}
		}
		return some;
	}
}
