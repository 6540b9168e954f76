/*
 * Builds a group message status report: the group id, a member count, and for each member its id,
 * a status byte, and a count followed by that many message ids. Keys are indexed by member
 * position and by message position.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMsgStatusNotifyBuilder extends BodyBuilder
{
   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("SmsAddress");
      arros.write (packLong32To32Bit (mucid));
      int memberCount = par.getAsInteger ("FavoritesCount");
      arros.write (packInt32To16Bit (memberCount));
      for (int i = 0; i < memberCount; i++)
      {
         String jid = par.getAsString ("UserWeiboId_" + i);
         arros.write (packLong64To64Bit (Long.valueOf (jid)));
         int status = par.getAsInteger ("SmsProgress_" + i);
         arros.write (packInt32To8Bit (status));
         int idcount = par.getAsInteger ("IdCount_" + i);
         arros.write (packInt32To16Bit (idcount));
         for (int j = 0; j < idcount; j++)
         {
            // Inner keys carry both indices, so member 1's first message id is read from
            // SmsRawId_1_0.
            long smsid = par.getAsLong ("SmsRawId_" + i + "_" + j);
            arros.write (packLong64To64Bit (smsid));
         }
      }
      return arros.toByteArray ();
   }

}
