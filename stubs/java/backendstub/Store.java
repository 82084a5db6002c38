// Backend stand-in (test/start support, not app code): the in-memory state of the stand-in server
// and the JSON forms the app reads (branch formats "L" and "M", membership cards, tokens).
package backendstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All state; callers hold the Store's lock while they use it. */
final class Store {
	static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	/** The stand-in's clock: the real one moved by system property backend.clock.shift (ms; tests set it). */
	static long now() {
		return System.currentTimeMillis() + Long.getLong("backend.clock.shift", 0L);
	}
	static final double LOCATED_METRES = 100;

	static final class Club {
		String id, name, category, desc, website, fbPlaceId, color1, color2, buttonFg, buttonText, punchMethod;
		boolean builtin, chat;
		long visitInterval, pendingDelay;
		JSONArray tokenSettings = new JSONArray();
		List<String> social = new ArrayList<String>();
		List<Branch> branches = new ArrayList<Branch>();
	}

	static final class Branch {
		String id, name, address, phone, qr, yelpRate, yelpReviews;
		double lat, lng;
		int major = -1, minor = -1;
		Club club;
		Map<String, Double> reviews = new LinkedHashMap<String, Double>(); // user id -> mean rate
	}

	static final class User {
		String id, email, password, fname, lname, fbEmail, session, pictureId, pushToken;
		JSONObject device = new JSONObject();
		Set<String> owns = new LinkedHashSet<String>(); // branch ids
		double lat = Double.NaN, lng = Double.NaN;
		String beaconBranch;
		long beaconAt;
		String name() { return (fname + " " + lname).trim(); }
	}

	static final class Membership {
		long joinedAt;
		int notify = -805;
		String cardId;
	}

	static final class Token {
		int tid;
		String code, type, reward, status = "locked";
		JSONObject settings;
		int reached;
		boolean fresh, canRoll;
		long addedAt, expiresAt, redeemedAt;
	}

	/** One user's record at one branch: tokens, visits, pending photo check-ins. */
	static final class Card {
		final List<Token> tokens = new ArrayList<Token>();
		final List<Long> visits = new ArrayList<Long>();
		final List<Long> pending = new ArrayList<Long>();
		long lastVisit, lastShare;
		boolean started;
	}

	static final class Pic {
		String id, type;
		byte[] data;
	}

	static final class Photo {
		String id, branchId, userId, desc, picId;
		long at;
	}

	static final class Message {
		int id;
		String branchId, userId, type = "text", body, extra;
		boolean fromBusiness, broadcast;
		long at;
	}

	final Map<String, Club> clubs = new LinkedHashMap<String, Club>();
	final Map<String, Branch> branches = new LinkedHashMap<String, Branch>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Membership> memberships = new HashMap<String, Membership>(); // user|club
	final Map<String, Card> cards = new HashMap<String, Card>(); // user|branch
	final Map<String, Pic> pics = new HashMap<String, Pic>();
	final List<Photo> photos = new ArrayList<Photo>();
	final List<Message> messages = new ArrayList<Message>();
	final Random dice = new Random(4096); // after every reset the rolls draw 0.098, 0.787, 0.699, ...
	String baseUrl = "";
	int nextUser = 1001, nextTid = 1, nextMessage = 1, nextPic = 1;

	// ---------------------------------------------------------------- seed

