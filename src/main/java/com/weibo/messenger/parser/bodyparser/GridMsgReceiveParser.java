/*
 * Turns an incoming grid message into a ContentValues record, either from a length-prefixed binary
 * body or from a JSON object. Both paths fill GlobalId, SmsRawId, SmsSender and SmsDate, with the
 * date in milliseconds. The binary path reads fields strictly in wire order, so each length prefix
 * must be consumed just before its string. The JSON path stores the body under "text", adds
 * "type", and flattens any attachment array into indexed keys.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridMsgReceiveParser extends BiBodyParser implements JsonBodyParser {

    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        res.put("GlobalId", readInt64(conn));
        res.put("SmsRawId", readInt32(conn));
        res.put("SmsAddress", readInt32(conn));
        // The sender name uses an 8-bit length prefix, while the body further down uses a 16-bit
        // one.
        int fromlen = readInt8(conn);
        String from = readUTF8String(conn, fromlen);
        res.put("SmsSender", from);
        // The protocol is fixed at 0 here, and the wire byte that follows is consumed only so the
        // body length is read from the right position.
        res.put("SmsProtocol", 0);
        readInt8 (conn); // field read and discarded
        int msglen = readInt16(conn);
        String msg = readUTF8String(conn, msglen);
        res.put("SmsBody", msg);
        // Widening to long before multiplying keeps the seconds-to-milliseconds step in 64-bit
        // arithmetic, so 1500000000 becomes 1500000000000, a value too large for int.
        long date = readInt32(conn);
        res.put("SmsDate", date * 1000);
        return res;
    }

    @Override
    public ContentValues parseBody(JSONObject response) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("SmsRawId", response.getLong("local_id"));
        res.put("GlobalId", response.getLong("id"));
        long ts = response.getLong("created_at");
        res.put("SmsDate", ts * 1000);
        String text = response.getString("text");
        res.put("text", text);
        String senderid = response.getString("sender_id");
        res.put("SmsSender", senderid);
        String type = response.getString("type");
        res.put("type", type);
        // isNull is true both for a missing key and for an explicit null, and in either case no
        // Count or indexed attachment keys are written.
        if(!response.isNull("att_infos"))
        {
            JSONArray attrObj = response.getJSONArray("att_infos");
            int count = attrObj.length();
            res.put("Count", count);
            // With two attachments the record gets Count 2 plus fid_0 through sha1_0 and fid_1
            // through sha1_1. A missing field other than thumbnail throws JSONException and
            // discards the whole record.
            for(int i=0; i<count; i++)
            {
                JSONObject attr = attrObj.getJSONObject(i);
                String fid = attr.getString("fid");
                String name = attr.getString("name");
                long size = attr.getLong("size");
                String attrType = attr.getString("type");
                String thumb = "";
                if(attr.has("thumbnail"))
                {
                    thumb = attr.getString("thumbnail");
                }
                String sha1 = attr.getString("sha1");
                res.put("fid_"+i, fid);
                res.put("name_"+i, name);
                res.put("size_"+i, size);
                res.put("type_"+i, attrType);
                res.put("thumbnail_"+i, thumb);
                res.put("sha1_"+i, sha1);
            }
        }
        return res;
    }
}
