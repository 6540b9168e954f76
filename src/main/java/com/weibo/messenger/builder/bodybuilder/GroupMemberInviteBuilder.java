/*
 * Builds a group invitation body: the group id, a count followed by that many user ids, and, when
 * a Count key exists, a second count followed by that many group ids read from MucId_0 upward.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMemberInviteBuilder extends BodyBuilder
{
   private static final String TAG = "GroupMemberInviteBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long id = par.getAsLong ("MucId");
      arros.write (packLong32To32Bit (id));
      int count = par.getAsInteger ("IdCount");
      arros.write (packInt32To16Bit (count));
      // IdCount must match the indexed keys present: with IdCount 2 the loop reads UserWeiboId_0
      // and UserWeiboId_1, and a missing index throws on unboxing.
      for (int i = 0; i < count; i++)
      {
         long uid = par.getAsLong ("UserWeiboId_" + i);
         arros.write (packLong64To64Bit (uid));
      }
      if (par.containsKey ("Count"))
      {
         int otherGroupNum = par.getAsInteger ("Count");
         arros.write (packInt32To16Bit (otherGroupNum));
         for(int i=0;i<otherGroupNum;i++)
         {
            long mucid = par.getAsLong ("MucId_" + i);
            arros.write (packLong32To32Bit (mucid));
         }
      }
      return arros.toByteArray ();
   }

}
