/*
 * Builds a login packet and a ping packet with BinaryBuilder and checks their bytes by offset. The
 * login test replaces XmsConn's public key with a fresh 512-bit RSA key and encrypts the
 * credentials with StringUtil.encryptRSA. It then finds the user field in the packet and opens it
 * with the private key. The After method restores the key read at class load, because the key is
 * static and other tests share it.
 */
package com.weibo.messenger.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.util.Base64;

import com.weibo.messenger.builder.BinaryBuilder;
import com.weibo.messenger.net.connect.XmsConn;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login and ping packets as BinaryBuilder writes them: the credentials RSA-encrypted under
 * the key XmsConn holds, and the ping header's session id in 16 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPacketTest {
	private static final String SHIPPED_KEY = XmsConn.getPublicKey();
	/**
	 * The login header holds the session id as 36 bytes of text, against 16 bytes in the ping
	 * header below.
	 */
	private static final int HEADER_WITH_TEXT_SESSION = 2 + 36 + 4 + 4;

	@After
	public void restoreKey() {
		XmsConn.setPublicKey(SHIPPED_KEY);
	}

	@Test
	public void loginCarriesCredentialsThatOnlyThePrivateKeyOpens() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		KeyPair pair = generator.generateKeyPair();
		XmsConn.setPublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));

		ContentValues cv = new ContentValues();
		cv.put("CmdNum", 7);
		cv.put("SessionID", XmsConn.INIT_SESSID);
		cv.put("TransID", 1L);
		cv.put("LoginType", 0);
		cv.put("Imei", "123456789012345");
		cv.put("UserText", StringUtil.encryptRSA(XmsConn.getPublicKey(), "alice\r\nsecret"));
		cv.put("IsBackground", 0);
		cv.put("IsAuto", 0);
		cv.put("UserStatus", 0);
		byte[] packet = new BinaryBuilder().build(cv).toByteArray();

		// body: type (1), IMEI length (2) and UTF-16 IMEI (30), user length (2) and bytes, 3 flags
		int userLengthAt = HEADER_WITH_TEXT_SESSION + 1 + 2 + 30;
		// A little-endian 16-bit length, low byte first: 64 arrives as 0x40 then 0x00.
		int userLength = (packet[userLengthAt] & 0xff) | (packet[userLengthAt + 1] & 0xff) << 8;
		// A 512-bit key gives one 64-byte RSA block for this short plaintext.
		assertEquals(64, userLength);
		// Nothing follows the three flag bytes, so the packet ends exactly there.
		assertEquals(userLengthAt + 2 + userLength + 3, packet.length);

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		byte[] user = Arrays.copyOfRange(packet, userLengthAt + 2, userLengthAt + 2 + userLength);
		assertEquals("alice\r\nsecret", new String(cipher.doFinal(user), StandardCharsets.UTF_8));
	}

	@Test
	public void shippedKeyEncryptsToOneBlockOfItsModulus() {
		// One 64-byte block means the key's modulus is 512 bits.
		assertEquals(64, StringUtil.encryptRSA(SHIPPED_KEY, "alice\r\nsecret").length);
	}

	@Test
	public void pingHeaderCarriesTheSessionIdAsSixteenBytes() {
		ContentValues cv = new ContentValues();
		cv.put("CmdNum", 4);
		cv.put("SessionID", "0f8fad5b-d9cb-469f-a165-70867728950e");
		cv.put("TransID", 2L);
		cv.put("AckTransId", 1L);
		cv.put("TimeOut", 60);
		byte[] packet = new BinaryBuilder().build(cv).toByteArray();

		// A 2-byte start, the 16-byte session id, two 4-byte fields, then 6 bytes of ping body.
		assertEquals(2 + 16 + 4 + 4 + 6, packet.length);
		// Bytes 2 to 17 are the session id's hex digits in order with the hyphens dropped:
		// "0f8fad5b" becomes 0x0f, 0x8f, 0xad, 0x5b.
		assertArrayEquals(new byte[] { 0x0f, (byte) 0x8f, (byte) 0xad, 0x5b, (byte) 0xd9, (byte) 0xcb,
				0x46, (byte) 0x9f, (byte) 0xa1, 0x65, 0x70, (byte) 0x86, 0x77, 0x28, (byte) 0x95, 0x0e },
				Arrays.copyOfRange(packet, 2, 18));
	}
}
