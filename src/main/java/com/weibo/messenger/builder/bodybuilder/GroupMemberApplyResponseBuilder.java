/*
 * Builds the reply to a join request: the result code first, then the group id, the note as a
 * length-prefixed byte string, and the applicant's id parsed from its decimal string form.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMemberApplyResponseBuilder extends BodyBuilder
{
   private static final String TAG = "GroupMemberApplyResponseBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      int code = par.getAsInteger ("code");
      long mucid = par.getAsLong ("MucId");
      String note = par.getAsString ("note");
      String uid = par.getAsString ("UserWeiboId");
      arros.write (packInt32To8Bit (code));
      arros.write (packLong32To32Bit (mucid));
      if(note == null)
         note = "";
      arros.write (packInt32To16Bit (note.getBytes ().length));
      arros.write (note.getBytes ());
      // Long.valueOf throws NumberFormatException when UserWeiboId is null or is not a decimal
      // number.
      arros.write (packLong64To64Bit (Long.valueOf (uid)));
      return arros.toByteArray ();
   }

}
