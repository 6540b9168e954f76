/*
 * Parses an incoming group-chat message, from a binary stream or from JSON, into a record with
 * SMS-style keys such as SmsRawId, SmsSender and SmsDate. The binary path stores the body as
 * SmsBody, fixes SmsProtocol at 0 and reads SmsAddress and SmsPeripheryType. The JSON path instead
 * stores MucId, the body under text, the message type, and any attachments as indexed keys.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucMsgReceiveParser extends BiBodyParser implements JsonBodyParser{
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        // The reads must stay in this order because each one consumes conn. The body uses a
        // readInt16 length, unlike the readInt8 length of the sender.
        res.put("SmsRawId", readInt32(conn));
        res.put("SmsAddress", readInt32(conn));
        
        int fromlen = readInt8(conn);
        String from = readUTF8String(conn, fromlen);
        res.put("SmsSender", from);
        
        int msglen = readInt16(conn);
        String msg = readUTF8String(conn, msglen);
        res.put("SmsBody", msg);

        long date = readInt32(conn);
        res.put("SmsDate", date * 1000);
        
        res.put("SmsProtocol", 0);
        res.put("GlobalId", readInt64(conn));

        res.put("SmsPeripheryType", readInt8(conn));
        
        return res;
    }
    
    public ContentValues parseBody(JSONObject obj) throws JSONException { 
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        res.put("SmsRawId", obj.getLong("local_id"));
        res.put("GlobalId", obj.getLong("id"));
        
        long ts = obj.getLong("created_at"); // seconds
        res.put("SmsDate", ts * 1000);
        
        String text = obj.getString("text");
        res.put("text", text);
        String senderid = obj.getString("sender_id");
        res.put("SmsSender", senderid);
        
        String type = obj.getString("type");
        res.put("type", type);

        // isNull is true both when att_infos is absent and when it is JSON null. Count and the
        // attachment keys are written only when an array is present.
        if(obj.isNull("att_infos")==false) {
            JSONArray attrObj = obj.getJSONArray("att_infos");
            int count = attrObj.length();
            
            res.put("Count",count);
            // With two attachments this writes fid_0 and fid_1 plus the matching name, size, type,
            // thumbnail and sha1 keys.
            for(int i=0;i<count;i++) {
                JSONObject attr = attrObj.getJSONObject(i);
                
                String fid = attr.getString("fid");
                String name = attr.getString("name");
                long size = attr.getLong("size");
                String type2 = attr.getString("type");
                // thumbnail defaults to an empty string. Every other attachment field is required
                // and throws JSONException if it is missing.
                String thumb = attr.has("thumbnail") ? attr.getString("thumbnail") : "";
                String sha1 = attr.getString("sha1");
                
                res.put("fid_"+i, fid);
                res.put("name_"+i, name);
                res.put("size_"+i, size);
                res.put("type_"+i, type2);
                res.put("thumbnail_"+i, thumb);
                res.put("sha1_"+i, sha1);

            }
        }

        return res;
    }
}
