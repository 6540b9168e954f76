/*
 * Stand-in messaging server written for this project's runs and tests; it is not the real
 * server. It listens on 127.0.0.1 only: the binary protocol over TCP (default port 8081) and the
 * HTTP API (default port 8080), and keeps everything in memory.
 *
 * Start: java -cp target/classes stubserver.StandInServer [httpPort] [tcpPort]
 * From a test: StandInServer.start(httpPort, tcpPort) ... stop().
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInServer {

	private final World world = new World();
	private final ServerSocket tcp;
	private final Api api;
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private volatile boolean stopped;

	private StandInServer(int httpPort, int tcpPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(local, tcpPort));
		api = new Api(world, new InetSocketAddress(local, httpPort));
	}

	/** Starts both listeners on 127.0.0.1 and returns at once. */
	public static StandInServer start(int httpPort, int tcpPort) throws IOException {
		StandInServer s = new StandInServer(httpPort, tcpPort);
		Thread t = new Thread(s::acceptLoop, "stand-in-tcp");
		t.setDaemon(true);
		t.start();
		log("start", "HTTP 127.0.0.1:" + s.api.port() + ", TCP 127.0.0.1:" + s.tcp.getLocalPort());
		return s;
	}

	/** The TCP port it listens on (the one asked for, or the one given for 0). */
	public int tcpPort() {
		return tcp.getLocalPort();
	}

	public void stop() {
		stopped = true;
		try {
			tcp.close();
		} catch (IOException e) {
			log("stop", e.toString());
		}
		synchronized (open) {
			for (Socket s : open) {
				try {
					s.close();
				} catch (IOException e) {
					log("stop", e.toString());
				}
			}
		}
		api.stop();
		log("stop", "stopped");
	}

	/**
	 * For tests of the client's relogin: closes every client connection as a dropped network
	 * would, and keeps listening and keeps what the world knows.
	 */
	public void dropConnections() {
		world.endPings();
		synchronized (open) {
			for (Socket s : open) {
				try {
					s.close();
				} catch (IOException e) {
					log("drop", e.toString());
				}
			}
		}
		log("drop", "connections closed");
	}

	/** For tests of the client's presence: what the user's app told, in order (1 background, 0 front). */
	public List<Integer> presence(long userId) {
		return new ArrayList<>(world.user(userId).presence);
	}

	/** For tests of the server's sync request: asks the user's app to sync (0x102, type 1). */
	public void requestSync(long userId) {
		world.push(userId, 0x102, new Wire.Out().u8(1).done());
	}

	/** For tests of the server's sync request: how many syncs (0x41) the user's app asked for. */
	public int syncs(long userId) {
		return world.user(userId).syncs;
	}

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		start(httpPort, tcpPort);
	}

	static synchronized void log(String what, String text) {
		System.out.println(LocalTime.now() + " [stand-in] " + what + " " + text);
	}

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket s = tcp.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in-conn-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!stopped) {
					log("tcp", "accept failed: " + e);
				}
			}
		}
	}

	/** One request PDU in, exactly one reply PDU out, until the client closes. */
	private void serve(Socket s) {
		Binary binary = new Binary(world);
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				int lo = in.read();
				if (lo < 0) {
					break;
				}
				byte[] hi = Wire.readFully(in, 1);
				int cmd = lo | (hi[0] & 0xFF) << 8;
				String sid = readSessionId(in, cmd);
				Wire.In head = new Wire.In(Wire.readFully(in, 8));
				long transId = head.u32();
				int len = (int) head.u32();
				byte[] body = Wire.readFully(in, len);
				Binary.Reply r = binary.handle(cmd, sid, transId, body);
				byte[] pdu = new Wire.Out().u16(r.cmd).u32(r.transId).u32(r.body.length).bytes(r.body).done();
				out.write(pdu);
				out.flush();
				log("tcp ->", String.format("0x%04x tid=%d len=%d %s", r.cmd, r.transId, r.body.length, r.note));
			}
		} catch (IOException e) {
			if (!stopped) {
				log("tcp", "connection " + s.getPort() + " ended: " + e);
			}
		} finally {
			open.remove(s);
		}
	}

	/**
	 * Every command carries the 36-character session id as UTF-8, except the ping (0x04), which
	 * carries it as 16 bytes: the 32 hex digits of the id, dashes dropped, two to a byte in the
	 * order written. A ping that still sends the 36 characters is read too; either way the id
	 * comes back in a form World.bySession knows.
	 */
	private static String readSessionId(InputStream in, int cmd) throws IOException {
		if (cmd != 0x04) {
			return new String(Wire.readFully(in, 36), "UTF-8");
		}
		byte[] first = Wire.readFully(in, 16);
		if (first[8] == '-' && first[13] == '-' && isUuidText(first)) {
			return new String(first, "UTF-8") + new String(Wire.readFully(in, 20), "UTF-8");
		}
		return Wire.hex(first);
	}

	private static boolean isUuidText(byte[] b) {
		for (byte x : b) {
			if (!(x == '-' || x >= '0' && x <= '9' || x >= 'a' && x <= 'f' || x >= 'A' && x <= 'F')) {
				return false;
			}
		}
		return true;
	}
}
