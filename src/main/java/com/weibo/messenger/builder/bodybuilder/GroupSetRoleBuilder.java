/*
 * Builds the body that assigns a role to a member: the group id, the member id parsed from its
 * decimal string, and then the UserRole value through the 8-bit packer, in that order.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupSetRoleBuilder extends BodyBuilder
{
   private static final String TAG = "GroupSetRoleBuilder";

   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long mucid = par.getAsLong ("MucId");
      String uid = par.getAsString ("UserWeiboId");
      int role = par.getAsInteger ("UserRole");
      arros.write (packLong32To32Bit (mucid));
      arros.write (packLong64To64Bit (Long.valueOf (uid)));
      arros.write (packInt32To8Bit (role));
      return arros.toByteArray ();
   }
}
