/*
 * Builds the body for sharing group content: the group id, then weibo_content as a byte string
 * with its length written first, encoded with the platform default charset; a missing
 * weibo_content throws NullPointerException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupShareBuilder extends BodyBuilder
{
   private static final String TAG = "GroupShareBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("MucId");
      String weiboContent = par.getAsString ("weibo_content");
      arros.write (packLong32To32Bit (mucid));
      arros.write (packInt32To16Bit (weiboContent.getBytes ().length));
      arros.write (weiboContent.getBytes ());
      return arros.toByteArray ();
   }
}
