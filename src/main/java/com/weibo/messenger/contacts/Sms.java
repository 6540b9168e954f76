/*
 * Holds the column names, status codes, message types and protocol codes used for message rows.
 * Static helpers map protocols to display strings, file suffixes and storage folders, and decide
 * when sending or downloading is needed. The helpers compare with the numeric protocol codes (0
 * text, 1 image, 2 audio, 3 video, 4 doodle, 5 dice, 10000 others) that getProtocol produces from
 * server strings.
 */
package com.weibo.messenger.contacts;

import android.net.Uri;
import android.os.Environment;

import com.weibo.messenger.R;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;

public class Sms
{
  public static final Uri CONTENT_URI = Uri.parse("content://sms");
  public static final String TYPE = "type";
  public static final String _ID = "_id";
  public static final String LAST_SMS_ID = "last_sms_id";
  public static final String PERSON_ID = "person";
  public static final String DATE = "date";
  public static final String ADDRESS = "address";
  public static final String RECIPIENT_ID = "recipient_id";
  public static final String BODY = "body";
  public static final String READ = "read";
  public static final String STATUS = "status";
  public static final String SUBJECT = "subject";
  public static final String THREAD_ID = "thread_id";
  public static final String ATTACHMENT_ID = "attachment_id";
  public static final String PROTOCOL = "protocol";
  public static final String ACTION = "action";
  public static final String CONTENT_SIZE = "size";
  public static final String FIRST = "offset_first";
  public static final String LAST = "offset_last";
  public static final String TOTAL = "total";
  public static final String FILE_NAME = "file_name";
  public static final String IS_DOWNLOADING = "is_downloading";
  public static final String CHECKSUM = "checksum";
  public static final String SERVICE_CENTER = "service_center";
  public static final String DURATION = "duration";
  public static final String THUMBNAIL = "thumbnail";
  public static final String SOURCE = "source";
  public static final String READ_TIME = "readtime";
  public static final int STATUS_NONE = -1;
  public static final int STATUS_COMPLETE = 0;
  public static final int STATUS_PENDING = 64;
  public static final int STATUS_FAILED = 128;
  public static final int STATUS_CANCEL = -2;
  public static final int MESSAGE_TYPE_ALL = 0;
  public static final int MESSAGE_TYPE_INBOX = 1;
  public static final int MESSAGE_TYPE_SENT = 2;
  public static final int MESSAGE_TYPE_DRAFT = 3;
  public static final int MESSAGE_TYPE_OUTBOX = 4;
  public static final int MESSAGE_TYPE_FAILED = 5;
  public static final int MESSAGE_TYPE_QUEUED = 6;
  public static final int MESSAGE_TYPE_FORWARD_FAILED = 6;
  public static final int MESSAGE_TYPE_DELIVERY = 8;
  public static final int READ_DOWNLOAD = 2;
  public static final int DURATION_CANCEL = 65535;
  public static final int IS_UNREAD = 0;
  public static final int IS_READ = 1;
  public static final int IS_FAKE_READ = 4;
  public static final int IS_NOT_SENT = 2;
  public static final int IS_WAITING = 3;
  public static final int SYSTEM_SENDER = -1;
  public static final String _COUNT = "_count";
  public static final int PROTOCOL_SMS = 0;
  public static final int PROTOCOL_IMAGE = 1;
  public static final int PROTOCOL_AUDIO = 2;
  public static final int PROTOCOL_VIDEO = 3;
  public static final int PROTOCOL_DOODLE = 4;
  public static final int PROTOCOL_DICE = 5;
  public static final int PROTOCOL_OTHERS = 10000;
  public static final int SOURCE_VLIAO = 0;
  public static final int SOURCE_WEIBO = 1;
  /**
   * The four STATUS_*_ARR arrays run in parallel: the same index selects a message type, its
   * status text and its large and small icons. All four must stay the same length, four entries
   * now.
   */
  public static final int[] STATUS_TYPE_ARR = { 2, 5, 8, 8 };
  public static final int[] STATUS_TEXT_ARR = { R.string.status_sms_sent, R.string.status_sms_send_failed, R.string.status_sms_delivery, R.string.status_sms_read };
  public static final int[] STATUS_LARGE_ICON_ARR = { R.drawable.q_sent_l, R.drawable.q_fail_l_selector, R.drawable.q_delivery_l, R.drawable.q_read_l };
  public static final int[] STATUS_SMALL_ICON_ARR = { R.drawable.q_sent_s, R.drawable.q_fail_s, R.drawable.q_delivery_s, R.drawable.q_read_s };
  public static final Uri SENT_CONTENT_UI = Uri.parse("content://sms/sent");
  
  /**
   * Finished means type 0, or equal offsets that are positive. For example, offsets 5 and 5 give
   * true, while 0 and 0 give false unless type is 0. Both Longs must be non-null; equals compares
   * their values.
   */
  public static boolean isSendingFinish(int type, Long offsetFirst, Long offsetLast){
	  if(type == 0 || (offsetFirst.equals(offsetLast) && offsetLast > 0)) {
		  return true;
	  }
	return false;
  }
  
  
  public static boolean isAbsoluteTextProtocol(int protocol) {
	  return protocol == 0;
  }
  
