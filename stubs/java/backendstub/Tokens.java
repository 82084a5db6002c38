// Backend stand-in (test/start support, not app code): the token rules of the stand-in server.
package backendstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each user has, per branch, one instance of every token the club offers (made at the first contact).
 * Rules:
 * - a visit (QR punch, check-in request, approved photo check-in) adds 1 to every locked status,
 *   achievement, walkinscount and immediate token, and to the locked punch card when the visit's kind is
 *   the club's punch method ("qr" / "walkin"); it lets the locked lucky token (randomwalkin) roll once;
 * - a token whose count (punch card: size) is reached unlocks: fresh, added now, expiring after
 *   settings.valid_hours if given; a punch card or immediate offer is replaced by a new locked one, an
 *   immediate offer is also announced in the chat (message type local_campaign with its token id); a
 *   higher status replaces the lower one (status "replaced");
 * - join: unlocked when the user joins the club; share (share=1, once per visit): fbsharescount +1;
 *   invite: fbinvitescount + number invited;
 * - a roll wins with probability settings.chance (Random seeded at every reset); redeeming an
 *   unlocked token marks it redeemed (a redeemed lucky token is followed by a new locked one);
 * - unlocked tokens past expires_at become "expired"; "fresh" is reported once.
 */
final class Tokens {
	private static final List<String> VISIT_COUNTED = Arrays.asList("status", "achievement", "walkinscount", "immediate");

	static Store.Card start(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		Store.Card c = s.card(u, b);
		if (!c.started) {
			c.started = true;
			JSONArray set = b.club.tokenSettings;
			for (int i = 0; i < set.length(); i++)
				if (!set.getJSONObject(i).optString("type").equals("join")) c.tokens.add(make(s, set.getJSONObject(i)));
		}
		return c;
	}

	private static Store.Token make(Store s, JSONObject setting) {
		Store.Token t = new Store.Token();
		t.tid = s.nextTid++;
		t.code = Long.toString(t.tid * 7919L + 1000003L, 36).toUpperCase();
		t.type = setting.optString("type");
		t.reward = setting.optString("reward");
		t.settings = setting.optJSONObject("settings") == null ? new JSONObject() : setting.optJSONObject("settings");
		return t;
	}

	private static JSONObject settingOf(Store.Branch b, Store.Token t) throws JSONException {
		JSONArray set = b.club.tokenSettings;
		for (int i = 0; i < set.length(); i++)
			if (set.getJSONObject(i).optString("type").equals(t.type) && set.getJSONObject(i).optJSONObject("settings") == t.settings)
				return set.getJSONObject(i);
		return new JSONObject().put("type", t.type).put("reward", t.reward).put("settings", t.settings);
	}

	static void joined(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		Store.Card c = start(s, u, b, now);
		for (Store.Token t : c.tokens) if (t.type.equals("join")) return;
		JSONArray set = b.club.tokenSettings;
		for (int i = 0; i < set.length(); i++)
			if (set.getJSONObject(i).optString("type").equals("join")) {
				Store.Token t = make(s, set.getJSONObject(i));
				c.tokens.add(0, t);
				unlock(s, u, b, c, t, now);
			}
	}

	static boolean tooSoon(Store.Card c, Store.Branch b, long now) {
		return c.lastVisit > 0 && now - c.lastVisit < b.club.visitInterval;
	}

	static void visit(Store s, Store.User u, Store.Branch b, String kind, long now) throws JSONException {
		Store.Card c = start(s, u, b, now);
		c.visits.add(now);
		c.lastVisit = Math.max(c.lastVisit, now);
		for (Store.Token t : new ArrayList<Store.Token>(c.tokens)) {
			if (!t.status.equals("locked")) continue;
			if (VISIT_COUNTED.contains(t.type) || (t.type.equals("punchcard") && kind.equals(b.club.punchMethod)))
				add(s, u, b, c, t, 1, now);
			if (t.type.equals("randomwalkin")) t.canRoll = true;
		}
	}

	static void share(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		Store.Card c = start(s, u, b, now);
		if (c.lastVisit == 0 || c.lastShare >= c.lastVisit) return;
		c.lastShare = now;
		addAll(s, u, b, c, "fbsharescount", 1, now);
	}

