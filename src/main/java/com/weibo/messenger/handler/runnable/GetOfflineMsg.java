/*
 * Replays offline group chat traffic from the server inside one transaction. run maps each
 * muc_messages entry's type string to a command code. Group events such as creation, subject
 * changes, joins, exits, removals, shares and property changes go to their handlers through
 * parseMucAction. Any other type is stored as a chat message by the static parseMucMessage, which
 * GetMucList also uses. Group ids referenced by messages but absent locally are collected, and
 * after the loop a details request is queued for each; finally refreshes the recent chat and group
 * lists before the transaction ends.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOfflineMsg extends UpdateRunnable
  implements Runnable
{
  private static final String TAG = "GetOfflineMsg";
  /**
   * This is filled by parseMucMessage with each id at most once, and drained by handleMissingMucs
   * after every entry is processed.
   */
  private ArrayList<String> mMissingMucArray = new ArrayList();

  public GetOfflineMsg(int cmd, ContentValues res, Context ct)
  {
    super(ct, res);
  }

  public void run()
  {
    if ((mService.getAllTables() == null) || (mService.getAllTables().db == null))
      return;
    try
    {
      mService.getAllTables().db.beginTransaction();
      String jsonstr = mResult.getAsString("JsonStringResult");
      JSONObject json = new JSONObject(jsonstr);
      // getJSONArray throws when muc_messages is absent, which jumps to the catch with nothing
      // committed.
      JSONArray mucArr = json.getJSONArray("muc_messages");
      for (int i = 0; i < mucArr.length(); i++)
      {
        JSONObject jsonItem = mucArr.getJSONObject(i);
        String type = jsonItem.getString("type");
        if (type.equals("create"))
          parseMucAction(jsonItem, 128);
        else if (type.equals("subject"))
          parseMucAction(jsonItem, 129);
        else if (type.equals("member_join"))
          parseMucAction(jsonItem, 130);
        else if (type.equals("member_exit"))
          parseMucAction(jsonItem, 131);
        else if (type.equals("self_join"))
          parseMucAction(jsonItem, 137);
        else if (type.equals("share"))
          parseMucAction(jsonItem, 135);
        else if (type.equals("change_property"))
          parseMucAction(jsonItem, 136);
        else if (type.equals("member_remove"))
          parseMucAction(jsonItem, 138);
        else
          parseMucMessage(jsonItem, 132, mService, mMissingMucArray, DBConst.UNREAD);
      }
      handleMissingMucs();
      mService.getAllTables().db.setTransactionSuccessful();
    }
    catch (Throwable t)
    {
      MyLog.e("GetOfflineMsg", "GetOfflineMsg", t);
    }
    finally
    {
      // These refreshes run whether or not the batch succeeded, and before endTransaction, so they
      // execute while the transaction is still open.
      if (mService.getConnectionController().isNotFirstOnDevice())
        mService.getAllTables().getRecentChatsFromWeibo();
      mService.getAllTables().getLatestMultiChatList();
      mService.getAllTables().db.endTransaction();
    }
  }

  private void handleMissingMucs()
  {
    Iterator<String> iterator = mMissingMucArray.iterator();
    while (iterator.hasNext())
    {
      String number = (String)iterator.next();
      ContentValues res = new ContentValues();
      res.put("MucId", number);
      // Action 58 carries only the group id and session; it is queued here at priority 6, versus 3
      // for the per-message request in parseMucMessage.
      res.put("ActionType", Integer.valueOf(58));
      res.put("priority", Integer.valueOf(6));
      res.put("SessionID", XmsConn.getSessionId(mService));
      mService.getConnectionController().launchUploader(res);
    }
  }

  public static void parseMucMessage(JSONObject jsonItem, int type, WeiyouService mService, ArrayList<String> mMissingMucArray, int read)
  {
    try
    {
      ContentValues res = mService.jsonParser.parse(jsonItem, type);
      long mucid = res.getAsLong("MucId").longValue();
      long rawid = res.getAsLong("SmsRawId").longValue();
      long globalid = res.getAsLong("GlobalId").longValue();
      long date = res.getAsLong("SmsDate").longValue();
      String text = res.getAsString("text");
      String senderid = res.getAsString("SmsSender");
      String msgtype = res.getAsString("type");
      int smstype = 0;
      String fid = "";
      String name = "";
      long size = 0L;
      String thumb = "";
      String sha1 = "";
      // Only the first attachment, with suffix _0, is read; with Count 2, fid_0 is stored and
      // fid_1 is ignored.
      if (res.containsKey("Count"))
      {
        int count = res.getAsInteger("Count").intValue();
        if (count > 0)
        {
          String firstindex = "_0";
          fid = res.getAsString("fid" + firstindex);
          name = res.getAsString("name" + firstindex);
          size = res.getAsLong("size" + firstindex).longValue();
          res.getAsString("type" + firstindex);
          thumb = res.getAsString("thumbnail" + firstindex);
          sha1 = res.getAsString("sha1" + firstindex);
        }
      }
      // The message type is 2 when the sender is the account's own weibo id, and 1 otherwise.
      if (senderid.equals(XmsConn.getWeiboId(mService)))
        smstype = 2;
      else
        smstype = 1;
      int protocol = Sms.getProtocol(msgtype);
      MyLog.d("GetOfflineMsg", "Offline Muc Msg " + msgtype + " " + text + " " + sha1);
      ContentValues cv = new ContentValues();
      // Protocols 0 and 5 store the text as body. Protocols 1–4 are file messages: flag 4, the
      // file name as body, the text as subject, fid as checksum and sha1 as mid. Any other value
      // is logged and stored without a body.
      switch (protocol)
      {
      default:
    	MyLog.e("GetOfflineMsg", "wrong muc message type " + protocol);
    	break;
      case 0:
      case 5:
        cv.put("body", text);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        cv.put("flag", Integer.valueOf(4));
        cv.put("body", name);
        cv.put("checksum", fid);
        cv.put("subject", text);
        cv.put("size", Long.valueOf(size));
        cv.put("thumbnail", thumb);
        cv.put("mid", sha1);
      }
      cv.put("address", Long.valueOf(mucid));
      cv.put("sender", senderid);
      cv.put("date", Long.valueOf(date));
      cv.put("type", Integer.valueOf(smstype));
      cv.put("rawId", Long.valueOf(rawid));
      cv.put("global_id", Long.valueOf(globalid));
      cv.put("source", Integer.valueOf(0));
      boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(Long.toString(mucid));
      // For an unknown group, the id is queued once and the message is stored with read 3. A known
      // group is made visible (visibility 0), and the message gets the caller's read value.
      if (!isMultiChatExist)
      {
        if (!mMissingMucArray.contains(Long.toString(mucid)))
          mMissingMucArray.add(Long.toString(mucid));
      }
      else
        mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(mucid), 0);
      cv.put("read", Integer.valueOf(isMultiChatExist ? read : 3));
      cv.put("protocol", Integer.valueOf(protocol));
      long smsid = mService.getAllTables().insertOneSmsForMultiChat(cv);
      // The per-group updated flag is set before the request, so later messages for the same group
      // skip it.
      if (!mService.getAllTables().weiMultiChatsTable.isMultiChatUpdated(Long.toString(mucid)))
      {
        mService.getAllTables().weiMultiChatsTable.updatedFlagOneMultiChat(Long.toString(mucid));
        ContentValues r = new ContentValues();
        r.put("MucId", Long.toString(mucid));
        r.put("ActionType", Integer.valueOf(58));
        r.put("priority", Integer.valueOf(3));
        r.put("SessionID", XmsConn.getSessionId(mService));
        mService.getConnectionController().launchUploader(r);
      }
      // A thumbnail download (action 46) is queued only for protocols 1, 3 and 4, and only when
      // the insert returned a positive row id; protocol 2 gets none.
      if (((protocol == 1) || (protocol == 4) || (protocol == 3)) && (
        (smsid > 0L)))
      {
        ContentValues packet = new ContentValues();
        packet.put("ActionType", Integer.valueOf(46));
        packet.put("thumb", thumb);
        packet.put("SmsId", Long.valueOf(smsid));
        packet.put("SmsAddress", Long.valueOf(mucid));
        packet.put("ThreadCategory", Integer.valueOf(1));
        packet.put("SessionID", XmsConn.getSessionId(mService));
        packet.put("priority", Integer.valueOf(6));
        mService.getConnectionController().launchDownloader(packet);
      }
    }
    catch (Throwable t)
    {
      MyLog.e("GetOfflineMsg", "GetOfflineMsg- parseMucMessage()", t);
    }
  }

  private void parseMucAction(JSONObject jsonItem, int cmd)
    throws JSONException
  {
    ContentValues res = mService.jsonParser.parse(jsonItem, cmd);
    // Case values match the codes chosen in run from the type strings; any other value is only
    // logged.
    switch (cmd)
    {
    case 128:
      MucCreateInvite.handleMucCreateInvite(res, mService);
      break;
    case 129:
      MucSetSubject.handleMucSetSubject(res, mService);
      break;
    case 130:
      MucMemberJoin.handleMucMemberJoin(res, mService);
      break;
    case 131:
      MucMemberExit.handleMucMemberExit(res, mService);
      break;
    case 138:
      MucMemberRemove.handleMucMemberRemove(res, mService);
      break;
    case 137:
      MucSelfJoin.handleMucSelfJoin(res, mService);
      break;
    case 136:
      MucChangePrivacy.handleMucChangePrivacy(res, mService);
      break;
    case 135:
      MucShare.handleMucShare(res, mService);
      break;
    default:
      MyLog.e("GetOfflineMsg", "parseMucAction(): unsolved cmd " + cmd);
    }
  }
}
