package com.weibo.messenger;

import android.content.ContentValues;

import com.weibo.messenger.builder.BinaryBuilder;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.parser.BinaryParser;
import com.weibo.messenger.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Another device signed in to the stand-in server: a poll socket that signs in, binds and pings,
 * and a post socket, with the packets built by BinaryBuilder and read by BinaryParser as the
 * app's connections do.
 */
public class Peer {
	/**
	 * Static, so two peers in one test never send the same TransID.
	 */
	private static long transId = 1000;

	final String session;
	final String id;
	private final Socket poll;
	private final Socket post;
	private final BufferedInputStream pollIn;
	private final BufferedInputStream postIn;

	Peer(int tcpPort, String imei) throws Exception {
		poll = new Socket("127.0.0.1", tcpPort);
		post = new Socket("127.0.0.1", tcpPort);
		pollIn = new BufferedInputStream(poll.getInputStream());
		postIn = new BufferedInputStream(post.getInputStream());
		ContentValues login = values("CmdNum", 7, "SessionID", XmsConn.INIT_SESSID, "LoginType", 3, "Imei", imei,
				"IsBackground", 0, "IsAuto", 0, "UserStatus", 1);
		// The IMEI and a fixed password, joined by CRLF and RSA-encrypted with the app's public
		// key.
		login.put("UserText", StringUtil.encryptRSA(XmsConn.getPublicKey(), imei + "\r\nsecret"));
		ContentValues reply = send(poll, pollIn, login);
		session = reply.getAsString("RespTxt");
		id = reply.getAsString("UserWeiboId");
		send(poll, pollIn, values("CmdNum", 1, "SessionID", session, "Platform", 3, "VersMajor", 1, "VersMinor", 0,
				"VersBuild", 1, "ConnType", 3, "Model", "robolectric"));
	}

	/** Sends a request on the post socket and returns its reply. */
	ContentValues post(ContentValues cv) throws Exception {
		cv.put("SessionID", session);
		return send(post, postIn, cv);
	}

	/** Pings and returns the push or the idle answer (5 s at most). */
	ContentValues ping() throws Exception {
		return send(poll, pollIn, values("CmdNum", 4, "SessionID", session, "AckTransId", 0L, "TimeOut", 5));
	}

	void close() throws Exception {
		poll.close();
		post.close();
	}

	/**
	 * Takes keys and values in turn. Integer and Long values keep their type and any other value
	 * is cast to String, so an odd count or a value of another type throws.
	 */
	static ContentValues values(Object... kv) {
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

	private static ContentValues send(Socket socket, BufferedInputStream in, ContentValues cv) throws Exception {
		cv.put("TransID", transId++);
		OutputStream out = socket.getOutputStream();
		out.write(new BinaryBuilder().build(cv).toByteArray());
		out.flush();
		return new BinaryParser().parse(cv, in);
	}
}
