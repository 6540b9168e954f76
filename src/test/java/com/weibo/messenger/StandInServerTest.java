package com.weibo.messenger;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.weibo.messenger.builder.BinaryBuilder;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.parser.BinaryParser;
import com.weibo.messenger.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

/**
 * Two users signed in to the stand-in server exchange a text and its read status, with the
 * packets built by BinaryBuilder and read by BinaryParser as the connections do.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	private StandInServer server;
	private long transId = 1;

	@Before
	public void start() throws IOException {
		server = StandInServer.start(0, 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void twoUsersExchangeATextAndItsReadStatus() throws Exception {
		User alice = new User("imei-alice");
		User bob = new User("imei-bob");

		ContentValues sent = alice.post(values("CmdNum", 2, "SmsId", 7L, "SmsAddress", bob.id, "SmsBody", "hello"));
		assertEquals(0x100C, (int) sent.getAsInteger("CmdNum"));
		assertEquals(0, (int) sent.getAsInteger("RespCode"));

		ContentValues text = bob.ping();
		assertEquals(2, (int) text.getAsInteger("CmdNum"));
		assertEquals("hello", text.getAsString("SmsBody"));
		assertEquals(alice.id, text.getAsString("SmsAddress"));

		ContentValues delivered = alice.ping();
		assertEquals(2, (int) delivered.getAsInteger("SmsProgress"));

		bob.post(values("CmdNum", 80, "SmsAddress", alice.id, "SmsProgress", 3, "Count", 1,
				"SmsRawId_0", text.getAsLong("SmsRawId")));
		ContentValues read = alice.ping();
		assertEquals(80, (int) read.getAsInteger("CmdNum"));
		assertEquals(3, (int) read.getAsInteger("SmsProgress"));
		assertEquals(7L, (long) read.getAsLong("SmsId_0"));
		assertEquals(bob.id, read.getAsString("SmsAddress"));
	}

	private static ContentValues values(Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Integer) {
				cv.put((String) kv[i], (Integer) v);
			} else if (v instanceof Long) {
				cv.put((String) kv[i], (Long) v);
			} else {
				cv.put((String) kv[i], (String) v);
			}
		}
		return cv;
	}

	/** One device: a poll socket that signs in, binds and pings, and a post socket. */
	private class User {
		final Socket poll;
		final Socket post;
		final BufferedInputStream pollIn;
		final BufferedInputStream postIn;
		final String session;
		final String id;

		User(String imei) throws Exception {
			poll = new Socket("127.0.0.1", server.tcpPort());
			post = new Socket("127.0.0.1", server.tcpPort());
			pollIn = new BufferedInputStream(poll.getInputStream());
			postIn = new BufferedInputStream(post.getInputStream());
			ContentValues login = values("CmdNum", 7, "SessionID", XmsConn.INIT_SESSID, "LoginType", 3, "Imei", imei,
					"IsBackground", 0, "IsAuto", 0, "UserStatus", 1);
			login.put("UserText", StringUtil.encryptRSA(XmsConn.getPublicKey(), imei + "\r\nsecret"));
			ContentValues reply = send(poll, pollIn, login);
			session = reply.getAsString("RespTxt");
			id = reply.getAsString("UserWeiboId");
			send(poll, pollIn, values("CmdNum", 1, "SessionID", session, "Platform", 3, "VersMajor", 1, "VersMinor", 0,
					"VersBuild", 1, "ConnType", 3, "Model", "robolectric"));
		}

		ContentValues post(ContentValues cv) throws Exception {
			cv.put("SessionID", session);
			return send(post, postIn, cv);
		}

		ContentValues ping() throws Exception {
			return send(poll, pollIn, values("CmdNum", 4, "SessionID", session, "AckTransId", 0L, "TimeOut", 5));
		}

		private ContentValues send(Socket socket, BufferedInputStream in, ContentValues cv) throws Exception {
			cv.put("TransID", transId++);
			OutputStream out = socket.getOutputStream();
			out.write(new BinaryBuilder().build(cv).toByteArray());
			out.flush();
			return new BinaryParser().parse(cv, in);
		}
	}
}
