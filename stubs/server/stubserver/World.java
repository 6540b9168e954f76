/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * Everything it knows, kept in memory and computed from what the clients sent.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

final class World {

	/** A push waiting for the user's next ping; msg is set for a one-to-one text. */
	static final class Push {
		final int cmd;
		final byte[] body;
		final Msg msg;

		Push(int cmd, byte[] body, Msg msg) {
			this.cmd = cmd;
			this.body = body;
			this.msg = msg;
		}
	}

	/** A one-to-one message as the server stored it; text is null for a file joined from pieces. */
	static final class Msg {
		final long rawId;
		final long gid;
		final long from;
		final long fromLocalId;
		final long to;
		final String text;
		final long time;
		String ackId;

		Msg(long rawId, long gid, long from, long fromLocalId, long to, String text, long time) {
			this.rawId = rawId;
			this.gid = gid;
			this.from = from;
			this.fromLocalId = fromLocalId;
			this.to = to;
			this.text = text;
			this.time = time;
		}
	}

	static final class User {
		final long id;
		String nick;
		String session;
		String signature = "";
		int status = 1;
		String statusText = "";
		String avatar = "";
		String gender = "m";
		/** The place's name, and its province's and city's codes in the app's city list (0 for none). */
		String city = "";
		long province, cityCode;
		String note = "";
		String mobile = "";
		/** The user's latest microblog status, as /weibos/update last set it. */
		String post = "";
		/** The addresses of the photos the user added to the profile, in order. */
		final List<String> photos = new CopyOnWriteArrayList<>();
		/** The mobile numbers the user's phone holds, as its contacts upload (0x1E) named them. */
		final Set<String> phoneBook = new CopyOnWriteArraySet<>();
		/** What the client's presence commands (0x20) told, in order: 1 in the background, 0 in front. */
		final List<Integer> presence = new CopyOnWriteArrayList<>();
		/** Syncs (0x41) the client asked for. */
		volatile int syncs;
		/**
		 * The privacy settings as /accounts/privacy_update last set them; a new user's are the
		 * app's own defaults (0 each: friend requests unchecked, nothing hidden, receipts sent).
		 */
		final Map<String, Integer> privacy = new ConcurrentHashMap<>();
		/** Ids this user follows, and remarks given to them. */
		final Set<Long> follows = new CopyOnWriteArraySet<>();
		final Set<Long> blocked = new CopyOnWriteArraySet<>();
		/** Ids (gid) of the one-to-one texts this user deleted: gone from this user's side only. */
		final Set<Long> deleted = new CopyOnWriteArraySet<>();
		final Map<Long, String> remarks = new ConcurrentHashMap<>();
		final LinkedBlockingDeque<Push> pushes = new LinkedBlockingDeque<>();
		long pushSeq;
		/** Counts the user's pings; an older ping still held gives way to a newer one. */
		volatile long pings;

		User(long id) {
			this.id = id;
			this.nick = "user" + id;
			for (String k : new String[] {"friend", "mobile", "suggest", "read", "groups"}) {
				privacy.put(k, 0);
			}
		}
	}

	/** A multi-person chat, a group ("qun"), a place's group ("poi") or a grid chat. */
	static final class Room {
		final long id;
		final String kind;
		String subject;
		String description = "";
		long owner;
		int privacy;
		/** A group's place (poi id, "" for none) and review state: 0 waiting, 1 approved. */
		String place = "";
		int state = 1;
		final Set<Long> members = new CopyOnWriteArraySet<>();
		final Set<Long> admins = new CopyOnWriteArraySet<>();
		final long created = now();

		Room(long id, String kind, String subject, long owner) {
			this.id = id;
			this.kind = kind;
			this.subject = subject;
			this.owner = owner;
			members.add(owner);
		}
	}

	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Long> devices = new HashMap<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<Long, Msg> msgs = new HashMap<>();
	/** Big messages being received in pieces, by sender and the sender's local id. */
	private final Map<String, ByteArrayOutputStream> pieces = new HashMap<>();
	/** Texts said in rooms (Msg.to is the room), by room, and by raw and global id. */
	private final Map<Long, List<Msg>> roomTexts = new HashMap<>();
	private final Map<Long, Msg> roomMsgs = new HashMap<>();
	private final Map<Long, Room> rooms = new LinkedHashMap<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private long nextUser = 1001;
	private long nextRaw = 1;
	private long nextGid = 5000000001L;
	private long nextRoom = 300001;
	private long nextAck = 1;

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	synchronized User user(long id) {
		User u = users.get(id);
		if (u == null) {
			u = new User(id);
			users.put(id, u);
			nextUser = Math.max(nextUser, id + 1);
		}
		return u;
	}

	synchronized List<User> allUsers() {
		return new ArrayList<>(users.values());
	}

	/** Signs a device in: the same device keeps its user id; every login gets a new session. */
	synchronized User login(String device) {
		Long id = devices.get(device);
		User u;
		if (id == null) {
			u = user(nextUser);
			devices.put(device, u.id);
		} else {
			u = user(id);
		}
		if (u.session != null) {
			sessions.remove(u.session);
		}
		u.session = UUID.randomUUID().toString();
		sessions.put(u.session, u);
		return u;
	}

