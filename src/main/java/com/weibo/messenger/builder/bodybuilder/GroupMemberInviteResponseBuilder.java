/*
 * Builds the reply to a group invitation, writing the response code before the group id, which is
 * the reverse of the id-first order in the remove and set-role bodies.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMemberInviteResponseBuilder extends BodyBuilder
{
   private static final String TAG = "GroupMemberInviteResponseBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long id = par.getAsLong ("MucId");
      int code = par.getAsInteger ("code");
      arros.write (packInt32To8Bit (code));
      arros.write (packLong32To32Bit (id));
      return arros.toByteArray ();
   }
}
