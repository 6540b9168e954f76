/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * The JSON endpoints, each answering in the shape the app's runnable for it reads
 * (handler/runnable/), computed from what the clients sent.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

final class Http {

	/**
	 * A picture as a PNG: bars of the ink colour on a light ground. The captcha of the sign-up
	 * steps, and the chat background offered.
	 */
	private static byte[] picture(int ink) {
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, x % 20 < 8 && y > 5 && y < 25 ? ink : 0xF0F0E0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}

	static Object route(World w, Api.Req r, int port) {
		World.User me = r.user;
		String files = "http://127.0.0.1:" + port + "/files/get?id=";
		switch (r.path) {
		case "/entrance":
			return Json.obj("server", "127.0.0.1", "api_server", "http://127.0.0.1:" + port);
		case "/check_version.php":
			return Json.obj("code", 0);
		case "/mobile/update_verifycode":
		case "/mobile/photo_verify":
			w.files.computeIfAbsent("captcha", k -> picture(0x303030));
			return Json.obj("code", 0, "errmsg", "", "token", r.get("token", UUID.randomUUID().toString()), "pic",
					files + "captcha");
		case "/mobile/register_mobile":
		case "/mobile/register_password":
			return Json.obj("code", 0, "errmsg", "", "token", r.get("mobile", "token"), "pic", "");
		}
		if (me == null) {
			return Json.obj("code", 1, "error", "auth");
		}
		long uid = r.num("uid");
		switch (r.path) {
		case "/offline/all":
			return offline(w, me);
		case "/offline_msgs/ack": {
			List<World.Msg> acked = w.ack(me, r.get("ack_id", ""));
			for (World.Msg m : acked) {
				w.push(m.from, 0x50, Binary.statusBody(me.id, 2, new long[] {m.fromLocalId}));
			}
			StandInServer.log("offline", "user " + me.id + " acked " + acked.size() + " message(s)");
			return Json.obj("code", 0);
		}
		case "/users/show": {
			Map<String, Object> u = user(w, w.user(uid), me);
			if (uid == me.id) {
				// the own privacy settings, as /accounts/privacy answers them
				u.put("privacy", me.privacy);
			}
			return u;
		}
		case "/relations/contacts":
			return contacts(w, me);
		case "/search/nick": {
			List<Object> users = new ArrayList<>();
			for (World.User u : w.allUsers()) {
				String nick = r.get("nick", "");
				if (u.id != me.id && (u.nick.contains(nick) || Long.toString(u.id).equals(nick))) {
					users.add(Json.obj("id", Long.toString(u.id), "name", u.nick, "avatar_large", u.avatar, "gender", u.gender,
							"verified_type", -1, "following", me.follows.contains(u.id), "follow_me", u.follows.contains(me.id),
							"is_friend", me.follows.contains(u.id) && u.follows.contains(me.id), "is_weiyou", true));
				}
			}
			return Json.obj("code", 0, "users", users);
		}
		case "/users/suggest":
		case "/users/muc_suggest": {
			List<Object> list = new ArrayList<>();
			for (World.User u : w.allUsers()) {
				if (u.id != me.id && !me.follows.contains(u.id)) {
					list.add(Json.obj("id", Long.toString(u.id), "name", u.nick, "avatar", u.avatar));
				}
			}
			return Json.obj("code", 0, "user_list", list);
		}
		case "/friendships/attention":
			if ("1".equals(r.get("change", "1"))) {
				me.follows.add(uid);
			} else {
				me.follows.remove(uid);
			}
			return Json.obj("code", 0);
		case "/friendships/attention_batch":
			for (String id : r.get("uids", "").split(",")) {
				if (Family.id(id) != 0) {
					me.follows.add(Family.id(id));
				}
			}
			return Json.obj("code", 0, "fail_uids", new ArrayList<>());
		case "/friendships/update_remark":
			me.remarks.put(uid, r.get("remark", ""));
			return Json.obj("code", 0, "remark", r.get("remark", ""));
		case "/blacklists/modify": {
			long block = r.num("block_uid");
			boolean on = "1".equals(r.get("change", "1"));
			if (on) {
				me.blocked.add(block);
			} else {
				me.blocked.remove(block);
			}
			return Json.obj("code", 0, "is_black", on ? 1 : 0);
		}
		case "/accounts/privacy":
			return Json.obj("code", 0, "friend", me.privacy.get("friend"), "mobile", me.privacy.get("mobile"),
					"suggest", me.privacy.get("suggest"), "read", me.privacy.get("read"), "groups",
					me.privacy.get("groups"));
		case "/accounts/privacy_update":
			for (String k : me.privacy.keySet()) {
				me.privacy.put(k, (int) r.num(k));
			}
			return Json.obj("code", 0);
		case "/accounts/avatar": {
			String fid = r.p.get("image");
			if (fid != null) {
				me.avatar = files + fid;
			}
			return Json.obj("code", 0, "avatar_large", me.avatar);
		}
		case "/accounts/update_profile": {
			me.nick = r.get("screen_name", me.nick);
			if (r.p.get("province") != null) {
				me.province = r.num("province");
				me.cityCode = r.num("city");
				me.city = place(me.province, me.cityCode);
			}
			me.note = r.get("introduction", me.note);
			me.gender = r.get("gender", me.gender);
			List<Object> albums = new ArrayList<>();
			if (r.p.get("image") != null) {
				for (String fid : r.p.get("image").split(",")) {
					albums.add(Json.obj("thumb_url", files + fid, "url", files + fid));
					me.photos.add(files + fid);
				}
			}
			return Json.obj("code", 0, "avatar", me.avatar, "albums", albums);
		}
		case "/users/photos": {
			// one page holds them all
			return Json.obj("code", 0, "struct", photos(r.num("page") > 1 ? new ArrayList<String>() : w.user(uid).photos));
		}
		case "/weibos/update":
			me.post = r.get("status", "");
			return Json.obj("code", 0);
		case "/statuses/threads": {
			// the latest microblog status of each user followed
			List<Object> statuses = new ArrayList<>();
			for (long id : me.follows) {
				if (!w.user(id).post.isEmpty()) {
					statuses.add(Json.obj("uid", Long.toString(id), "text", w.user(id).post));
				}
			}
			return Json.obj("code", 0, "statuses", statuses);
		}
		case "/groups/lists": {
			// the microblog followings: whom the user follows, in no groups
			List<Object> friends = new ArrayList<>();
			for (long id : me.follows) {
				friends.add(user(w, w.user(id), me));
			}
			return Json.obj("code", 0, "groups", new ArrayList<>(), "group_member_ids", Json.obj(), "friends", friends);
		}
		case "/mobile/match": {
			// the users who bound a number of the user's phone (is_friend 1 when followed already)
			List<Object> found = new ArrayList<>();
			for (World.User u : w.allUsers()) {
				if (u.id != me.id && me.phoneBook.contains(u.mobile)) {
					found.add(Json.obj("phone", u.mobile, "uid", Long.toString(u.id), "name", u.nick, "is_friend",
							me.follows.contains(u.id) ? 1 : 0));
				}
			}
			return Json.obj("code", 0, "weiyou", found, "weibo", new ArrayList<>());
		}
		case "/mobile/send":
			me.mobile = r.get("mobile", "");
			return Json.obj("code", 0, "again", 0, "errmsg", "");
		case "/mobile/verify":
			// whoever has the number in the phone hears that its contact uses the app (0x37, type 0)
			for (World.User u : w.allUsers()) {
				if (u.id != me.id && u.phoneBook.contains(me.mobile)) {
					w.push(u.id, 0x37, new Wire.Out().u8(0).u64(me.id).utf8s8(me.mobile).utf8s8(me.nick).utf8s8(me.avatar)
							.u32(World.now()).done());
				}
			}
			return Json.obj("code", 0, "mobile_number", me.mobile);
		case "/mobile/stop":
			me.mobile = "";
			me.phoneBook.clear();
			return Json.obj("code", 0, "user_phone_number", "");
		case "/background/lists": {
			w.files.computeIfAbsent("background", k -> picture(0x3060A0));
			List<Object> rets = new ArrayList<>();
			rets.add(Json.obj("id", "1", "sha", "background", "thumburl", files + "background", "fullurl",
					files + "background"));
			return Json.obj("code", 0, "rets", rets);
		}
		case "/templates":
			return Json.obj("code", 0, "doc_version", 1, "documents",
					Json.obj("share_group_to_weibo", Json.obj("zh_CN", "I am in the group %s")));
		case "/search/hot": {
			// the groups' subjects, the newest hottest (states 1 to 3)
			List<Object> hot = new ArrayList<>();
			for (World.Room q : w.rooms()) {
				if ("qun".equals(q.kind)) {
					hot.add(0, Json.obj("keyword", q.subject, "state", Math.min(hot.size() + 1, 3)));
				}
			}
			return Json.obj("code", 0, "count", hot.size(), "version", 1, "hot", hot);
		}
		case "/direct_messages/user_list": {
			List<Object> list = new ArrayList<>();
			for (World.User u : w.allUsers()) {
				List<Object> texts = texts(w, w.conversation(me.id, u.id), 0, Long.MAX_VALUE);
				if (u.id != me.id && !texts.isEmpty()) {
					list.add(Json.obj("user", user(w, u, me), "direct_messages", texts));
				}
			}
			return Json.obj("code", 0, "user_list", list);
		}
		case "/direct_messages/destroy":
		case "/direct_messages/destroy_batch": {
			// the ids given, or with none the whole conversation with uid, leave this user's side
			String ids = r.get("ids", "");
			if (ids.isEmpty()) {
				for (World.Msg m : w.conversation(me.id, uid)) {
					me.deleted.add(m.gid);
				}
			}
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					me.deleted.add(Long.parseLong(id.trim()));
				}
			}
			return Json.obj("code", 0);
		}
		case "/direct_messages/conversation": {
			long max = r.num("max_id");
			return Json.obj("code", 0, "direct_messages",
					texts(w, w.conversation(me.id, uid), r.num("since_id"), max == 0 ? Long.MAX_VALUE : max));
		}
		case "/grid/messages":
		case "/qun/messages": {
			long max = r.num("max_id");
			List<Object> l = new ArrayList<>();
			for (World.Msg m : w.roomTexts(r.num("id"))) {
				if (m.gid > r.num("since_id") && (max == 0 || m.gid <= max)) {
					l.add(Json.obj("group_id", m.to, "local_id", m.rawId, "id", m.gid, "created_at", m.time, "text", m.text,
							"sender_id", Long.toString(m.from), "type", "text", "att_infos", null));
				}
			}
			return Json.obj("code", 0, "messages", l);
		}
		case "/muc/list": {
			List<Object> list = new ArrayList<>();
			for (String id : r.get("muc", "").split(",")) {
				World.Room m = w.room(Family.id(id));
				if (m != null && "muc".equals(m.kind)) {
					List<Object> people = new ArrayList<>();
					for (long pid : m.members) {
						World.User u = w.user(pid);
						people.add(Json.obj("weibo_id", Long.toString(u.id), "name", u.nick, "avatar", u.avatar));
					}
					list.add(Json.obj("id", m.id, "recent_muc_msg", new ArrayList<>(), "subject", m.subject, "creator",
							Long.toString(m.owner), "create_time", m.created, "members", people));
				}
			}
			return Json.obj("code", 0, "muc_status", list);
		}
		case "/muc/info":
			return muc(w, w.room(r.num("id")));
		case "/grid/get":
			return grid(w, me, r);
		case "/grid/members":
			return gridMembers(w, me);
		case "/grid/exit":
			for (World.Room g : w.rooms()) {
				if ("grid".equals(g.kind)) {
					g.members.remove(me.id);
				}
			}
			return Json.obj("code", 0);
		case "/qun/create": {
			World.Room q = w.newRoom("qun", r.get("subject", "group"), me.id);
			q.description = r.get("description", "");
			q.privacy = (int) r.num("privacy");
			// groups are approved at once (state 1), those at a place wait for review (state 0)
			q.place = r.get("poi_id", "");
			q.state = q.place.isEmpty() ? 1 : 0;
			// the place's own group (a POI) lists those who made a group there as checked in
			if (!q.place.isEmpty()) {
				World.Room poi = w.room(poi(w, q));
				if (poi == null) {
					poi = w.newRoom("poi", "Place at " + q.place, me.id);
					poi.place = q.place;
				}
				poi.members.add(me.id);
			}
			return Json.obj("code", 0, "id", Long.toString(q.id), "state", q.state, "url", "", "poi_group_id", poi(w, q));
		}
		case "/qun/create_cancel": {
			World.Room q = w.room(r.num("id"));
			if (q == null || q.owner != me.id || q.state != 0) {
				return Json.obj("code", 4, "error_msg", "not waiting");
			}
			w.removeRoom(q.id);
			return Json.obj("code", 0);
		}
		case "/qun/update": {
			World.Room q = w.room(r.num("id"));
			if (q != null) {
				q.subject = r.get("subject", q.subject);
				q.description = r.get("description", q.description);
			}
			return Json.obj("code", q == null ? 4 : 0, "albums", new ArrayList<>());
		}
		case "/qun/nearby":
		case "/search/group":
		case "/qun/suggest": {
			List<Object> groups = new ArrayList<>();
			String search = r.get("search", "");
			for (World.Room q : w.rooms()) {
				if ("qun".equals(q.kind) && q.subject.contains(search)) {
					Map<String, Object> g = groupItem(w, q);
					if ("/qun/suggest".equals(r.path)) {
						// the hot groups' reader takes the name from "title"
						g.put("title", q.subject);
					}
					groups.add(g);
				}
			}
			return Json.obj("code", 0, "groups", groups, "ack", 0);
		}
		case "/qun/info":
			return qun(w, w.room(r.num("id")), me);
		case "/qun/members":
		case "/qun/show_checkin_members_info":
			return qunMembers(w, w.room(r.num("id")), me);
		case "/qun/create_verify":
			return Json.obj("code", 0, "result", 0, "max_created", 10, "created", count(w, me, true));
		case "/qun/join_verify":
			return Json.obj("code", 0, "result", 0, "max_joined", 10, "joined", count(w, me, false));
		case "/qun/update_cancel": {
			World.Room q = w.room(r.num("id"));
			return Json.obj("code", 0, "avatar", "", "state", 0, "subject", q == null ? "" : q.subject, "description",
					q == null ? "" : q.description, "photos", new ArrayList<>());
		}
		case "/qun/pois": {
			// one place where the user stands, named by the position it was asked for
			String where = r.get("lat", "0") + "," + r.get("long", "0");
			List<Object> pois = new ArrayList<>();
			pois.add(Json.obj("poi_id", where, "title", "Place at " + where, "distance", 0, "poi_type", r.num("type")));
			return Json.obj("code", 0, "pois", pois);
		}
		default:
			// push registration, share, remarks of settings, invitations and the like
			return Json.obj("code", 0);
		}
	}

	/** The texts still waiting for the user, under a new ack id; ack_id is null when none wait. */
	private static Object offline(World w, World.User me) {
		String ackId = w.nextAckId();
		List<Object> direct = texts(w, w.pendingTexts(me, ackId), 0, Long.MAX_VALUE);
		return Json.obj("code", 0, "ack_id", direct.isEmpty() ? null : ackId, "direct_messages", direct, "muc_messages",
				new ArrayList<>(), "group_messages", new ArrayList<>());
	}

	/** One-to-one texts as the message lists carry them, those with since < global id <= max. */
	private static List<Object> texts(World w, List<World.Msg> msgs, long since, long max) {
		List<Object> l = new ArrayList<>();
		for (World.Msg m : msgs) {
			if (m.gid > since && m.gid <= max) {
				l.add(Json.obj("id", m.gid, "created_at", m.time, "text", m.text, "read", 0, "sender_id", Long.toString(m.from),
						"recipient_id", Long.toString(m.to), "type", "text", "local_id", m.rawId, "name", w.user(m.from).nick));
			}
		}
		return l;
	}

	/** Photos as the app reads them: the picture and its thumbnail at one address. */
	private static List<Object> photos(List<String> addresses) {
		List<Object> l = new ArrayList<>();
		for (String photo : addresses) {
			l.add(Json.obj("thumb_url", photo, "url", photo));
		}
		return l;
	}

	/**
	 * "province city": the names that the codes stand for in the app's own city picker
	 * (src/main/res/values/mainframe.xml, cities: "code province|code city|…"); "" when not there.
	 */
	private static String place(long province, long city) {
		String row;
		try {
			row = XPathFactory.newInstance().newXPath().evaluate("/resources/string-array[@name='cities']/item[starts-with(., '"
					+ province + " ')]", new InputSource("src/main/res/values/mainframe.xml"));
		} catch (XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
		String[] parts = row.replace("\\'", "'").split("\\|");
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith(city + " ")) {
				return parts[0].substring(parts[0].indexOf(' ') + 1) + " " + parts[i].substring(parts[i].indexOf(' ') + 1);
			}
		}
		return "";
	}

	private static Map<String, Object> user(World w, World.User u, World.User me) {
		return Json.obj("code", 0, "id", Long.toString(u.id), "name", u.nick, "location", u.city, "introduction", u.note,
				"city", u.cityCode, "province", u.province, "gender", u.gender, "avatar_large", u.avatar, "following", me.follows.contains(u.id),
				"follow_me", u.follows.contains(me.id), "verified", false, "verified_type", -1, "verified_reason", "",
				"phone", u.mobile, "addlist", u.phoneBook.isEmpty() ? 0 : 1, "wishes", 0, "groups", new ArrayList<>(), "images", photos(u.photos),
				"status", Json.obj("text", u.statusText), "remark", me.remarks.getOrDefault(u.id, ""), "vliao_id", u.id,
				"is_friend", me.follows.contains(u.id) && u.follows.contains(me.id), "is_weiyou", true);
	}

	/** Whom the user follows, the blacklist, and the chats and groups the user is in. */
	private static Object contacts(World w, World.User me) {
		List<Object> friends = new ArrayList<>();
		for (long id : me.follows) {
			World.User u = w.user(id);
			friends.add(Json.obj("uid", Long.toString(u.id), "name", u.nick, "avatar", u.avatar, "remark",
					me.remarks.getOrDefault(u.id, "")));
		}
		List<Object> blockedFriends = new ArrayList<>();
		List<Object> blockedOthers = new ArrayList<>();
		for (long id : me.blocked) {
			World.User u = w.user(id);
			if (me.follows.contains(id)) {
				blockedFriends.add(Long.toString(id));
			} else {
				blockedOthers.add(Json.obj("uid", Long.toString(id), "avatar", u.avatar, "name", u.nick, "remark",
						me.remarks.getOrDefault(id, "")));
			}
		}
		List<Object> mucs = new ArrayList<>();
		List<Object> groups = new ArrayList<>();
		for (World.Room r : w.rooms()) {
			if (r.members.contains(me.id) && "muc".equals(r.kind)) {
				mucs.add(Json.obj("muc_id", Long.toString(r.id), "subject", r.subject, "property", r.privacy, "creator",
						Long.toString(r.owner), "url", "", "members", members(w, r)));
			} else if (r.members.contains(me.id) && "qun".equals(r.kind)) {
				groups.add(groupItem(w, r));
			}
		}
		return Json.obj("code", 0, "friends", friends, "blocks",
				Json.obj("is_friend", blockedFriends, "not_friend", blockedOthers), "muc_lists", mucs, "groups", groups);
	}

	private static List<Object> members(World w, World.Room r) {
		List<Object> l = new ArrayList<>();
		for (long id : r.members) {
			World.User u = w.user(id);
			l.add(Json.obj("uid", Long.toString(u.id), "name", u.nick, "avatar", u.avatar, "active_time", World.now()));
		}
		return l;
	}

	private static Object muc(World w, World.Room r) {
		if (r == null) {
			return Json.obj("code", 4, "error", "not exists");
		}
		return Json.obj("code", 0, "id", Long.toString(r.id), "subject", r.subject, "creator", Long.toString(r.owner),
				"property", r.privacy, "url", "", "members", members(w, r));
	}

	/** Everyone asking for a grid chat is put in the one grid room. */
	private static Object grid(World w, World.User me, Api.Req req) {
		World.Room g = null;
		for (World.Room r : w.rooms()) {
			if ("grid".equals(r.kind)) {
				g = r;
			}
		}
		if (g == null) {
			g = w.newRoom("grid", "nearby", me.id);
		}
		g.members.add(me.id);
		return Json.obj("code", 0, "id", g.id, "grid_chat_id", g.id, "count", g.members.size(), "members", members(w, g));
	}

	private static Object gridMembers(World w, World.User me) {
		List<Object> l = new ArrayList<>();
		for (World.Room r : w.rooms()) {
			if ("grid".equals(r.kind)) {
				for (long id : r.members) {
					World.User u = w.user(id);
					l.add(Json.obj("uid", Long.toString(u.id), "name", u.nick, "avatar", u.avatar, "active_time", World.now(),
							"gender", u.gender, "introduction", u.note, "following", me.follows.contains(id), "follow_me",
							u.follows.contains(me.id)));
				}
			}
		}
		return Json.obj("code", 0, "total_count", l.size(), "members", l);
	}

	private static Map<String, Object> groupItem(World w, World.Room q) {
		return Json.obj("id", Long.toString(q.id), "subject", q.subject, "creator", Long.toString(q.owner), "title",
				q.place.isEmpty() ? "" : "Place at " + q.place, "distance", 0, "count", q.members.size(), "description",
				q.description, "type", "poi".equals(q.kind) ? 1 : 0, "poi_id", q.place, "poi_group_id",
				"poi".equals(q.kind) ? 0 : poi(w, q), "poi_type", 0, "state", q.state, "max_member_count", 500, "url", "",
				"avatar", "", "reason", "", "reason_type", 0);
	}

	/** The id of the POI group at a group's place, 0 when it has none. */
	private static long poi(World w, World.Room q) {
		for (World.Room r : w.rooms()) {
			if ("poi".equals(r.kind) && !q.place.isEmpty() && r.place.equals(q.place)) {
				return r.id;
			}
		}
		return 0;
	}

	private static Object qun(World w, World.Room q, World.User me) {
		if (q == null) {
			return Json.obj("code", 4, "error_msg", "not exists");
		}
		World.User owner = w.user(q.owner);
		Map<String, Object> m = groupItem(w, q);
		m.put("code", 0);
		m.put("creator", Json.obj("id", Long.toString(owner.id), "name", owner.nick, "avatar", owner.avatar));
		m.put("is_member", q.members.contains(me.id) ? 1 : 0);
		m.put("privacy", q.privacy);
		m.put("property", 0);
		m.put("level", 1);
		m.put("created_time", q.created);
		m.put("members", qunMemberList(w, q, me));
		List<Object> admins = new ArrayList<>();
		for (long a : q.admins) {
			World.User u = w.user(a);
			admins.add(Json.obj("id", Long.toString(u.id), "name", u.nick, "avatar", u.avatar));
		}
		m.put("administrators", admins);
		m.put("checkin_members", "poi".equals(q.kind) ? qunMemberList(w, q, me) : new ArrayList<>());
		m.put("groups", new ArrayList<>());
		m.put("photos", new ArrayList<>());
		return m;
	}

	private static Object qunMembers(World w, World.Room q, World.User me) {
		if (q == null) {
			return Json.obj("code", 4, "error_msg", "not exists");
		}
		return Json.obj("code", 0, "members", qunMemberList(w, q, me));
	}

	private static List<Object> qunMemberList(World w, World.Room q, World.User me) {
		List<Object> l = new ArrayList<>();
		for (long id : q.members) {
			World.User u = w.user(id);
			l.add(Json.obj("id", Long.toString(u.id), "role", id == q.owner ? 127 : q.admins.contains(id) ? 1 : 0, "avatar",
					u.avatar, "name", u.nick, "gender", u.gender, "following", me.follows.contains(id), "follow_me",
					u.follows.contains(me.id), "introduction", u.note, "status", Json.obj("text", u.statusText)));
		}
		return l;
	}

	private static int count(World w, World.User me, boolean created) {
		int n = 0;
		for (World.Room r : w.rooms()) {
			if ("qun".equals(r.kind) && (created ? r.owner == me.id : r.members.contains(me.id))) {
				n++;
			}
		}
		return n;
	}

	private Http() {
	}
}
