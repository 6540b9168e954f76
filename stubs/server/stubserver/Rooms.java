/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * Multi-person chats (binary 0x80-0x8A), groups (0xA2-0xB4) and grid chats (0xC1, 0xC2, 0xC6):
 * each request changes the room kept in memory, gets its reply, and the members hear the push
 * the client's parser for that command reads.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Rooms {

	static Binary.Reply muc(World w, World.User me, int cmd, Wire.In in, Binary b) {
		if (cmd == 0x80) {
			String subject = in.utf8(in.u16());
			int n = in.u16();
			World.Room r = w.newRoom("muc", subject, me.id);
			List<Long> invited = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				invited.add(Family.id(in.utf8(in.u8())));
			}
			r.members.addAll(invited);
			r.privacy = in.more() ? in.u8() : 0;
			// the invitation names the inviter apart from the invited
			Wire.Out push = new Wire.Out().u32(r.id).utf8s8(Long.toString(me.id)).utf8s16(subject).u32(World.now());
			members(w, invited, push).u8(r.privacy).utf8s8("");
			others(w, r, me.id, 0x80, push.done());
			b.note("muc " + r.id + " created by " + me.id + " with " + r.members);
			return b.reply(0x1080, new Wire.Out().u8(0).u32(r.id).u32(World.now()).utf8s8("").done());
		}
		long local = cmd == 0x84 || cmd == 0x85 ? in.u32() : 0;
		long mucId = in.u32();
		World.Room r = w.room(mucId);
		if (r == null) {
			b.note("no muc " + mucId);
			return cmd == 0x84 || cmd == 0x85 ? b.reply(0x1084, new Wire.Out().u8(4).u32(local).u32(World.now()).u64(0).done())
					: b.ack(4, "not exists");
		}
		long now = World.now();
		switch (cmd) {
		case 0x81:
			r.subject = in.utf8(in.u16());
			others(w, r, me.id, 0x81, new Wire.Out().u32(r.id).utf8s8(Long.toString(me.id)).utf8s16(r.subject).u32(now).done());
			b.note("muc " + r.id + " subject " + r.subject);
			return b.reply(0x1081, new Wire.Out().u8(0).u32(now).done());
		case 0x82: {
			int n = in.u16();
			List<Long> added = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				added.add(Family.id(in.utf8(in.u8())));
			}
			r.members.addAll(added);
			// the push names the ones added, as the members' screens tell who joined
			Wire.Out push = new Wire.Out().u32(r.id).utf8s8(Long.toString(me.id)).utf8s16(r.subject).u32(now);
			others(w, r, me.id, 0x82, members(w, added, push).done());
			b.note("muc " + r.id + " members " + r.members);
			return b.reply(0x1082, new Wire.Out().u8(0).u32(now).done());
		}
		case 0x83:
			r.members.remove(me.id);
			others(w, r, me.id, 0x83, new Wire.Out().u32(r.id).utf8s8(Long.toString(me.id)).u32(now).done());
			b.note(me.id + " left muc " + r.id);
			return b.reply(0x1083, new Wire.Out().u8(0).u32(now).done());
		case 0x84: {
			String text = in.utf8(in.u16());
			long gid = say(w, me, r, local, text);
			b.note("muc " + r.id + " text from " + me.id + ": " + text);
			return b.reply(0x1084, new Wire.Out().u8(0).u32(local).u32(now).u64(gid).done());
		}
		case 0x85: {
			int protocol = in.u8();
			String subject = in.utf8(in.u16());
			String name = in.utf8(in.u8());
			long size = in.u32();
			int duration = in.u16();
			in.bytes(16);
			long first = in.u32();
			long last = in.u32();
			byte[] piece = in.bytes(in.u16());
			byte[] whole = w.addPiece(me.id, local, first, piece, last, size);
			long gid = w.gid();
			if (whole != null) {
				Family.store(w, whole);
				long raw = w.rawId();
				for (int at = 0; at < whole.length || at == 0; at += 32768) {
					int end = Math.min(whole.length, at + 32768);
					byte[] data = Arrays.copyOfRange(whole, at, end);
					others(w, r, me.id, 0x85, new Wire.Out().u32(raw).u32(r.id).utf8s8(Long.toString(me.id)).u8(protocol)
							.utf8s16(subject).utf8s8(name).u32(whole.length).u16(duration).bytes(new byte[16]).u32(at)
							.u32(end).u16(data.length).bytes(data).u32(now).u8(0).u64(gid).done());
					if (end >= whole.length) {
						break;
					}
				}
			}
			b.note("muc big message piece " + first + "-" + last + " of " + size);
			return b.reply(0x1084, new Wire.Out().u8(0).u32(local).u32(now).u64(gid).done());
		}
		case 0x86:
			receipts(w, me, r, in, 0x86);
			b.note("muc " + r.id + " receipts from " + me.id);
			return b.ack(0, "");
		case 0x87:
			others(w, r, me.id, 0x87, who(new Wire.Out().u32(r.id), me).u32(now).done());
			b.note("muc " + r.id + " shared by " + me.id);
			return b.ack(0, "");
		case 0x88:
			r.privacy = in.u8();
			others(w, r, me.id, 0x88, who(new Wire.Out().u32(r.id).u8(r.privacy), me).u32(now).done());
			b.note("muc " + r.id + " privacy " + r.privacy);
			return b.ack(0, "");
		case 0x89:
			r.members.add(me.id);
			others(w, r, me.id, 0x89, who(new Wire.Out().u32(r.id), me).u32(now).done());
			b.note(me.id + " joined muc " + r.id);
			return b.ack(0, "");
		default: {
			World.User gone = w.user(in.u64());
			others(w, r, me.id, 0x8A, who(new Wire.Out().u32(r.id), gone).u64(me.id).u32(now).done());
			r.members.remove(gone.id);
			b.note(gone.id + " removed from muc " + r.id);
			return b.ack(0, "");
		}
		}
	}

	static Binary.Reply group(World w, World.User me, int cmd, Wire.In in, Binary b) {
		if (cmd == 0xA3) {
			int code = in.u8();
			World.Room r = w.room(in.u32());
			String note = in.utf8(in.u16());
			World.User who = w.user(in.u64());
			if (r != null) {
				if (code == 0) {
					join(w, r, who);
				}
				w.push(who.id, 0xA3, who(groupHead(new Wire.Out().u8(code).u32(r.id).utf8s16(note), r), who).u32(World.now())
						.done());
			}
			b.note("group apply of " + who.id + " answered " + code);
			return b.ack(0, "");
		}
		if (cmd == 0xA5) {
			int code = in.u8();
			World.Room r = w.room(in.u32());
			if (r != null) {
				if (code == 0) {
					join(w, r, me);
				}
				w.push(r.owner, 0xA5, who(groupHead(new Wire.Out().u8(code).u32(r.id), r), me).u32(World.now()).done());
			}
			b.note("group invitation answered " + code + " by " + me.id);
			return b.ack(0, "");
		}
		if (cmd == 0xC6) {
			in.u8();
		}
		long first = in.u32();
		boolean message = cmd == 0xA8 || cmd == 0xA9 || cmd >= 0xC1;
		long local = message ? first : 0;
		World.Room r = w.room(message ? in.u32() : first);
		if (r == null) {
			b.note("no group " + (message ? "" : Long.toString(first)));
			return message ? b.reply(0x10A8, new Wire.Out().u8(4).u32(local).u64(0).u8(0).u32(World.now()).done())
					: b.ack(4, "not exists");
		}
		long now = World.now();
		switch (cmd) {
		case 0xA2: {
			String note = in.utf8(in.u16());
			Wire.Out push = who(new Wire.Out().u32(r.id), me).utf8s16(note).u32(now);
			w.push(r.owner, 0xA2, push.done());
			for (long a : r.admins) {
				w.push(a, 0xA2, push.done());
			}
			b.note(me.id + " applies to group " + r.id);
			return b.ack(0, "");
		}
		case 0xA4: {
			int n = in.u16();
			for (int i = 0; i < n; i++) {
				long to = in.u64();
				w.push(to, 0xA4, who(groupHead(new Wire.Out().u32(r.id), r), me).u32(now).done());
			}
			b.note(me.id + " invites " + n + " to group " + r.id);
			return b.ack(0, "");
		}
		case 0xA6:
			r.members.remove(me.id);
			others(w, r, me.id, 0xA6, who(new Wire.Out().u32(r.id).u64(w.gid()), me).u32(now).done());
			b.note(me.id + " left group " + r.id);
			return b.ack(0, "");
		case 0xA7: {
			World.User gone = w.user(in.u64());
			others(w, r, me.id, 0xA7, who(who(new Wire.Out().u32(r.id).u64(w.gid()), gone), me).u32(now).done());
			r.members.remove(gone.id);
			b.note(gone.id + " removed from group " + r.id);
			return b.ack(0, "");
		}
		case 0xA8:
		case 0xC1:
		case 0xC6: {
			String text = in.utf8(in.u16());
			long gid = say(w, me, r, local, text);
			b.note(r.kind + " " + r.id + " text from " + me.id + ": " + text);
			return b.reply(0x10A8, new Wire.Out().u8(0).u32(local).u64(gid).u8(0).u32(now).done());
		}
		case 0xA9:
		case 0xC2: {
			int protocol = in.u8();
			String subject = in.utf8(in.u16());
			String name = in.utf8(in.u8());
			long size = in.u32();
			long duration = in.u32();
			String sha1 = Wire.hex(in.bytes(in.u8()));
			String packetSha1 = Wire.hex(in.bytes(in.u8()));
			long from = in.u32();
			long last = in.u32();
			byte[] piece = in.bytes(in.u16());
			byte[] whole = w.addPiece(me.id, local, from, piece, last, size);
			long gid = w.gid();
			if (whole != null) {
				String fid = Family.store(w, whole);
				long raw = w.rawId();
				others(w, r, me.id, cmd, new Wire.Out().u64(gid).u32(raw).u32(r.id).utf8s8(Long.toString(me.id)).u8(protocol)
						.utf8s16(subject).u32(now).u32(0).utf8s8(name).u32(whole.length).u32(duration)
						.u8(sha1.length() / 2).bytes(hexBytes(sha1)).u8(packetSha1.length() / 2).bytes(hexBytes(packetSha1))
						.u64(Family.id(fid)).utf8s8("").u32(0).u32(0).u32(whole.length).u32(whole.length).bytes(whole).done());
			}
			b.note(r.kind + " " + r.id + " big message piece " + from + "-" + last + " of " + size);
			return b.reply(0x10A8, new Wire.Out().u8(0).u32(local).u64(gid).u8(0).u32(now).done());
		}
		case 0xAB:
			receipts(w, me, r, in, 0xAB);
			b.note("group " + r.id + " receipts from " + me.id);
			return b.ack(0, "");
		case 0xAC:
			others(w, r, me.id, 0xAC, who(new Wire.Out().u32(r.id).u64(w.gid()), me).u32(now).done());
			b.note("group " + r.id + " shared by " + me.id);
			return b.ack(0, "");
		case 0xAF:
			others(w, r, me.id, 0xAF, new Wire.Out().u32(r.id).u64(w.gid()).utf8s8(r.subject).utf8s8("").u32(now).u64(me.id)
					.utf8s16("").done());
			w.removeRoom(r.id);
			b.note("group " + r.id + " dismissed by " + me.id);
			return b.ack(0, "");
		default: {
			World.User u = w.user(in.u64());
			int role = in.u8();
			if (role == 0) {
				r.admins.remove(u.id);
			} else {
				r.admins.add(u.id);
			}
			others(w, r, me.id, 0xB4, who(who(new Wire.Out().u32(r.id).u64(w.gid()).u8(role), me), u).u32(now).done());
			b.note("group " + r.id + " role of " + u.id + " set to " + role);
			return b.ack(0, "");
		}
		}
	}

	/** A text said in a room, pushed to the other members; returns its global id. */
	static long say(World w, World.User me, World.Room r, long local, String text) {
		World.Msg m = w.roomSay(r.id, me.id, local, text);
		byte[] body;
		int cmd;
		if ("muc".equals(r.kind)) {
			cmd = 0x84;
			body = new Wire.Out().u32(m.rawId).u32(r.id).utf8s8(Long.toString(me.id)).utf8s16(text).u32(m.time).u64(m.gid)
					.u8(0).done();
		} else {
			cmd = "grid".equals(r.kind) ? 0xC1 : 0xA8;
			body = new Wire.Out().u64(m.gid).u32(m.rawId).u32(r.id).utf8s8(Long.toString(me.id)).u8(0).utf8s16(text)
					.u32(m.time).done();
		}
		others(w, r, me.id, cmd, body);
		return m.gid;
	}

	/** Read receipts in a room (0x86 with 32-bit ids, 0xAB with 64-bit ids), relayed to senders. */
	private static void receipts(World w, World.User me, World.Room r, Wire.In in, int cmd) {
		int n = in.u16();
		for (int i = 0; i < n; i++) {
			if (cmd == 0x86) {
				in.utf8(in.u8());
			} else {
				in.u64();
			}
			int status = in.u8();
			int count = in.u16();
			Map<Long, List<Long>> bySender = new HashMap<>();
			for (int j = 0; j < count; j++) {
				long id = cmd == 0x86 ? in.u32() : in.u64();
				World.Msg sent = w.roomMsg(id);
				if (sent != null) {
					bySender.computeIfAbsent(sent.from, k -> new ArrayList<>()).add(cmd == 0x86 ? sent.fromLocalId : id);
				}
			}
			for (Map.Entry<Long, List<Long>> e : bySender.entrySet()) {
				Wire.Out o = new Wire.Out().u32(r.id).u16(1);
				if (cmd == 0x86) {
					o.utf8s8(Long.toString(me.id));
				} else {
					o.u64(me.id);
				}
				o.u8(status).u16(e.getValue().size());
				for (long id : e.getValue()) {
					if (cmd == 0x86) {
						o.u32(id);
					} else {
						o.u64(id);
					}
				}
				w.push(e.getKey(), cmd, o.done());
			}
		}
	}

	static void join(World w, World.Room r, World.User u) {
		r.members.add(u.id);
		for (long m : r.members) {
			w.push(m, 0xAD, who(new Wire.Out().u32(r.id).u64(w.gid()), u).u32(World.now()).done());
		}
	}

	private static Wire.Out members(World w, Collection<Long> ids, Wire.Out o) {
		o.u16(ids.size());
		for (long m : ids) {
			World.User u = w.user(m);
			o.utf8s8(Long.toString(u.id)).utf8s8(u.nick).utf8s8(u.avatar);
		}
		return o;
	}

	/** A user as the group pushes carry one: id, name, avatar. */
	private static Wire.Out who(Wire.Out o, World.User u) {
		return o.u64(u.id).utf8s8(u.nick).utf8s8(u.avatar);
	}

	private static Wire.Out groupHead(Wire.Out o, World.Room r) {
		return o.utf8s8(r.subject).utf8s8("");
	}

	private static void others(World w, World.Room r, long me, int cmd, byte[] body) {
		for (long m : new ArrayList<>(r.members)) {
			if (m != me) {
				w.push(m, cmd, body);
			}
		}
	}

	private static byte[] hexBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private Rooms() {
	}
}
