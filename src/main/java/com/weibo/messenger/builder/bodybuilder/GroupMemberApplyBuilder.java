/*
 * Builds a join-request body for a group: the MucId, the note as a length-prefixed byte string,
 * the IsPostWeibo flag, and optionally a HotRemark flag.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMemberApplyBuilder extends BodyBuilder
{
   private static final String TAG = "GroupMemberApplyBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("MucId");
      int hotremark = 0;
      if (par.containsKey ("HotRemark"))
         hotremark = par.getAsInteger ("HotRemark");
      String note = par.getAsString ("note");
      int shareToWeibo = par.getAsInteger ("IsPostWeibo");
      arros.write (packLong32To32Bit (mucid));
      arros.write (packInt32To16Bit (note.getBytes ().length));
      arros.write (note.getBytes ());
      arros.write (packInt32To8Bit (shareToWeibo));
      // The trailing HotRemark byte is written only when the value is exactly 1, so an absent key
      // or a value such as 0 or 2 leaves the body one byte shorter.
      if (hotremark == 1)
         arros.write (packInt32To8Bit (hotremark));
      return arros.toByteArray ();
   }
}
