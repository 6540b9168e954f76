/*
 * Decodes binary server responses from a shared buffered stream, where each response is a fixed
 * header (command number, transaction id, body length) followed by a body of exactly that length.
 * parse reads the header, asks BodyParserFactory for a body parser by command number, copies the
 * body into memory and lets that parser read it, then, for a 4096 ack, reads extra fields chosen
 * by the command that was posted. The class also reads HTTP header lines for status and
 * Content-Length, unpacks typed contact field content, and checks whether two bytes can be read.
 */
package com.weibo.messenger.parser;

import android.content.ContentValues;

import com.weibo.messenger.builder.VcardPrimaryType;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.bodyparser.BiBodyParser;
import com.weibo.messenger.parser.bodyparser.BodyParserFactory;
import com.weibo.messenger.parser.bodyparser.EmptyBodyParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BinaryParser extends Unpack {
	private static final String TAG = "BinaryParser";

	/**
	 * Chunk size for copying a body, and the cap on the copy buffer's starting capacity.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	public static final String HTTP = "HTTP";
	public static final String CONTENT_LENGTH = "Content-Length:";

	/**
	 * 解析通用的PDU结构（header + body）
	 * 
	 * @param mPostValue
	 * @param bis
	 * @return result
	 */
	public ContentValues parse(ContentValues mPostValue, BufferedInputStream bis) {
		try {
			ContentValues headerCV = parseHeader(bis);
			// The factory may return null for a command number, and then the else branch skips the
			// body.
			BiBodyParser bbp = BodyParserFactory.create(headerCV.getAsInteger("CmdNum"));
			ContentValues result = null;
			if (bbp != null) {
				long pdulen = headerCV.getAsLong("PDULen");
				// Buffering the body means the body parser cannot read past it into the next
				// response on the shared stream.
				byte[] contentByteArray = readPdu(bis, pdulen);
				BufferedInputStream contentStream = new BufferedInputStream(new ByteArrayInputStream(contentByteArray));
				result = bbp.parseBody(contentStream);
				// Header values are merged last, so they overwrite any body keys named CmdNum,
				// AckTransId or PDULen.
				result.putAll(headerCV);

				// error 0x1102: carry the posted SessionID into the result
				if (bbp instanceof EmptyBodyParser && ((EmptyBodyParser) bbp).getErrorCode() == 0x1102) {
					result.put("SessionID", (String) mPostValue.get("SessionID"));
				}
				// for a 4096 ack, the extra fields depend on the posted command
				if (headerCV.getAsInteger("CmdNum") == 4096 && mPostValue != null && mPostValue.getAsInteger("CmdNum") != null) {
					// These fields follow whatever the body parser consumed, so reading continues
					// on contentStream. TimeStamp is stored as a long in milliseconds: a read
					// value of 1700 becomes 1700000.
					switch (mPostValue.getAsInteger("CmdNum")) {
					case 0x003B:
					case 0x0089:
					case 0x008A:
					case 0x00A4:
						long ts = readInt32(contentStream);
						result.put("TimeStamp", ts * 1000);
						break;
					case 0x00A2:
						ts = readInt32(contentStream);
						result.put("TimeStamp", ts * 1000);
						long globalid = readInt64(contentStream);
						MyLog.d(TAG, "ts:" + ts + "globalid" + globalid);
						result.put("GlobalId", globalid);
						int errmsglen = readInt16(contentStream);
						String errmsg = readUTF8String(contentStream, errmsglen);
						result.put("errmsg", errmsg);
						break;
					case 0x00A3:
					case 0x00A5:
					case 0x00A6:
					case 0x00A7:
					case 0x00AC:
					case 0x00AF:
					case 0x00B4:
						ts = readInt32(contentStream);
						result.put("TimeStamp", ts * 1000);
						globalid = readInt64(contentStream);
						result.put("GlobalId", globalid);
						break;
					}
				}
				// Leftover body bytes are only logged, not treated as an error.
				if (contentStream.available() > 0) {
					MyLog.w(TAG, "Additional response exist for cmd " + headerCV.getAsInteger("CmdNum") + " pdulen " + pdulen + " available() " + contentStream.available());
				}
				contentStream.close();
				contentStream = null;
				contentByteArray = null;
			} else {
				long pdulen = headerCV.getAsLong("PDULen");
				// The body is still read and discarded so the stream stays aligned on the next
				// header, and the caller receives only the header values.
				readPdu(bis, pdulen);
				result = headerCV;
			}
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			ErrLog.getInstance().e(TAG, "parse", e);
		}
		return null;
	}

	/**
	 * Reads one byte at a time and cuts a line at each CR LF, decoding it with the platform
	 * default charset. It returns what it has collected at the blank line that ends the header, or
	 * at end of stream.
	 */
	public ContentValues parseHttpHeader(BufferedInputStream rd, String tag) throws NumberFormatException, IOException {
		int tmp, lasttmp = 0;
		String line;
		ContentValues res = new ContentValues();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		MyLog.d(TAG, "begin to parse HTTP header!");
		while (true) {
			if ((tmp = rd.read()) != -1) {
				stream.write(tmp);
			} else {
				return res;
			}
			// 13 and 10 are CR and LF, and these two bytes are cut from the line.
			if (lasttmp == 13 && tmp == 10) {
				line = new String(stream.toByteArray(), 0, stream.toByteArray().length - 2);
				stream.reset();
				// A blank line ends the header, which leaves the stream positioned at the body.
				if (line.length() == 0)
					return res;
				if (prefixExist(line, CONTENT_LENGTH)) {
					res.put("ContentLength", parseContentLength(line));
				} else if (prefixExist(line, HTTP)) {
					res.put("StatusCode", parseStatusCode(line));
				}
			}
			lasttmp = tmp;
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked. The length must fit an int because the
	 * result is one array, and end of stream before pdulen bytes throws EOFException.
	 */
	private byte[] readPdu(BufferedInputStream bis, long pdulen) throws IOException {
		if (pdulen < 0 || pdulen > Integer.MAX_VALUE) {
			throw new IOException("Invalid PDU length " + pdulen);
		}
		// Starting capacity is capped so a large declared length is not allocated up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(pdulen, DEFAULT_BUFFER_SIZE));
		byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
		long remaining = pdulen;
		while (remaining > 0) {
			int n = bis.read(buf, 0, (int) Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException("PDU truncated, " + remaining + " bytes missing");
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private boolean prefixExist(String line, String prefix) {
		// Compares case-insensitively, and gives false for a null value or a line shorter than the
		// prefix.
		return line != null && prefix != null && line.length() >= prefix.length() ? line.substring(0, prefix.length()).equalsIgnoreCase(prefix) : false;
	}

	/**
	 * Header: 2个字字节的命令号(W)、4个字字节的事务ID(DW)、4个字字节的PDU包长(DW)
	 * 
	 * @param bis
	 * @return
	 * @throws Exception
	 */
	private ContentValues parseHeader(BufferedInputStream bis) throws Exception {
		ContentValues CV = new ContentValues();
		// Cmd Num
		int cmd = readInt16(bis);
		// Trans Id
		long transId = readInt32(bis);
		// PDU Len
		long pduLen = readInt32(bis);
		// parse reads these three keys by name.
		CV.put("CmdNum", cmd);
		CV.put("AckTransId", transId);
		CV.put("PDULen", pduLen);
		return CV;
	}

	/**
	 * 
	 * 将内容结构反序列化形成映射表
	 * 
	 * @param res
	 * @param ctaCount
	 * @param index
	 * @throws Exception
	 */
	public void parseFieldContent(ContentValues res, int ctaCount, int index) throws Exception {

		// Keys are built from ctaCount and index: ctaCount 2 and index 5 read "2-5FldTypeVal0" and
		// "2-FldContent5". The type value is used as an ordinal of VcardPrimaryType, so an
		// out-of-range value throws.
		int ptype = res.getAsInteger(ctaCount + "-" + index + "FldTypeVal" + 0);
		byte[] contentArr = res.getAsByteArray(ctaCount + "-" + "FldContent" + index);
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(contentArr), DEFAULT_BUFFER_SIZE);
		switch (VcardPrimaryType.values()[ptype]) {

		case VPT_ADR:
			// Each sub-field is a 16-bit length followed by a string of that length, read in this
			// fixed order.
			int poboxLen = readInt16(bis);
			String pobox = readString(bis, poboxLen);

			int extenLen = readInt16(bis);
			String extension = readString(bis, extenLen);

			int streetLen = readInt16(bis);
			String street = readString(bis, streetLen);

			int zipLen = readInt16(bis);
			String zip = readString(bis, zipLen);

			int cityLen = readInt16(bis);
			String city = readString(bis, cityLen);

			int stateLen = readInt16(bis);
			String state = readString(bis, stateLen);

			int countryLen = readInt16(bis);
			String country = readString(bis, countryLen);

			res.put(ctaCount + "-" + "Pobox" + index, pobox);
			res.put(ctaCount + "-" + "Extension" + index, extension);
			res.put(ctaCount + "-" + "Street" + index, street);
			res.put(ctaCount + "-" + "Zip" + index, zip);
			res.put(ctaCount + "-" + "City" + index, city);
			res.put(ctaCount + "-" + "State" + index, state);
			res.put(ctaCount + "-" + "Country" + index, country);

			break;

		case VPT_ORG_TITLE:

			int companyLen = readInt16(bis);
			String company = readString(bis, companyLen);

			int titleLen = readInt16(bis);
			String title = readString(bis, titleLen);
			res.put(ctaCount + "-" + "Company" + index, company);
			res.put(ctaCount + "-" + "Title" + index, title);

			break;

		case VPT_IM_ADDR:
			int imtype = readInt16(bis);

			int accountLen = readInt16(bis);
			String account = readString(bis, accountLen);
			res.put(ctaCount + "-" + "IMType" + index, imtype);
			res.put(ctaCount + "-" + "IMAccount" + index, account);
			break;
		default:
			// For other types the whole content is decoded as UTF-16LE text, and it replaces the
			// byte array under the same key.
			String content = "";
			try {
				content = new String(contentArr, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			res.remove(ctaCount + "-" + "FldContent" + index);
			res.put(ctaCount + "-" + "FldContent" + index, content);
			break;
		}
	}

	public int parseContentLength(String line) {
		// "Content-Length: 512" gives 512, and text that is not a number throws
		// NumberFormatException.
		return Integer.valueOf(line.substring(CONTENT_LENGTH.length()).trim());
	}

	public int parseStatusCode(String line) {
		// Takes the token between the first and second spaces: "HTTP/1.1 200 OK" becomes "200 OK",
		// the space there is at 3, and the result is 200. A line with no second space makes
		// substring throw.
		int begin = line.indexOf(' ');
		String strCode = line.substring(begin).trim();
		begin = strCode.indexOf(' ');
		return Integer.valueOf(strCode.substring(0, begin).trim());
	}

	/**
	 * Marks the stream, tries to read two bytes, then resets it so nothing is consumed. It returns
	 * false only when the count reached two, and an exception is logged and leaves true.
	 */
	public boolean isCmdParseWrong(BufferedInputStream mBufin, String tAG2) {
		boolean ret = true;
		try {
			int cmdlen = 2;
			mBufin.mark(cmdlen);
			byte[] buf = new byte[cmdlen];
			int offset = readBinaryResp(mBufin, buf);
			mBufin.reset();
			if (offset >= buf.length) {
				ret = false;
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
		return ret;
	}

}
