/*
 * Serializes the fields of a large group message, held in a ContentValues, into one byte array
 * using the packing helpers inherited from BodyBuilder. The fields go in a fixed order that the
 * reader must follow: the two ids, the protocol, the length-prefixed subject and file name, the
 * size, the duration, two optional checksums, the offset range, and finally the length-prefixed
 * body.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroupBigMsgSendBuilder extends BodyBuilder
{
   @Override
   public byte[] buildBodyArray (ContentValues par)
            throws IOException
   {
      ByteArrayOutputStream arros = new ByteArrayOutputStream ();
      long smsid = par.getAsLong ("SmsId");
      long mucid = par.getAsLong ("SmsAddress");
      int protocol = par.getAsInteger ("SmsProtocol");
      String subject = par.getAsString ("SmsSubject");
      String filename = par.getAsString ("SmsFileName");
      int size = par.getAsInteger ("ContentSize");
      int duration = par.getAsInteger ("duration");
      // Both checksums default to empty, so an absent key takes the zero-length branch below
      // instead of failing.
      String sha1 = "";
      String packetSha1 = "";
      if (par.containsKey ("SHA1"))
         sha1 = par.getAsString ("SHA1");
      if (par.containsKey ("packet_SHA1"))
         packetSha1 = par.getAsString ("packet_SHA1");
      int first = par.getAsInteger ("OffsetFirst");
      int last = par.getAsInteger ("OffsetLast");
      byte body[] = par.getAsByteArray ("SmsBody");
      arros.write (packLong32To32Bit (smsid));
      arros.write (packLong32To32Bit (mucid));
      arros.write (packInt32To8Bit (protocol));
      // Strings are encoded with the platform default charset, and each is preceded by its byte
      // length, not its character count.
      arros.write (packInt32To16Bit (subject.getBytes ().length));
      arros.write (subject.getBytes ());
      arros.write (packInt32To8Bit (filename.getBytes ().length));
      arros.write (filename.getBytes ());
      arros.write (packLong32To32Bit (size));
      // Duration is scaled by 1000 in int arithmetic, so 5 becomes 5000, and values above 2147483
      // wrap before they are packed.
      arros.write (packLong32To32Bit (duration * 1000));
      if (!TextUtils.isEmpty (sha1))
      {
         byte[] sha1Byte = StringUtil.changeMD5StringToByteArray (sha1);
         arros.write (packInt32To8Bit (sha1Byte.length));
         arros.write (sha1Byte);
      }
      else
      {
         arros.write (packInt32To8Bit (0));
      }
      if (!TextUtils.isEmpty (packetSha1))
      {
         byte[] packetSha1Byte = StringUtil
                  .changeMD5StringToByteArray (packetSha1);
         arros.write (packInt32To8Bit (packetSha1Byte.length));
         arros.write (packetSha1Byte);
      }
      else
      {
         arros.write (packInt32To8Bit (0));
      }
      arros.write (packLong32To32Bit (first));
      arros.write (packLong32To32Bit (last));
      arros.write (packInt32To16Bit (body.length));
      arros.write (body);
      return arros.toByteArray ();

   }

}