  public static boolean isTextLikeProtocol(int protocol) 
  {
	  // Text, others and dice count as text-like. Every other code, including unknown ones, is
	  // treated as an attachment.
	  return (protocol == 0 || protocol == 10000 || protocol == 5);
  }
  
  public static boolean isAttachmentProtocol(int protocol)
  {
	  return !isTextLikeProtocol(protocol);
  }
  
  /**
   * Text (0) and any unlisted code fall to no_attachment.
   */
  public static int getProtocolName(int protocol) {
	  int res = 0;
	  switch(protocol) {
		  case PROTOCOL_IMAGE : res = R.string.attachment_image; break;
		  case PROTOCOL_AUDIO : res = R.string.attachment_audio; break;
		  case PROTOCOL_VIDEO : res = R.string.attachment_video; break;
		  case PROTOCOL_DOODLE : res = R.string.attachment_doodle; break;
		  case PROTOCOL_DICE : res = R.string.attachment_dice; break;
		  case PROTOCOL_OTHERS : res = R.string.attachment_files; break;
		  default : res = R.string.no_attachment; break;
	  }
	  return res;
  }

  /**
   * Text, dice and others keep ".tmp"; only the four media protocols get a real extension.
   */
  public static String getProtocolSuffix(int protocol) {
	  String res = ".tmp";
	  switch(protocol) {
		  case PROTOCOL_IMAGE : res = ".jpg"; break;
		  case PROTOCOL_AUDIO : res = ".amr"; break;
		  case PROTOCOL_VIDEO : res = ".3gp"; break;
		  case PROTOCOL_DOODLE : res = ".png"; break;
	  }
	  return res;
  }
  
  /**
   * For images and doodles the extension comes from the data through FileUtil.getImageFileSuffix,
   * not a fixed ".jpg" or ".png".
   */
  public static String getProtocolSuffix(final int protocol, byte[] imageData) {
	  String res = ".tmp";
	  switch(protocol) {
		  case PROTOCOL_IMAGE : res = FileUtil.getImageFileSuffix(imageData); break;
		  case PROTOCOL_AUDIO : res = ".amr"; break;
		  case PROTOCOL_VIDEO : res = ".3gp"; break;
		  case PROTOCOL_DOODLE : res = FileUtil.getImageFileSuffix(imageData); break;
	  }
	  return res;
  }
  
	  /**
	   * Video, doodle and audio share fixed folders under external storage. Every other protocol,
	   * images included, gets a folder per phone number named by UIUtil.getMD5FolderString.
	   */
	  public static String getProtocolPath(final int protocol, String phoneNumber)
	  {
		File path;
		if (protocol == PROTOCOL_VIDEO)
			path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou video");
		else if (protocol == PROTOCOL_DOODLE)
			path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou doodle");
		else if (protocol != PROTOCOL_AUDIO)
			path = new File(Environment.getExternalStorageDirectory(), UIUtil.getMD5FolderString(phoneNumber));
		else
			path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou audio");
		// The mkdirs result is ignored, so a folder that already exists is fine. The returned path
		// may still not exist if creation failed.
		path.mkdirs();
		
		FileUtil.createNoMediaFile(path);
		return path.getAbsolutePath();
	  }
  
  /**
   * The wire name "scrawl" maps to the doodle code 4. Any unrecognised string maps to 10000, and a
   * null argument throws NullPointerException.
   */
  public static int getProtocol(String protocolVal) {
	  int protocol = 0;
	  if (protocolVal.equals("text")) {
		  protocol = 0;
	  } 
	  else if (protocolVal.equals("image")) {
		  protocol = 1;
	  } 
	  else if (protocolVal.equals("audio")) {
		  protocol = 2;
	  }
	  else if (protocolVal.equals("scrawl")) {
		  protocol = 4;
	  } 
	  else if (protocolVal.equals("video")) {
		  protocol = 3;
	  } 
	  else if (protocolVal.equals("dice")) {
		  protocol = 5;
	  } 
	  else {
		  protocol = 10000;
	  }
	  return protocol;
  }
  public static boolean isDownloadNeed(int status ,long offset) {
	  // Needs bit 4 or the failed bit (128) set, and nothing downloaded yet. For example, status
	  // 132 with offset 0 gives true, status 64 gives false, and status 128 with offset 10 gives
	  // false.
	  if(((status & 4) == 4
			  || (status & Sms.STATUS_FAILED) == Sms.STATUS_FAILED)
			  && offset == 0) {
			return true;
	  }
	  return false;
  }
  
  public static String getDownloadHtml(String url, String fileName, long size) {
	  // Size is divided by 1000 in integer arithmetic: 2500 shows as "2K" and 999 as "0K".
	  fileName = "<a href=\"" + url + "\">" + fileName + " (" + size/1000 + "K)</a>";
	  return fileName;
  }
}