	static void invited(Store s, Store.User u, Store.Branch b, int n, long now) throws JSONException {
		addAll(s, u, b, start(s, u, b, now), "fbinvitescount", n, now);
	}

	private static void addAll(Store s, Store.User u, Store.Branch b, Store.Card c, String type, int n, long now) throws JSONException {
		for (Store.Token t : new ArrayList<Store.Token>(c.tokens))
			if (t.type.equals(type) && t.status.equals("locked")) add(s, u, b, c, t, n, now);
	}

	private static void add(Store s, Store.User u, Store.Branch b, Store.Card c, Store.Token t, int n, long now) throws JSONException {
		int goal = t.settings.optInt(t.type.equals("punchcard") ? "size" : "count");
		t.reached += n;
		if (goal > 0 && t.reached >= goal) {
			t.reached = goal;
			unlock(s, u, b, c, t, now);
		}
	}

	private static void unlock(Store s, Store.User u, Store.Branch b, Store.Card c, Store.Token t, long now) throws JSONException {
		t.status = "unlocked";
		t.fresh = true;
		t.canRoll = false;
		t.addedAt = now;
		double hours = t.settings.optDouble("valid_hours", 0);
		t.expiresAt = hours > 0 ? (now + (long) (hours * Store.HOUR)) / 1000 * 1000 : 0; // whole seconds, as reported
		if (t.type.equals("status"))
			for (Store.Token o : c.tokens)
				if (o != t && o.type.equals("status") && o.status.equals("unlocked")
						&& o.settings.optInt("weight") < t.settings.optInt("weight")) {
					o.status = "replaced";
					o.fresh = false;
				}
		if (t.type.equals("punchcard") || t.type.equals("immediate")) c.tokens.add(make(s, settingOf(b, t)));
		if (t.type.equals("immediate"))
			s.addMessage(b.id, u.id, true, false, "local_campaign", t.reward,
					new JSONObject().put("token_id", String.valueOf(t.tid)).toString(), now);
	}

	/** One roll of the lucky token, if it may roll. */
	static void roll(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		for (Store.Token t : start(s, u, b, now).tokens)
			if (t.type.equals("randomwalkin") && t.status.equals("locked") && t.canRoll) {
				t.canRoll = false;
				if (s.dice.nextDouble() < t.settings.optDouble("chance", 0.5)) unlock(s, u, b, s.card(u, b), t, now);
				return;
			}
	}

	/** "0" redeemed, "3" no such token, "4" not redeemable now. */
	static String redeem(Store s, Store.User u, Store.Branch b, String code, long now) throws JSONException {
		Store.Card c = start(s, u, b, now);
		expire(c, now);
		for (Store.Token t : c.tokens)
			if (t.code.equals(code)) {
				if (!t.status.equals("unlocked") || t.type.equals("status")) return "4";
				t.status = "redeemed";
				t.redeemedAt = now;
				t.fresh = false;
				if (t.type.equals("randomwalkin")) c.tokens.add(make(s, settingOf(b, t)));
				return "0";
			}
		return "3";
	}

	/** Photo check-ins waiting longer than the club's approval delay become walk-in visits. */
	static void approvePending(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		Store.Card c = start(s, u, b, now);
		while (!c.pending.isEmpty() && c.pending.get(0) + b.club.pendingDelay <= now)
			visit(s, u, b, "walkin", c.pending.remove(0) + b.club.pendingDelay);
	}

	private static void expire(Store.Card c, long now) {
		for (Store.Token t : c.tokens)
			if (t.status.equals("unlocked") && t.expiresAt > 0 && t.expiresAt < now) {
				t.status = "expired";
				t.fresh = false;
			}
	}

	/** The user's tokens at the branch, as the app reads them; fresh flags are reported once. */
	static JSONArray list(Store s, Store.User u, Store.Branch b, long now) throws JSONException {
		approvePending(s, u, b, now);
		Store.Card c = start(s, u, b, now);
		expire(c, now);
		JSONArray a = new JSONArray();
		for (Store.Token t : c.tokens) {
			a.put(s.tokenJson(t));
			t.fresh = false;
		}
		return a;
	}
}
