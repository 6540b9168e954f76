/*
 * Builds the body of a group-dismiss request, which is only the MucId value written through
 * packLong32To32Bit; a missing MucId key throws NullPointerException when getAsLong's result is
 * unboxed.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupDismissBuilder extends BodyBuilder
{
   private static final String TAG = "GroupDismissBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("MucId");
      arros.write (packLong32To32Bit (mucid));
      return arros.toByteArray ();
   }
}
