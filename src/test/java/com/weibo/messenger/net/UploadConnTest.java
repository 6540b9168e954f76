/*
 * Runs UploadConn jobs from a live WeiyouService against a JDK HttpServer on a free port of
 * 127.0.0.1. The handler records each request line and body, then answers with fixed JSON chosen
 * by path. setUp points the service's PerfRunningInfo preferences at that server and waits until
 * the connection controller exists. Each test starts a job through the controller and polls with
 * await, which also runs the main looper, until the service's preferences or tables show the
 * result. It then checks what the server received.
 */
package com.weibo.messenger.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weibo.messenger.service.WeiyouService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTP jobs through UploadConn against a small server on 127.0.0.1 that answers as the messaging
 * server does.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadConnTest {

	private HttpServer server;
	private String api;
	/**
	 * These are written on the server's handler thread and read on the test thread, so both are
	 * concurrent collections.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Keyed by path only, so a later request to the same path replaces the earlier body.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private WeiyouService service;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", this::answer);
		server.start();
		int port = server.getAddress().getPort();
		// api is the address the entrance reply hands out, and the one the entrance test later
		// expects in HostApiAddr.
		api = "http://127.0.0.1:" + port;
		// Every host setting starts at "localhost", so the entrance's answer shows in both.
		RuntimeEnvironment.getApplication().getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE)
				.edit().putString("HostAddr", "localhost")
				.putString("HostApiAddr", "http://localhost:" + port)
				.putString("EntranceUrl", "http://localhost:" + port + "/entrance")
				.putString("HostActivationAddr", "localhost:" + port)
				.putString("MyWeiboId", "1001")
				.commit();
		// create() starts the service. Every job goes through its connection controller, so await
		// holds the test until that exists.
		service = Robolectric.buildService(WeiyouService.class).create().get();
		await(() -> service.getConnectionController() != null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		// The full URI, query included, is recorded so a test can match the exact request line.
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		bodies.put(path, readAll(ex.getRequestBody()));
		String reply;
		if (path.equals("/entrance")) {
			reply = "{\"server\":\"127.0.0.1\",\"api_server\":\"" + api + "\"}";
		} else if (path.equals("/relations/contacts")) {
			reply = "{\"code\":0,\"friends\":[{\"uid\":\"2001\",\"name\":\"Ann\",\"avatar\":\"\",\"remark\":\"\"}],"
					+ "\"blocks\":{\"is_friend\":[],\"not_friend\":[]},\"muc_lists\":[],\"groups\":[]}";
		} else if (path.equals("/accounts/avatar")) {
			reply = "{\"code\":0,\"avatar_large\":\"" + api + "/avatars/1001.jpg\"}";
		} else {
			reply = "{\"code\":0}";
		}
		byte[] out = reply.getBytes("UTF-8");
		// A fixed length equal to the UTF-8 byte count lets the client see where the body ends
		// without chunked encoding.
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	@Test
	public void entranceQuerySetsBothHosts() throws Exception {
		service.getConnectionController().notifyServerToQueryEntrance();

		await(() -> api.equals(service.mRunnings.getString("HostApiAddr", "")));
		assertEquals("127.0.0.1", service.mRunnings.getString("HostAddr", ""));
		// The query string is matched exactly, so the entrance request must carry an empty account
		// parameter. On failure the message prints every recorded request.
		assertTrue(requests.toString(), requests.contains("GET /entrance?account="));
	}

	@Test
	public void contactsListIsStored() throws Exception {
		ContentValues cv = new ContentValues();
		// The test expects action 78 to fetch /relations/contacts and store its one friend, 2001,
		// with the name the reply gives.
		cv.put("ActionType", 78);
		cv.put("ClearFavorites", false);
		service.getConnectionController().launchUploader(cv);

		await(() -> {
			Cursor c = service.getAllTables().weiFavsTable.query(new String[] { "nick" }, "weiboid=?",
					new String[] { "2001" }, null);
			boolean found = c.moveToFirst() && "Ann".equals(c.getString(0));
			c.close();
			return found;
		});
	}

	@Test
	public void avatarIsUploaded() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new_avatar.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write("JPEGDATA".getBytes("UTF-8"));
		out.close();
		ContentValues cv = new ContentValues();
		cv.put("ActionType", 32);
		cv.put("UserAvatarPath", picture.getAbsolutePath());
		service.getConnectionController().launchUploader(cv);

		// Done when UserAvatarId holds the avatar_large URL from the reply, api +
		// "/avatars/1001.jpg". The 1001 there matches the MyWeiboId set in setUp.
		await(() -> (api + "/avatars/1001.jpg").equals(service.mUserInfo.getString("UserAvatarId", "")));
		String body = new String(bodies.get("/accounts/avatar"), "UTF-8");
		// The upload must be multipart with the file under the form field named image, carrying
		// the eight bytes written above.
		assertTrue(body, body.contains("name=\"image\"") && body.contains("JPEGDATA"));
		// After the upload the stored UserAvatarPath must name a file that exists.
		assertTrue(new File(service.mUserInfo.getString("UserAvatarPath", "")).exists());
	}

	/** Runs the main looper until done holds; the HTTP work runs on the app's own threads. */
	private void await(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of 50 ms, about ten seconds, before the final check fails with "timed
		// out".
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies the stream 4096 bytes at a time until read reports no more.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