	static Store load(String path, String baseUrl) throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		Store s = new Store();
		s.baseUrl = baseUrl;
		long now = now();
		JSONArray cl = seed.getJSONArray("clubs");
		for (int i = 0; i < cl.length(); i++) {
			JSONObject j = cl.getJSONObject(i);
			Club c = new Club();
			c.id = j.getString("id");
			c.name = j.getString("name");
			c.builtin = j.optBoolean("builtin");
			c.category = j.optString("category", "10");
			c.desc = j.optString("description");
			c.website = j.optString("website");
			c.fbPlaceId = j.optString("facebook_place_id");
			c.color1 = j.optString("color1", "#888888");
			c.color2 = j.optString("color2", "#dddddd");
			c.buttonFg = j.optString("button_fg_color", c.color1);
			c.buttonText = j.optString("button_text_color", "#ffffff");
			c.punchMethod = j.optString("punch_method", "qr");
			c.chat = j.optBoolean("chat_enabled", true);
			c.visitInterval = j.optLong("visit_interval_minutes", 60) * MIN;
			c.pendingDelay = j.optLong("pending_approve_minutes", 120) * MIN;
			c.tokenSettings = j.optJSONArray("tokens") == null ? new JSONArray() : j.getJSONArray("tokens");
			JSONArray so = j.optJSONArray("social");
			for (int k = 0; so != null && k < so.length(); k++) c.social.add(so.getString(k));
			JSONArray br = j.getJSONArray("branches");
			for (int k = 0; k < br.length(); k++) {
				JSONObject b = br.getJSONObject(k);
				Branch r = new Branch();
				r.id = b.getString("id");
				r.club = c;
				r.name = b.optString("name", c.name);
				r.address = b.optString("address");
				r.phone = b.optString("phone");
				r.lat = b.getDouble("lat");
				r.lng = b.getDouble("lng");
				r.qr = b.optString("qr_code");
				r.yelpRate = b.optString("yelp_rate", "0");
				r.yelpReviews = b.optString("yelp_review_count", "0");
				JSONObject bc = b.optJSONObject("beacon");
				if (bc != null) {
					r.major = bc.getInt("major");
					r.minor = bc.getInt("minor");
				}
				c.branches.add(r);
				s.branches.put(r.id, r);
			}
			s.clubs.put(c.id, c);
		}
		// users first, then their history (visits, messages) replayed in time order through the rules
		List<Object[]> events = new ArrayList<Object[]>();
		JSONArray us = seed.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			JSONObject j = us.getJSONObject(i);
			User u = s.newUser(j.getString("email"), j.getString("password"), j.optString("fname"), j.optString("lname"));
			if (j.has("picture_color")) u.pictureId = s.addPic(Images.png(160, 160, j.getString("picture_color")), "image/png");
			if (j.has("session")) u.session = j.getString("session");
			JSONArray ow = j.optJSONArray("owns");
			for (int k = 0; ow != null && k < ow.length(); k++) u.owns.add(ow.getString(k));
			JSONArray ms = j.optJSONArray("memberships");
			for (int k = 0; ms != null && k < ms.length(); k++)
				events.add(new Object[] {ago(now, ms.getJSONObject(k)) - 1, "join", u, ms.getJSONObject(k)});
			JSONArray vs = j.optJSONArray("visits");
			for (int k = 0; vs != null && k < vs.length(); k++)
				events.add(new Object[] {ago(now, vs.getJSONObject(k)), "visit", u, vs.getJSONObject(k)});
			JSONArray me = j.optJSONArray("messages");
			for (int k = 0; me != null && k < me.length(); k++)
				events.add(new Object[] {ago(now, me.getJSONObject(k)) + k, "message", u, me.getJSONObject(k)});
		}
		java.util.Collections.sort(events, (a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		for (Object[] e : events) {
			long at = (Long) e[0];
			User u = (User) e[2];
			JSONObject j = (JSONObject) e[3];
			Branch b = s.branches.get(j.getString("branch"));
			if (e[1].equals("join")) {
				s.join(u, b, at).notify = Integer.parseInt(j.optString("notify_distance", "-805"));
			} else if (e[1].equals("visit")) {
				Tokens.visit(s, u, b, j.optString("kind", b.club.punchMethod), at);
			} else {
				s.addMessage(b.id, u.id, j.optString("from").equals("business"), false, "text", j.getString("body"), null, at);
			}
		}
		for (Card c : s.cards.values()) for (Token t : c.tokens) t.fresh = false; // the seeded history was seen
		JSONArray ph = seed.optJSONArray("photos");
		for (int i = 0; ph != null && i < ph.length(); i++) {
			JSONObject j = ph.getJSONObject(i);
			User u = s.userByEmail(j.getString("user"));
			s.addPhoto(j.getString("branch"), u.id, j.optString("description"),
					s.addPic(Images.png(480, 360, j.optString("color", "#999999")), "image/png"), ago(now, j));
		}
		JSONArray rv = seed.optJSONArray("reviews");
		for (int i = 0; rv != null && i < rv.length(); i++) {
			JSONObject j = rv.getJSONObject(i);
			s.branches.get(j.getString("branch")).reviews.put(s.userByEmail(j.getString("user")).id, j.getDouble("rate"));
		}
		return s;
	}

	private static long ago(long now, JSONObject j) {
		return now - (long) (j.optDouble("days_ago", 0) * DAY);
	}

	// ---------------------------------------------------------------- state changes

	User newUser(String email, String password, String fname, String lname) {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.email = email;
		u.password = password;
		u.fname = fname;
		u.lname = lname;
		users.put(u.id, u);
		return u;
	}

	String newSession(User u) {
		u.session = UUID.randomUUID().toString().replace("-", "");
		return u.session;
	}

	Membership join(User u, Branch b, long now) throws JSONException {
		Membership m = membership(u, b.club);
		if (m != null) return m;
		m = new Membership();
		m.joinedAt = now;
		m.cardId = String.format("%s-%04d-%s", b.club.id, Integer.parseInt(u.id) % 10000, Long.toString(now % 100000, 36).toUpperCase());
		memberships.put(u.id + "|" + b.club.id, m);
		Tokens.joined(this, u, b, now);
		return m;
	}

	String addPic(byte[] data, String type) {
		Pic p = new Pic();
		p.id = String.valueOf(nextPic++);
		p.data = data;
		p.type = type == null ? "image/jpeg" : type;
		pics.put(p.id, p);
		return p.id;
	}

	Photo addPhoto(String branchId, String userId, String desc, String picId, long at) {
		Photo p = new Photo();
		p.id = String.valueOf(photos.size() + 1);
		p.branchId = branchId;
		p.userId = userId;
		p.desc = desc;
		p.picId = picId;
		p.at = at;
		photos.add(p);
		return p;
	}

	Message addMessage(String branchId, String userId, boolean fromBusiness, boolean broadcast, String type,
			String body, String extra, long at) {
		Message m = new Message();
		m.id = nextMessage++;
		m.branchId = branchId;
		m.userId = userId;
		m.fromBusiness = fromBusiness;
		m.broadcast = broadcast;
		m.type = type;
		m.body = body;
		m.extra = extra;
		m.at = at;
		messages.add(m);
		return m;
	}

	// ---------------------------------------------------------------- queries

	User userByEmail(String email) {
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	User userBySession(String session) {
		if (session == null || session.isEmpty()) return null;
		for (User u : users.values()) if (session.equals(u.session)) return u;
		return null;
	}

	User userByFb(String fbEmail) {
		for (User u : users.values()) if (u.fbEmail != null && u.fbEmail.equalsIgnoreCase(fbEmail)) return u;
		return null;
	}

	/** A branch by its id, or a club's branch nearest to the user when given a club id. */
	Branch branch(String id, User u) {
		if (id == null) return null;
		Branch b = branches.get(id);
		if (b != null) return b;
		Club c = clubs.get(id);
		return c == null ? null : nearest(c.branches, u);
	}

	Club club(String id) {
		if (id == null) return null;
		Club c = clubs.get(id);
		return c != null ? c : branches.containsKey(id) ? branches.get(id).club : null;
	}

	Branch nearest(List<Branch> list, User u) {
		Branch best = null;
		for (Branch b : list)
			if (best == null || (u != null && !Double.isNaN(u.lat) && dist(u.lat, u.lng, b) < dist(u.lat, u.lng, best))) best = b;
		return best;
	}

	Membership membership(User u, Club c) {
		return u == null ? null : memberships.get(u.id + "|" + c.id);
	}

	Card card(User u, Branch b) {
		String key = u.id + "|" + b.id;
		Card c = cards.get(key);
		if (c == null) cards.put(key, c = new Card());
		return c;
	}

	/** User status at a branch: the unlocked status token of the highest weight. */
	String userStatus(User u, Branch b) {
		int w = 0;
		for (Token t : card(u, b).tokens)
			if (t.type.equals("status") && t.status.equals("unlocked")) w = Math.max(w, t.settings.optInt("weight"));
		return w == 3 ? "platinum" : w == 2 ? "gold" : w == 1 ? "silver" : "";
	}

	static double dist(double lat, double lng, Branch b) {
		double r = 6371000, p1 = Math.toRadians(lat), p2 = Math.toRadians(b.lat);
		double dp = p2 - p1, dl = Math.toRadians(b.lng - lng);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String time(long ms) {
		if (ms <= 0) return "";
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	// ---------------------------------------------------------------- URLs of this server

	String picUrl(String picId) { return picId == null ? "" : baseUrl + "pics/" + picId; }
	String smallLogo(Club c) { return baseUrl + "img/logo/" + c.id + "-small.png"; }
	String largeLogo(Club c) { return baseUrl + "img/logo/" + c.id + "-large.png"; }
	String cover(Branch b) { return baseUrl + "img/cover/" + b.id + ".png"; }
	String userPic(User u) {
		if (u.pictureId != null) return picUrl(u.pictureId);
		return u.fbEmail != null ? baseUrl + fbId(u.fbEmail) + "/picture" : "";
	}

	/** The Graph id the Facebook stand-in gives an email. */
	static String fbId(String email) {
		return String.valueOf(email.toLowerCase().hashCode() & 0x7fffffffL);
	}

	// ---------------------------------------------------------------- JSON forms

	/** The headline token of a branch row: join reward for newcomers, else an open join token or the punch card. */
	private JSONObject tokenData(User u, Branch b, boolean member) throws JSONException {
		JSONObject d = new JSONObject();
		Token pick = null;
		if (u != null && member) {
			for (Token t : card(u, b).tokens)
				if (t.type.equals("join") && t.status.equals("unlocked")) pick = t;
			if (pick == null)
				for (Token t : card(u, b).tokens)
					if (t.type.equals("punchcard") && t.status.equals("locked")) pick = t;
		}
		JSONObject setting = null; // newcomers: the join reward, else the punch card; members: the punch card
		for (int i = 0; pick == null && i < b.club.tokenSettings.length(); i++) {
			JSONObject s = b.club.tokenSettings.getJSONObject(i);
			if (s.optString("type").equals("join") && !member) setting = s;
			else if (s.optString("type").equals("punchcard") && setting == null) setting = s;
		}
		if (pick != null) {
			d.put("reward", pick.reward).put("token_type", pick.type);
			d.put("punches_left", pick.type.equals("punchcard") ? pick.settings.optInt("size") - pick.reached : 0);
		} else if (setting != null) {
			JSONObject st = setting.optJSONObject("settings");
			d.put("reward", setting.optString("reward")).put("token_type", setting.optString("type"));
			d.put("punches_left", st == null ? 0 : st.optInt("size"));
		}
		return d;
	}

	/** Format "L" (CapitalCase), read by BranchInfo.setContent. */
	JSONObject formatL(Branch b, User u, double lat, double lng) throws JSONException {
		Club c = b.club;
		Membership m = membership(u, c);
		JSONObject j = new JSONObject();
		j.put("BranchID", b.id).put("BranchName", b.name).put("BusinessID", c.id).put("BusinessName", c.name);
		j.put("BranchDescription", c.desc).put("Icon", c.category).put("Category", c.category);
		j.put("FacebookPlaceID", c.fbPlaceId).put("Website", c.website);
		j.put("BranchAddress", b.address).put("BranchPhone", b.phone).put("isMember", m != null ? "1" : "0");
		j.put("large_logo_url", largeLogo(c)).put("small_logo_url", smallLogo(c)).put("YelpImage", cover(b));
		j.put("color1", c.color1).put("color2", c.color2).put("button_fg_color", c.buttonFg).put("button_text_color", c.buttonText);
		j.put("Latitude", String.valueOf(b.lat)).put("Longitude", String.valueOf(b.lng)).put("main_icon_colored", "1");
		if (!Double.isNaN(lat)) j.put("Distance", String.valueOf(Math.round(dist(lat, lng, b))));
		j.put("punch_method", c.punchMethod).put("TokenData", tokenData(u, b, m != null));
		if (m != null) j.put("NotificationDistance", String.valueOf(m.notify)).put("JoinedAt", time(m.joinedAt));
		return j;
	}

	/** Format "M" (lower case), read by BranchInfo(JSONObject): business_id is the branch, brand_id the club. */
	JSONObject formatM(Branch b, User u, double lat, double lng) throws JSONException {
		Club c = b.club;
		Membership m = membership(u, c);
		JSONObject j = new JSONObject();
		j.put("category", c.category).put("lat", String.valueOf(b.lat)).put("long", String.valueOf(b.lng));
		j.put("business_name", b.name).put("business_address", b.address).put("business_id", b.id);
		j.put("brand_id", c.id).put("business_phone", b.phone).put("is_member", m != null ? "1" : "0");
		j.put("large_logo_url", largeLogo(c)).put("small_logo_url", smallLogo(c)).put("cover_photo", cover(b));
		j.put("facebook_place_id", c.fbPlaceId).put("color1", c.color1);
		j.put("distance", Double.isNaN(lat) ? "" : String.valueOf(Math.round(dist(lat, lng, b))));
		j.put("punch_method", c.punchMethod).put("token_data", tokenData(u, b, m != null));
		if (m != null) j.put("notification_distance", String.valueOf(m.notify)).put("joined_at", time(m.joinedAt));
		return j;
	}

	/** One getMyCards card: the club and all its branches. */
	JSONObject card(User u, Club c) throws JSONException {
		Membership m = membership(u, c);
		JSONObject j = new JSONObject();
		j.put("BusinessID", c.id).put("BusinessName", c.name).put("BusinessDescription", c.desc).put("Icon", c.category);
		j.put("FacebookPlaceID", c.fbPlaceId).put("BusinessURL", c.website);
		j.put("color1", c.color1).put("color2", c.color2).put("button_fg_color", c.buttonFg).put("button_text_color", c.buttonText);
		j.put("large_logo_url", largeLogo(c)).put("small_logo_url", smallLogo(c)).put("main_icon_colored", "1");
		j.put("NotificationDistance", String.valueOf(m.notify)).put("JoinedAt", time(m.joinedAt));
		JSONArray brs = new JSONArray();
		for (Branch b : c.branches) {
			JSONObject r = new JSONObject();
			r.put("BranchID", b.id).put("BranchName", b.name).put("BranchAddress", b.address).put("BranchPhone", b.phone);
			r.put("YelpImage", cover(b)).put("Latitude", String.valueOf(b.lat)).put("Longitude", String.valueOf(b.lng));
			r.put("YelpRate", b.yelpRate).put("YelpReviewCount", b.yelpReviews);
			brs.put(r);
		}
		j.put("Stats", new JSONObject()); // the app needs it present, reads nothing in it
		j.put("Branches", brs);
		return j;
	}

	JSONObject tokenJson(Token t) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("tid", String.valueOf(t.tid)).put("token_type", t.type).put("token_code", t.code).put("reward", t.reward);
		j.put("status", t.status).put("reached", String.valueOf(t.reached)).put("settings", t.settings);
		j.put("fresh", t.fresh ? "1" : "0").put("can_roll", t.canRoll ? "1" : "0");
		j.put("added_at", time(t.addedAt)).put("expires_at", time(t.expiresAt)).put("redeemed_at", time(t.redeemedAt));
		return j;
	}

	JSONObject messageJson(Message m) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", String.valueOf(m.id)).put("business_id", m.branchId).put("lb_user_id", m.userId).put("body", m.body);
		j.put("is_sent_by_business", m.fromBusiness ? "1" : "0").put("is_broadcast", m.broadcast ? "1" : "0");
		j.put("message_type", m.type).put("timestamp", time(m.at));
		if (m.extra != null) j.put("extra_data", m.extra);
		return j;
	}

	JSONObject userJson(User u, Branch b) throws JSONException {
		return new JSONObject().put("user_id", u.id).put("user_name", u.name())
				.put("user_status", userStatus(u, b)).put("picture_url", userPic(u));
	}
}