	synchronized void logout(User u) {
		if (u.session != null) {
			sessions.remove(u.session);
			u.session = null;
		}
	}

	/** By the 36-character session id, or by its 32 hex digits (the ping's binary form). */
	synchronized User bySession(String sid) {
		User u = sessions.get(sid);
		if (u == null && sid.length() == 32) {
			for (User s : sessions.values()) {
				if (s.session.replace("-", "").equalsIgnoreCase(sid)) {
					return s;
				}
			}
		}
		return u;
	}

	synchronized Msg newMsg(long from, long fromLocalId, long to, String text) {
		Msg m = new Msg(nextRaw++, nextGid++, from, fromLocalId, to, text, now());
		msgs.put(m.rawId, m);
		return m;
	}

	synchronized Msg msg(long rawId) {
		return msgs.get(rawId);
	}

	/** Joins the pieces of a big message; returns the whole once the last piece is in. */
	synchronized byte[] addPiece(long from, long localId, long first, byte[] piece, long last, long size) {
		String key = from + "/" + localId;
		ByteArrayOutputStream data = pieces.computeIfAbsent(key, k -> new ByteArrayOutputStream());
		if (first == 0) {
			data.reset();
		}
		data.write(piece, 0, piece.length);
		// a recording goes in pieces of an unknown total (0) until the last one tells it
		if (size == 0 || last < size) {
			return null;
		}
		pieces.remove(key);
		return data.toByteArray();
	}

	synchronized Msg roomSay(long room, long from, long localId, String text) {
		Msg m = new Msg(nextRaw++, nextGid++, from, localId, room, text, now());
		roomTexts.computeIfAbsent(room, k -> new ArrayList<>()).add(m);
		roomMsgs.put(m.rawId, m);
		roomMsgs.put(m.gid, m);
		return m;
	}

	/** A room text by its raw or global id. */
	synchronized Msg roomMsg(long id) {
		return roomMsgs.get(id);
	}

	synchronized List<Msg> roomTexts(long room) {
		return new ArrayList<>(roomTexts.getOrDefault(room, new ArrayList<>()));
	}

	synchronized long gid() {
		return nextGid++;
	}

	synchronized long rawId() {
		return nextRaw++;
	}

	synchronized Room newRoom(String kind, String subject, long owner) {
		Room r = new Room(nextRoom++, kind, subject, owner);
		rooms.put(r.id, r);
		return r;
	}

	synchronized Room room(long id) {
		return rooms.get(id);
	}

	synchronized List<Room> rooms() {
		return new ArrayList<>(rooms.values());
	}

	synchronized void removeRoom(long id) {
		rooms.remove(id);
	}

	synchronized String nextAckId() {
		return Long.toString(nextAck++);
	}

	void push(long to, int cmd, byte[] body) {
		push(to, new Push(cmd, body, null));
	}

	void push(long to, Push p) {
		User u = user(to);
		u.pushes.add(p);
		StandInServer.log("queue", String.format("push 0x%04x for %d (%d bytes)", p.cmd, to, p.body.length));
	}

	/**
	 * Waits up to the ping's time-out for something to push; null when nothing came, or when a
	 * newer ping of the same user (a new connection after a drop) took over.
	 */
	Push takePush(User u, int seconds) throws InterruptedException {
		long mine;
		synchronized (u) {
			mine = ++u.pings;
		}
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (u.pings == mine) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			Push p = u.pushes.poll(Math.min(left, 500), TimeUnit.MILLISECONDS);
			if (p != null) {
				if (u.pings == mine) {
					return p;
				}
				u.pushes.addFirst(p);
			}
		}
		return null;
	}

	/** Pings held on dropped connections give way, so that what comes next waits for a new ping. */
	synchronized void endPings() {
		for (User u : users.values()) {
			synchronized (u) {
				u.pings++;
			}
		}
	}

	/** The one-to-one texts still waiting for the user, for the offline fetch. */
	synchronized List<Msg> pendingTexts(User u, String ackId) {
		List<Msg> r = new ArrayList<>();
		for (Push p : u.pushes) {
			if (p.msg != null) {
				p.msg.ackId = ackId;
				r.add(p.msg);
			}
		}
		return r;
	}

	/** Drops the texts the offline fetch handed out under this ack id and returns them. */
	synchronized List<Msg> ack(User u, String ackId) {
		List<Msg> acked = new ArrayList<>();
		for (Push p : new ArrayList<>(u.pushes)) {
			if (p.msg != null && ackId.equals(p.msg.ackId) && u.pushes.remove(p)) {
				acked.add(p.msg);
			}
		}
		return acked;
	}

	/** The one-to-one texts between a and b that a has not deleted, oldest first. */
	synchronized List<Msg> conversation(long a, long b) {
		List<Msg> r = new ArrayList<>();
		for (Msg m : msgs.values()) {
			if (m.text != null && (m.from == a && m.to == b || m.from == b && m.to == a)
					&& !user(a).deleted.contains(m.gid)) {
				r.add(m);
			}
		}
		r.sort((x, y) -> Long.compare(x.gid, y.gid));
		return r;
	}
}
