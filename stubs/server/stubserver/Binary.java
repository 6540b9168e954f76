/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * The binary commands: each request gets exactly one reply, in the command and body layout the
 * client's parser for that reply reads (parser/bodyparser/BodyParserFactory).
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Binary {

	static final class Reply {
		final int cmd;
		final long transId;
		final byte[] body;
		final String note;

		Reply(int cmd, long transId, byte[] body, String note) {
			this.cmd = cmd;
			this.transId = transId;
			this.body = body;
			this.note = note;
		}
	}

	private final World world;
	private long transId;
	private int cmd;
	private World.User user;
	private String note = "";

	Binary(World world) {
		this.world = world;
	}

	Reply handle(int cmd, String sid, long transId, byte[] body) {
		this.transId = transId;
		this.cmd = cmd;
		this.user = world.bySession(sid);
		this.note = "";
		StandInServer.log("tcp <-", String.format("0x%04x tid=%d len=%d user=%s", cmd, transId, body.length,
				user == null ? "-" : Long.toString(user.id)));
		Wire.In in = new Wire.In(body);
		try {
			switch (cmd) {
			case 0x07:
			case 0x06:
				return login(cmd, in);
			case 0x04:
				return ping(in);
			}
			if (user == null) {
				note = "unknown session " + sid;
				return reply(0x1102, new byte[0]);
			}
			switch (cmd) {
			case 0x01:
			case 0x10:
				return bind(in);
			case 0x0A:
				note = "logout " + user.id;
				world.logout(user);
				return ack(0, "");
			case 0x02:
				return text(in);
			case 0x50:
				return status(in);
			case 0x54:
				return typing(in);
			case 0x41:
				user.syncs++;
				note = "sync type " + in.u8() + " from " + user.id;
				return ack(0, "");
			case 0x20:
				user.presence.add(in.u8());
				note = "user " + user.id + " presence " + user.presence;
				return ack(0, "");
			default:
				return Family.handle(world, user, cmd, in, this);
			}
		} catch (RuntimeException e) {
			note = "bad body for 0x" + Integer.toHexString(cmd) + ": " + e;
			return ack(1, "bad request");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return reply(0x1003, new Wire.Out().u8(0).done());
		}
	}

	Reply reply(int cmd, byte[] body) {
		return new Reply(cmd, transId, body, note);
	}

	void note(String text) {
		note = text;
	}

	/**
	 * The general answer 0x1000 (RespCodeParser: code, time, id, message), followed by what
	 * BinaryParser reads after it for the request's command: a time for 0x3B, 0x89, 0x8A and 0xA4;
	 * a time, a global id and a message for 0xA2; a time and a global id for 0xA3, 0xA5, 0xA6,
	 * 0xA7, 0xAC, 0xAF and 0xB4.
	 */
	Reply ack(int code, String msg) {
		Wire.Out o = new Wire.Out().u8(code).u32(World.now()).u64(0).utf8s16(msg);
		switch (cmd) {
		case 0x3B:
		case 0x89:
		case 0x8A:
		case 0xA4:
			o.u32(World.now());
			break;
		case 0xA2:
			o.u32(World.now()).u64(world.gid()).utf8s16(msg);
			break;
		case 0xA3:
		case 0xA5:
		case 0xA6:
		case 0xA7:
		case 0xAC:
		case 0xAF:
		case 0xB4:
			o.u32(World.now()).u64(world.gid());
			break;
		}
		return reply(0x1000, o.done());
	}

	/**
	 * 0x07 / 0x06: any account is accepted; the device (IMEI, UTF-16LE in 0x07 and UTF-8 in the
	 * token login 0x06) keeps its user id.
	 */
	private Reply login(int cmd, Wire.In in) {
		in.u8();
		int len = in.u16();
		String device = cmd == 0x07 ? in.utf16(len) : in.utf8(len);
		World.User u = world.login(device);
		note = "login device=" + device + " -> user " + u.id + " session " + u.session;
		return reply(0x1001, new Wire.Out().u8(0).str16(u.session).str8(Long.toString(u.id)).done());
	}

	/** 0x01: bind answers 0x1006 with the poll time-out in seconds. */
	private Reply bind(Wire.In in) {
		in.u8();
		int major = in.u8();
		int minor = in.u8();
		int build = in.u16();
		in.u8();
		String model = in.utf16(in.u16());
		note = "bind user " + user.id + " version " + major + "." + minor + "." + build + " model " + model;
		return reply(0x1006, new Wire.Out().u8(0).u16(Family.POLL_TIMEOUT).done());
	}

	/** 0x04: held until there is a push for the user, else an idle 0x1003 after its TimeOut. */
	private Reply ping(Wire.In in) throws InterruptedException {
		long ack = in.u32();
		int timeout = in.u16();
		if (user == null) {
			note = "ping with unknown session";
			return reply(0x1102, new byte[0]);
		}
		StandInServer.log("ping", "user " + user.id + " ack=" + ack + " holds up to " + timeout + " s");
		World.Push p = world.takePush(user, timeout);
		if (p == null) {
			note = "idle for user " + user.id;
			return reply(0x1003, new Wire.Out().u8(0).done());
		}
		if (p.msg != null) {
			// delivered: the sender hears status 2 for its message
			world.push(p.msg.from, 0x50, statusBody(user.id, 2, new long[] {p.msg.fromLocalId}));
		}
		note = String.format("push 0x%04x to user %d", p.cmd, user.id);
		synchronized (user) {
			return new Reply(p.cmd, ++user.pushSeq, p.body, note);
		}
	}

	/** 0x02: a one-to-one text; 0x100C and push 0x51 to the sender, push 0x0002 to the recipient. */
	private Reply text(Wire.In in) {
		long localId = in.u32();
		String to = in.utf16(in.u16());
		String text = in.utf16(in.u16());
		long toId = Family.id(to);
		World.Msg m = world.newMsg(user.id, localId, toId, text);
		// the sender learns the text's global id (push 0x51: the address, its local id, the global id, the mid)
		world.push(user.id, 0x51, new Wire.Out().str8(to).u64(localId).u64(m.gid).str8(Long.toString(m.rawId)).done());
		if (!world.user(toId).blocked.contains(user.id)) {
			world.push(toId, new World.Push(0x02, textPush(m), m));
		}
		note = "text " + user.id + " -> " + toId + " raw " + m.rawId + ": " + text;
		return reply(0x100C, sendResp(0, localId, 0, 0));
	}

	static byte[] sendResp(int code, long localId, long progress, long size) {
		return new Wire.Out().u8(code).u32(localId).u32(progress).u32(size).u8(0).u32(World.now()).done();
	}

	static byte[] textPush(World.Msg m) {
		return new Wire.Out().u32(m.rawId).str16(Long.toString(m.from)).str16(m.text).u32(m.time).u64(m.gid)
				.str8(Long.toString(m.rawId)).u32(0).done();
	}

	static byte[] statusBody(long who, int status, long[] ids) {
		Wire.Out o = new Wire.Out().str8(Long.toString(who)).u8(status).u16(ids.length);
		for (long id : ids) {
			o.u32(id);
		}
		return o.u32(World.now()).done();
	}

	/** 0x50: read (3) or delivered (2) status of received messages, relayed to their senders. */
	private Reply status(Wire.In in) {
		String peer = in.utf16(in.u8());
		int status = in.u8();
		int count = in.u16();
		Map<Long, List<Long>> bySender = new HashMap<>();
		for (int i = 0; i < count; i++) {
			World.Msg m = world.msg(in.u32());
			if (m != null && m.to == user.id) {
				bySender.computeIfAbsent(m.from, k -> new ArrayList<>()).add(m.fromLocalId);
			}
		}
		for (Map.Entry<Long, List<Long>> e : bySender.entrySet()) {
			long[] ids = e.getValue().stream().mapToLong(Long::longValue).toArray();
			world.push(e.getKey(), 0x50, statusBody(user.id, status, ids));
		}
		note = "status " + status + " from " + user.id + " about " + count + " message(s) of " + peer;
		return ack(0, "");
	}

	/** 0x54: typing, pushed to the user being typed to with the typer's id. */
	private Reply typing(Wire.In in) {
		long to = in.u64();
		world.push(to, 0x54, new Wire.Out().u64(user.id).done());
		note = "typing " + user.id + " -> " + to;
		return ack(0, "");
	}
}
