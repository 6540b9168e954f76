/*
 * Builds the body for removing a member: the group id via packLong32To32Bit, then the member id
 * parsed from the UserWeiboId string via packLong64To64Bit; a null or non-numeric string throws
 * NumberFormatException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMemberRemoveBuilder extends BodyBuilder
{
   private static final String TAG = "GroupMemberRemoveBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("MucId");
      String uid = par.getAsString ("UserWeiboId");
      arros.write (packLong32To32Bit (mucid));
      arros.write (packLong64To64Bit (Long.valueOf (uid)));
      return arros.toByteArray ();
   }
}
