/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * The HTTP API: the entrance, offline messages, the JSON endpoints the app's request builders
 * call, and file upload and download.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

final class Api {

	/** One request: its path, query and form fields, and the user its ssid names. */
	static final class Req {
		final String method;
		final String path;
		final Map<String, String> p = new HashMap<>();
		final byte[] body;
		final String contentType;
		World.User user;

		Req(String method, String path, byte[] body, String contentType) {
			this.method = method;
			this.path = path;
			this.body = body;
			this.contentType = contentType == null ? "" : contentType;
		}

		String get(String k, String def) {
			String v = p.get(k);
			return v == null ? def : v;
		}

		long num(String k) {
			return Family.id(get(k, "0"));
		}
	}

	private final World world;
	private final HttpServer server;
	private final int port;

	Api(World world, InetSocketAddress addr) throws IOException {
		this.world = world;
		server = HttpServer.create(addr, 50);
		server.createContext("/", this::exchange);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-http");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		port = server.getAddress().getPort();
	}

	int port() {
		return port;
	}

	void stop() {
		server.stop(0);
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), readAll(ex.getRequestBody()),
					ex.getRequestHeaders().getFirst("Content-Type"));
			form(r.p, ex.getRequestURI().getRawQuery());
			if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
				form(r.p, new String(r.body, StandardCharsets.UTF_8));
			} else if (r.contentType.startsWith("multipart/form-data")) {
				multipart(r);
			}
			String ssid = r.p.get("ssid");
			r.user = ssid == null ? null : world.bySession(ssid);
			StandInServer.log("http <-", r.method + " " + r.path + " " + r.p.keySet() + " user="
					+ (r.user == null ? "-" : Long.toString(r.user.id)) + " body=" + r.body.length);
			byte[] file = download(r);
			if (file != null) {
				send(ex, 200, "application/octet-stream", file, r.path + " file " + file.length + " bytes");
				return;
			}
			String json = Json.write(Http.route(world, r, port));
			send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8),
					r.path + " " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
		} catch (RuntimeException e) {
			StandInServer.log("http", "failed: " + e);
			send(ex, 500, "application/json", "{\"code\":1}".getBytes(StandardCharsets.UTF_8), e.toString());
		}
	}

	/** A GET naming a stored file by fid or sha1 gets the file back. */
	private byte[] download(Req r) {
		if (!"GET".equals(r.method)) {
			return null;
		}
		for (String k : new String[] {"fid", "sha1", "id"}) {
			String v = r.p.get(k);
			if (v != null && world.files.containsKey(v)) {
				return world.files.get(v);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String note) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
		StandInServer.log("http ->", status + " " + note);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			o.write(buf, 0, n);
		}
		return o.toByteArray();
	}

	private static void form(Map<String, String> p, String q) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				p.put(k, v);
			}
		}
	}

	/**
	 * Text parts become fields; a file part is stored and its fid put under the part's name, the
	 * fids of several parts of one name joined by commas in the order the request gives them.
	 */
	private void multipart(Req r) {
		int b = r.contentType.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String all = new String(r.body, StandardCharsets.ISO_8859_1);
		List<String> parts = new ArrayList<>();
		int at = all.indexOf(boundary);
		while (at >= 0) {
			int next = all.indexOf(boundary, at + boundary.length());
			if (next < 0) {
				break;
			}
			parts.add(all.substring(at + boundary.length(), next));
			at = next;
		}
		for (String part : parts) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String data = part.substring(headEnd + 4);
			if (data.endsWith("\r\n")) {
				data = data.substring(0, data.length() - 2);
			}
			String name = attr(head, "name");
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) {
				String fid = Long.toString(world.gid());
				world.files.put(fid, bytes);
				r.p.merge(name == null ? "file" : name, fid, (a, z) -> a + "," + z);
				r.p.put("fid", fid);
				StandInServer.log("http", "stored file " + attr(head, "filename") + " as fid " + fid + " (" + bytes.length + " bytes)");
			} else if (name != null) {
				r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(key + "=\"");
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 2;
		return head.substring(s, head.indexOf('"', s));
	}
}
