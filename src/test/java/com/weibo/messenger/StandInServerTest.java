/*
 * Starts a StandInServer before each test and stops it after, then drives two Peer clients over
 * its TCP port through one full exchange. One peer posts a text, and the other picks it up on
 * ping. The sender then learns the text's global id and that it was delivered. Finally a read
 * report from the receiver flows back to the sender. Each step checks fields of the ContentValues
 * the peers return.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;


import java.io.IOException;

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

	@Before
	public void start() throws IOException {
		// Each test gets a fresh server, so nothing queued carries over to the next test. The
		// After method runs stop even when an assertion fails.
		server = StandInServer.start(0, 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void twoUsersExchangeATextAndItsReadStatus() throws Exception {
		Peer alice = new Peer(server.tcpPort(), "imei-alice");
		Peer bob = new Peer(server.tcpPort(), "imei-bob");

		ContentValues sent = alice.post(Peer.values("CmdNum", 2, "SmsId", 7L, "SmsAddress", bob.id, "SmsBody", "hello"));
		assertEquals(0x100C, (int) sent.getAsInteger("CmdNum"));
		assertEquals(0, (int) sent.getAsInteger("RespCode"));

		// The receiver gets the text through a ping, not a push, so it only arrives once this call
		// asks for it.
		ContentValues text = bob.ping();
		assertEquals(2, (int) text.getAsInteger("CmdNum"));
		assertEquals("hello", text.getAsString("SmsBody"));
		assertEquals(alice.id, text.getAsString("SmsAddress"));

		// the sender hears the text's global id, then that it was delivered
		assertEquals(text.getAsLong("GlobalId"), alice.ping().getAsLong("GlobalId"));
		ContentValues delivered = alice.ping();
		assertEquals(2, (int) delivered.getAsInteger("SmsProgress"));

		// The read report names the text by the SmsRawId the receiver was given. The reply to the
		// sender maps it back to the sender's own SmsId 7 in SmsId_0.
		bob.post(Peer.values("CmdNum", 80, "SmsAddress", alice.id, "SmsProgress", 3, "Count", 1,
				"SmsRawId_0", text.getAsLong("SmsRawId")));
		ContentValues read = alice.ping();
		assertEquals(80, (int) read.getAsInteger("CmdNum"));
		assertEquals(3, (int) read.getAsInteger("SmsProgress"));
		assertEquals(7L, (long) read.getAsLong("SmsId_0"));
		assertEquals(bob.id, read.getAsString("SmsAddress"));
	}
}
