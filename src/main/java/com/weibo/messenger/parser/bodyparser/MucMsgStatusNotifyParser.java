/*
 * Reads a binary delivery-status notice for group messages: a group address, then for each member
 * a uid, a status and a list of message ids, flattened into indexed keys.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucMsgStatusNotifyParser extends BiBodyParser {
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("SmsAddress", readInt32(conn));
        
        int memberCount = readInt16(conn);
        // The member count is stored under FavoritesCount, and each member's id count is stored
        // under IdCount_i.
        res.put("FavoritesCount", memberCount);
        
        for(int i =0; i<memberCount;i++){
            int jidlen = readInt8(conn);
            String jid =readUTF8String(conn, jidlen);
            res.put("UserWeiboId_"+i, jid);
            int status = readInt8(conn);
            res.put("SmsProgress_"+i, status);
            int idCount = readInt16(conn);
            res.put("IdCount_"+i, idCount);
            // Ids are keyed by member, then position: member 0 with two ids yields SmsId_0_0 and
            // SmsId_0_1.
            for(int j = 0;j<idCount;j++){
                long smsid = readInt32(conn);
                res.put("SmsId_"+i+"_"+j, smsid);
            }
        }
        return res;
    }
}
