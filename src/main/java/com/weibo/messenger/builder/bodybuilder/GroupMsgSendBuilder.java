/*
 * Builds a plain-text group message body from the message id, the group id parsed from the
 * SmsAddress string, and the text as length-prefixed UTF-8 bytes.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupMsgSendBuilder extends BodyBuilder
{
   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long id = par.getAsLong ("SmsId");
      long mucid = Long.parseLong (par.getAsString ("SmsAddress"));
      arros.write (packLong32To32Bit (id));
      arros.write (packLong32To32Bit (mucid));
      // The prefix counts bytes, not characters: two Chinese characters encode to 6 bytes.
      byte[] bytes = par.getAsString ("SmsBody").getBytes ("UTF8");
      arros.write (packInt32To16Bit (bytes.length));
      arros.write (bytes);
      return arros.toByteArray ();
   }

}
