/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * The binary commands beyond sign-in and one-to-one text: batches and dice, big messages,
 * buddies, profile, multi-person chats (0x80-0x8A), groups (0xA2-0xB4) and grid chats
 * (0xC1, 0xC2, 0xC6). Request layouts are those of builder/bodybuilder; replies and pushes are
 * those of parser/bodyparser.
 */
package stubserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Family {

	/** Seconds a ping is held at most, as bind tells the client. */
	static final int POLL_TIMEOUT = 60;

	/** Bytes of a big message per push where the push's length field is 16 bits. */
	private static final int PIECE = 32768;

	static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Binary.Reply handle(World w, World.User me, int cmd, Wire.In in, Binary b) {
		switch (cmd) {
		case 0x0B:
		case 0x0E:
			return batch(w, me, cmd, in, b);
		case 0x0C:
			return bigBatch(w, me, in, b);
		case 0x0D:
			return forwardBatch(w, me, in, b);
		case 0x22:
			return big(w, me, in, b);
		case 0x90:
			return wish(w, me, in, b);
		case 0x91:
			return bigWish(w, me, in, b);
		case 0x23:
			return forward(w, me, in, b);
		case 0x35:
			return addBuddy(w, me, in, b);
		case 0x3A:
			return approve(w, me, in, b);
		case 0x39:
			return delBuddy(w, me, in, b);
		case 0x38:
			return byMobile(w, me, in, b);
		case 0x3B:
			return addBatch(w, me, in, b);
		case 0x1E:
			return matchContacts(w, me, in, b);
		case 0x40:
			return signature(w, me, in, b);
		case 0x14:
			return status(w, me, in, b);
		case 0x30:
			return userInfo(me, in, b);
		case 0x31:
			return b.reply(0x1031, profile(w.user(in.u32()), false));
		case 0x32:
			return b.reply(0x1032, profile(w.user(id(in.utf16(in.u8()))), true));
		case 0x80:
		case 0x81:
		case 0x82:
		case 0x83:
		case 0x84:
		case 0x85:
		case 0x86:
		case 0x87:
		case 0x88:
		case 0x89:
		case 0x8A:
			return Rooms.muc(w, me, cmd, in, b);
		case 0xA2:
		case 0xA3:
		case 0xA4:
		case 0xA5:
		case 0xA6:
		case 0xA7:
		case 0xA8:
		case 0xA9:
		case 0xAB:
		case 0xAC:
		case 0xAF:
		case 0xB4:
		case 0xC1:
		case 0xC2:
		case 0xC6:
			return Rooms.group(w, me, cmd, in, b);
		default:
			b.note("general answer");
			return b.ack(0, "");
		}
	}

	/** 0x0B text or 0x0E dice to single users, multi-person chats and groups; 0x100B back. */
	private static Binary.Reply batch(World w, World.User me, int cmd, Wire.In in, Binary b) {
		if (cmd == 0x0E) {
			in.u8();
		}
		String text = in.utf8(in.u16());
		Wire.Out o = new Wire.Out().u32(World.now());
		int singles = in.u16();
		o.u16(singles);
		for (int i = 0; i < singles; i++) {
			long local = in.u32();
			long to = in.u64();
			World.Msg m = w.newMsg(me.id, local, to, text);
			w.push(to, new World.Push(0x02, Binary.textPush(m), m));
			o.u8(0).u32(local).u64(m.gid);
		}
		for (int kind = 0; kind < 2; kind++) {
			int n = in.u16();
			o.u16(n);
			for (int i = 0; i < n; i++) {
				long local = in.u32();
				World.Room r = w.room(in.u32());
				long gid = r == null ? 0 : Rooms.say(w, me, r, local, text);
				o.u8(r == null ? 1 : 0).u32(local).u64(gid);
			}
		}
		b.note((cmd == 0x0E ? "dice" : "batch") + " from " + me.id + ": " + text);
		return b.reply(0x100B, o.done());
	}

	/** 0x22: one piece of a big message to one user; joined, then pushed as 0x22 pieces. */
	private static Binary.Reply big(World w, World.User me, Wire.In in, Binary b) {
		long local = in.u32();
		long to = id(in.utf16(in.u16()));
		int protocol = in.u8();
		String subject = in.utf16(in.u16());
		String name = in.utf16(in.u8());
		long size = in.u32();
		int duration = in.u16();
		in.bytes(16);
		long first = in.u32();
		long last = in.u32();
		byte[] piece = in.bytes(in.u16());
		byte[] whole = w.addPiece(me.id, local, first, piece, last, size);
		if (whole != null) {
			store(w, whole);
			pushBig(w, me.id, local, to, protocol, subject, name, duration, whole);
		}
		b.note("big message piece " + first + "-" + last + " of " + size + " to " + to + (whole != null ? ", complete" : ""));
		return b.reply(0x100C, Binary.sendResp(0, local, last, size));
	}

	/** Pushes a joined file to one user in 0x22 pieces, kept (without a text) for its receipts. */
	static void pushBig(World w, long from, long local, long to, int protocol, String subject, String name,
			int duration, byte[] whole) {
		World.Msg m = w.newMsg(from, local, to, null);
		for (int at = 0; at < whole.length || at == 0; at += PIECE) {
			int end = Math.min(whole.length, at + PIECE);
			byte[] data = Arrays.copyOfRange(whole, at, end);
			w.push(to, 0x22, new Wire.Out().u32(m.rawId).str16(Long.toString(from)).u8(protocol).str16(subject).str8(name)
					.u32(whole.length).u16(duration).bytes(new byte[16]).u32(at).u32(end).u16(data.length).bytes(data)
					.u32(World.now()).u64(m.gid).str8(Long.toString(m.rawId)).u32(0).done());
			if (end >= whole.length) {
				break;
			}
		}
	}

	/** 0x90: a text wish with its background to many; each gets push 0x02 with the background. */
	private static Binary.Reply wish(World w, World.User me, Wire.In in, Binary b) {
		long local = in.u32();
		String text = in.utf8(in.u16());
		long background = in.u32();
		int n = in.u16();
		for (int i = 0; i < n; i++) {
			long to = id(in.utf8(in.u8()));
			World.Msg m = w.newMsg(me.id, local, to, text);
			w.push(to, 0x02, new Wire.Out().u32(m.rawId).str16(Long.toString(m.from)).str16(m.text).u32(m.time)
					.u64(m.gid).str8(Long.toString(m.rawId)).u32(background).done());
		}
		b.note("wish from " + me.id + " to " + n + " user(s), background " + background + ": " + text);
		return b.reply(0x100C, Binary.sendResp(0, local, 0, 0));
	}

	/** 0x91: one piece of a picture or voice wish to many; joined, then pushed as 0x22 pieces. */
	private static Binary.Reply bigWish(World w, World.User me, Wire.In in, Binary b) {
		long local = in.u32();
		int protocol = in.u8();
		String subject = in.utf8(in.u16());
		String name = in.utf8(in.u8());
		long size = in.u32();
		int duration = in.u16();
		in.bytes(16);
		long first = in.u32();
		long last = in.u32();
		byte[] piece = in.bytes(in.u16());
		long background = in.u32();
		byte[] whole = w.addPiece(me.id, local, first, piece, last, size);
		int n = in.u16();
		for (int i = 0; i < n && whole != null; i++) {
			long to = id(in.utf8(in.u8()));
			long raw = w.rawId();
			long gid = w.gid();
			for (int at = 0; at < whole.length; at += PIECE) {
				int end = Math.min(whole.length, at + PIECE);
				w.push(to, 0x22, new Wire.Out().u32(raw).str16(Long.toString(me.id)).u8(protocol).str16(subject)
						.str8(name).u32(whole.length).u16(duration).bytes(new byte[16]).u32(at).u32(end)
						.u16(end - at).bytes(Arrays.copyOfRange(whole, at, end)).u32(World.now()).u64(gid)
						.str8(Long.toString(raw)).u32(background).done());
			}
		}
		b.note("wish piece " + first + "-" + last + " of " + size + (whole != null ? ", complete" : ""));
		return b.reply(0x100C, Binary.sendResp(0, local, last, size));
	}

	/** 0x0C: big message pieces to many; joined, then pushed to each single user and to the rooms' members. */
	private static Binary.Reply bigBatch(World w, World.User me, Wire.In in, Binary b) {
		int protocol = in.u8();
		String subject = in.utf8(in.u16());
		String name = in.utf8(in.u8());
		long size = in.u32();
		long duration = in.u32() / 1000;
		byte[] sha1 = in.bytes(in.u8());
		in.bytes(in.u8());
		long first = in.u32();
		long last = in.u32();
		byte[] piece = in.bytes(in.u16());
		Wire.Out o = new Wire.Out().u32(World.now());
		List<long[]> singles = new ArrayList<>();
		List<World.Room> rooms = new ArrayList<>();
		long key = 0;
		int n = in.u16();
		o.u16(n);
		for (int i = 0; i < n; i++) {
			long local = in.u32();
			key = key == 0 ? local : key;
			singles.add(new long[] {local, in.u64()});
			o.u8(0).u32(local).u64(w.gid());
		}
		for (int kind = 0; kind < 2; kind++) {
			int m = in.more() ? in.u16() : 0;
			o.u16(m);
			for (int i = 0; i < m; i++) {
				long local = in.u32();
				rooms.add(w.room(in.u32()));
				o.u8(0).u32(local).u64(w.gid());
			}
		}
		byte[] whole = w.addPiece(me.id, key, first, piece, last, size);
		if (whole != null) {
			long fid = id(store(w, whole));
			for (long[] to : singles) {
				pushBig(w, me.id, to[0], to[1], protocol, subject, name, (int) duration, whole);
			}
			for (World.Room r : rooms) {
				roomFile(w, me.id, r, protocol, subject, name, (int) duration, sha1, fid, whole);
			}
		}
		b.note("big batch piece " + first + "-" + last + " of " + size);
		return b.reply(0x100B, o.done());
	}

	/** 0x23: forwards a stored file by its fid to one user (push 0x23). */
	private static Binary.Reply forward(World w, World.User me, Wire.In in, Binary b) {
		long local = in.u32();
		long to = id(in.utf8(in.u16()));
		int protocol = in.u8();
		String name = in.utf8(in.u16());
		int duration = in.u16();
		long fid = in.u64();
		byte[] sha1 = in.bytes(20);
		byte[] data = w.files.get(Long.toString(fid));
		long raw = w.rawId();
		w.push(to, 0x23, new Wire.Out().u32(raw).utf8s16(Long.toString(me.id)).u8(protocol).utf8s16(name).utf8s8(name)
				.u32(data == null ? 0 : data.length).u16(duration).u64(fid).bytes(sha1).utf8s8("").u32(World.now())
				.u64(w.gid()).utf8s8(Long.toString(raw)).u16(0).done());
		b.note("forward fid " + fid + " to " + to);
		return b.reply(0x100C, Binary.sendResp(0, local, 0, data == null ? 0 : data.length));
	}

	/** 0x0D: forwards a stored file to many; each single user gets push 0x23, the rooms' members the file. */
	private static Binary.Reply forwardBatch(World w, World.User me, Wire.In in, Binary b) {
		int protocol = in.u8();
		String name = in.utf8(in.u16());
		int duration = (int) (in.u32() / 1000);
		long fid = in.u64();
		byte[] hash = in.bytes(in.u8());
		byte[] sha1 = Arrays.copyOf(hash, 20);
		byte[] data = w.files.get(Long.toString(fid));
		if (data == null) {
			data = w.files.get(Wire.hex(hash));
		}
		// A file the server does not hold is answered with code 5: the client uploads it (0x0C).
		int code = data == null ? 5 : 0;
		Wire.Out o = new Wire.Out().u32(World.now());
		int n = in.u16();
		o.u16(n);
		for (int i = 0; i < n; i++) {
			long local = in.u32();
			long to = in.u64();
			long raw = w.rawId();
			long gid = w.gid();
			if (data != null) {
				w.push(to, 0x23, new Wire.Out().u32(raw).utf8s16(Long.toString(me.id)).u8(protocol).utf8s16(name)
						.utf8s8(name).u32(data.length).u16(duration).u64(fid).bytes(sha1).utf8s8("")
						.u32(World.now()).u64(gid).utf8s8(Long.toString(raw)).u16(0).done());
			}
			o.u8(code).u32(local).u64(gid);
		}
		for (int kind = 0; kind < 2; kind++) {
			int m = in.more() ? in.u16() : 0;
			o.u16(m);
			for (int i = 0; i < m; i++) {
				long local = in.u32();
				World.Room r = w.room(in.u32());
				if (data != null) {
					roomFile(w, me.id, r, protocol, name, name, duration, hash, fid, data);
				}
				o.u8(code).u32(local).u64(w.gid());
			}
		}
		b.note("forward fid " + fid + " to " + n + " user(s)");
		return b.reply(0x100B, o.done());
	}

	/**
	 * A file sent to a multi-person chat or a group (null when unknown), pushed to the other members
	 * as their chat screens read one: in 0x85 pieces in a multi-person chat, whole as 0xA9 in a group.
	 */
	private static void roomFile(World w, long from, World.Room r, int protocol, String subject, String name,
			int duration, byte[] sha1, long fid, byte[] whole) {
		if (r == null) {
			return;
		}
		long raw = w.rawId();
		long gid = w.gid();
		for (long m : r.members) {
			if (m == from) {
				continue;
			}
			if (!"muc".equals(r.kind)) {
				w.push(m, 0xA9, new Wire.Out().u64(gid).u32(raw).u32(r.id).utf8s8(Long.toString(from)).u8(protocol)
						.utf8s16(subject).u32(World.now()).u32(0).utf8s8(name).u32(whole.length).u32(duration * 1000L)
						.u8(sha1.length).bytes(sha1).u8(sha1.length).bytes(sha1).u64(fid).utf8s8("").u32(0).u32(0)
						.u32(whole.length).u32(whole.length).bytes(whole).done());
				continue;
			}
			for (int at = 0; at < whole.length || at == 0; at += PIECE) {
				int end = Math.min(whole.length, at + PIECE);
				w.push(m, 0x85, new Wire.Out().u32(raw).u32(r.id).utf8s8(Long.toString(from)).u8(protocol)
						.utf8s16(subject).utf8s8(name).u32(whole.length).u16(duration).bytes(new byte[16]).u32(at)
						.u32(end).u16(end - at).bytes(Arrays.copyOfRange(whole, at, end)).u32(World.now()).u8(0)
						.u64(gid).done());
			}
		}
	}

	/** Keeps a joined file under its fid and its SHA-1 (hex) for download. */
	static String store(World w, byte[] data) {
		String fid = Long.toString(w.gid());
		w.files.put(fid, data);
		try {
			w.files.put(Wire.hex(MessageDigest.getInstance("SHA-1").digest(data)), data);
		} catch (NoSuchAlgorithmException e) {
			StandInServer.log("file", e.toString());
		}
		return fid;
	}

	/**
	 * 0x35: follow a user; the user hears the request (push 0x35), or, when it had asked first
	 * (follows this one already), that they are friends now (push 0x3A, as an approval).
	 */
	private static Binary.Reply addBuddy(World w, World.User me, Wire.In in, Binary b) {
		long to = in.u64();
		String confirm = in.more() ? in.utf8(in.u8()) : "";
		follow(w, me, to, confirm);
		b.note("add buddy " + me.id + " -> " + to);
		return b.ack(0, "");
	}

	/**
	 * me follows to: to hears the request with its confirm message (push 0x35), or, when it had
	 * asked first, that they are friends now (push 0x3A).
	 */
	private static void follow(World w, World.User me, long to, String confirm) {
		me.follows.add(to);
		if (w.user(to).follows.contains(me.id)) {
			w.push(to, 0x3A, friendsNow(me));
		} else {
			w.push(to, 0x35, new Wire.Out().u64(me.id).utf8s8(confirm).utf8s8(me.nick).utf8s8(me.avatar)
					.utf8s8(me.signature).u32(World.now()).done());
		}
	}

	/** The push 0x3A that tells a user that me is its friend now. */
	private static byte[] friendsNow(World.User me) {
		return new Wire.Out().u64(me.id).utf8s8(me.nick).utf8s8(me.avatar).utf8s8(me.signature).u32(World.now())
				.done();
	}

	/** 0x3A: approve a request; the requester hears it (push 0x3A). */
	private static Binary.Reply approve(World w, World.User me, Wire.In in, Binary b) {
		long who = in.u64();
		me.follows.add(who);
		w.user(who).follows.add(me.id);
		w.push(who, 0x3A, friendsNow(me));
		b.note("approve " + who + " by " + me.id);
		return b.ack(0, "");
	}

	/** 0x39: remove a buddy; the other side hears the new relation (push 0x36). */
	private static Binary.Reply delBuddy(World w, World.User me, Wire.In in, Binary b) {
		long who = in.u64();
		me.follows.remove(who);
		World.User other = w.user(who);
		w.push(who, 0x36, new Wire.Out().str8(Long.toString(me.id)).u8(me.follows.contains(who) ? 1 : 0)
				.u8(other.follows.contains(me.id) ? 1 : 0).done());
		b.note("remove buddy " + who + " by " + me.id);
		return b.ack(0, "");
	}

	/**
	 * 0x38: add by mobile number, as 0x35 adds by id: 0x1038 with the user when it had asked first
	 * (friends now, push 0x3A), else code 2: the request needs a confirm message, and with one it
	 * goes to the user (push 0x35). Code 4 when no one has the number.
	 */
	private static Binary.Reply byMobile(World w, World.User me, Wire.In in, Binary b) {
		String mobile = in.utf8(in.u8());
		String confirm = in.more() ? in.utf8(in.u8()) : null;
		for (World.User u : w.allUsers()) {
			if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
				b.note("add by mobile " + mobile + " -> " + u.id + (confirm == null ? "" : ": " + confirm));
				if (u.follows.contains(me.id)) {
					follow(w, me, u.id, "");
					return b.reply(0x1038, new Wire.Out().u8(0).u64(u.id).utf8s8(u.nick).utf8s8(u.avatar)
							.utf8s8(u.signature).done());
				}
				if (confirm != null) {
					follow(w, me, u.id, confirm);
				}
				return b.reply(0x1038, new Wire.Out().u8(2).done());
			}
		}
		b.note("no user with mobile " + mobile);
		return b.reply(0x1038, new Wire.Out().u8(4).done());
	}

	/**
	 * 0x1E: the phone's mobile numbers, kept; 0x101E names the users who bound one of them (with 1
	 * when this user follows them already), then the microblog-only users, none here.
	 */
	private static Binary.Reply matchContacts(World w, World.User me, Wire.In in, Binary b) {
		int n = in.u16();
		List<World.User> found = new ArrayList<>();
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			String mobile = in.utf8(in.u8());
			me.phoneBook.add(mobile);
			for (World.User u : w.allUsers()) {
				if (mobile.equals(u.mobile) && u.id != me.id) {
					found.add(u);
					numbers.add(mobile);
				}
			}
		}
		Wire.Out o = new Wire.Out().u8(0).u16(found.size());
		for (int i = 0; i < found.size(); i++) {
			World.User u = found.get(i);
			o.utf8s8(numbers.get(i)).u64(u.id).utf8s8(u.nick).utf8s8(u.avatar).u8(me.follows.contains(u.id) ? 1 : 0);
		}
		b.note(me.id + " matched " + found.size() + " of " + n + " phone contact(s)");
		return b.reply(0x101E, o.u16(0).done());
	}

	/** 0x3B: follow many at once. */
	private static Binary.Reply addBatch(World w, World.User me, Wire.In in, Binary b) {
		int n = in.u16();
		for (int i = 0; i < n; i++) {
			me.follows.add(in.u64());
		}
		b.note(me.id + " follows " + n + " more");
		return b.ack(0, "");
	}

	/** 0x40: a new signature, pushed (0x40) to the users who follow this one. */
	private static Binary.Reply signature(World w, World.User me, Wire.In in, Binary b) {
		me.signature = in.utf16(in.u16());
		for (World.User u : w.allUsers()) {
			if (u.follows.contains(me.id) && u.session != null) {
				w.push(u.id, 0x40, new Wire.Out().str8(Long.toString(me.id)).str16(me.signature).done());
			}
		}
		b.note("signature of " + me.id + ": " + me.signature);
		return b.ack(0, "");
	}

	/** 0x14: presence status and its text, pushed (0x14) to the users who follow this one. */
	private static Binary.Reply status(World w, World.User me, Wire.In in, Binary b) {
		me.status = in.u8();
		me.statusText = in.utf16(in.u16());
		for (World.User u : w.allUsers()) {
			if (u.follows.contains(me.id) && u.session != null) {
				// the text twice: as the status text and as the resource the client shows
				w.push(u.id, 0x14, new Wire.Out().u16(1).str16(Long.toString(me.id)).u8(me.status).u16(0)
						.utf8s16(me.statusText).utf8s16(me.statusText).done());
			}
		}
		b.note("status of " + me.id + ": " + me.status + " " + me.statusText);
		return b.ack(0, "");
	}

	/** 0x30: profile fields. */
	private static Binary.Reply userInfo(World.User me, Wire.In in, Binary b) {
		in.utf16(in.u16());
		me.nick = in.utf16(in.u16());
		me.signature = in.utf16(in.u16());
		int gender = in.u8();
		me.gender = gender == 1 ? "f" : gender == 2 ? "m" : "n";
		in.u16();
		me.city = in.utf16(in.u8());
		me.note = in.utf16(in.u16());
		b.note("profile of " + me.id + ": " + me.nick);
		return b.ack(0, "");
	}

	/** A user's profile (getProfileParser), with its numeric id after it for SearchFavsByIdParser. */
	private static byte[] profile(World.User u, boolean withId) {
		Wire.Out o = new Wire.Out().u8(0).str16(u.nick).str16(u.signature).str16(u.city)
				.u8("f".equals(u.gender) ? 1 : "m".equals(u.gender) ? 2 : 0).str16(u.note).str16(u.avatar);
		if (withId) {
			o.u32(u.id);
		}
		return o.done();
	}

	private Family() {
	}
}
