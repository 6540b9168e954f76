/*
 * Stand-in messaging server written for this project's runs and tests; not the real server.
 * Little-endian reading and writing of the binary protocol's fields (as builder/Pack and
 * parser/Unpack write and read them).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Wire {

	/** Reads the fields of one request body. */
	static final class In {
		private final byte[] b;
		private int p;

		In(byte[] b) {
			this.b = b;
		}

		boolean more() {
			return p < b.length;
		}

		int u8() {
			return b[p++] & 0xFF;
		}

		int u16() {
			int v = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
			p += 2;
			return v;
		}

		long u32() {
			long v = 0;
			for (int i = 3; i >= 0; i--) {
				v = v << 8 | (b[p + i] & 0xFF);
			}
			p += 4;
			return v;
		}

		long u64() {
			long v = 0;
			for (int i = 7; i >= 0; i--) {
				v = v << 8 | (b[p + i] & 0xFF);
			}
			p += 8;
			return v;
		}

		byte[] bytes(int n) {
			byte[] r = new byte[n];
			System.arraycopy(b, p, r, 0, n);
			p += n;
			return r;
		}

		/** UTF-16LE text of n bytes. */
		String utf16(int n) {
			return new String(bytes(n), StandardCharsets.UTF_16LE);
		}

		String utf8(int n) {
			return new String(bytes(n), StandardCharsets.UTF_8);
		}
	}

	/** Builds one reply or push body. */
	static final class Out {
		private final ByteArrayOutputStream o = new ByteArrayOutputStream();

		Out u8(int v) {
			o.write(v & 0xFF);
			return this;
		}

		Out u16(int v) {
			o.write(v & 0xFF);
			o.write(v >>> 8 & 0xFF);
			return this;
		}

		Out u32(long v) {
			for (int i = 0; i < 4; i++) {
				o.write((int) (v >>> (8 * i)) & 0xFF);
			}
			return this;
		}

		Out u64(long v) {
			for (int i = 0; i < 8; i++) {
				o.write((int) (v >>> (8 * i)) & 0xFF);
			}
			return this;
		}

		Out bytes(byte[] b) {
			o.write(b, 0, b.length);
			return this;
		}

		/** UTF-16LE text after a one-byte length in bytes. */
		Out str8(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
			return u8(b.length).bytes(b);
		}

		/** UTF-16LE text after a two-byte length in bytes. */
		Out str16(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
			return u16(b.length).bytes(b);
		}

		/** UTF-8 text after a one-byte length in bytes. */
		Out utf8s8(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			return u8(b.length).bytes(b);
		}

		/** UTF-8 text after a two-byte length in bytes. */
		Out utf8s16(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			return u16(b.length).bytes(b);
		}

		byte[] done() {
			return o.toByteArray();
		}
	}

	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) {
				throw new EOFException();
			}
			got += r;
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xFF));
		}
		return sb.toString();
	}

	private Wire() {
	}
}
