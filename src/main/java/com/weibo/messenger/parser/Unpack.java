package com.weibo.messenger.parser;

import com.weibo.messenger.builder.VcardSecondaryType;
import com.weibo.messenger.utils.Key;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Static readers for the binary message protocol. Integers are little-endian and unsigned except
 * for the top bit of int64. Every read goes through readBinaryResp.
 */
public abstract class Unpack extends Key {
	// digit len in hex 0x
	public static final int HEX_HLEN = "0x".length();
	
	// SIZE_LENGTH of XMS_MSG is 43
	public static final int XMS_MSG_CLEN = 43;
	
	// SIZE_LENGTH of the flag in XMS_MSG is 2
	public static final int XMS_FLAG_CLEN = 2;
	
	// Length of a separator
	public static final int SEP_LEN = 1;
	
    //SES packet header size
    public static final int SES_CLEN = 36;

    public static final String XMS_MSG_HEADER="XMS:";

	/**
	 * Maps the vCard secondary types of a phone field to a phone type code.
	 * Bits collected: home 1, work 2, fax 4, cell 8, pager 16.
	 * Results: home 1, mobile 2, work 3, fax work 4, fax home 5, pager 6, other 7.
	 * Returns -1 for car, video, radio and assistant numbers.
	 */
	public static int getPhoneType(int[] fldType){
        int iResult = 0;
        VcardSecondaryType vct;
        // Entry 0 is skipped, and only entries from index 1 on are mapped. A code outside
        // VcardSecondaryType's range throws ArrayIndexOutOfBoundsException. A repeated type adds
        // its bit twice, so HOME twice sums to 2 and reads as work.
        for (int i = 1; i < fldType.length; i++)
        {
                vct= VcardSecondaryType.values()[fldType[i]];
                switch ( vct )
                {
                case VST_HOME:
                        iResult += 1;
                        break;
                case VST_WORK:
                        iResult += 2;
                        break;
                case VST_FAX:
                        iResult += 4;
                        break;
                case VST_CELL:
                        iResult += 8;
                        break;
                case VST_PAGER:
                        iResult += 16;
                        break;
                case VST_CAR:
                case VST_VIDEO:
                case VST_RADIO:
                case VST_ASSISTANT:
                        // Any of these types gives -1 at once, whatever bits were already
                        // collected.
                        return -1;
                }
        }

        // Precedence is pager, then cell, then fax, then work, then home. For example, home+fax =
        // 5 returns 5, work+fax = 6 returns 4, and home+work = 3 returns 3.
        if ( (iResult & 16) == 16 )
                return 6;
        else if ( (iResult & 8) == 8 )
                return 2;
        else if ( (iResult & 4) == 4 ) {
                if ( (iResult & 2) == 2 )
                        return 4;
                else if ( (iResult & 1) == 1 )
                        return 5;
                else
                        return 4;
        } else {
                if ( (iResult & 2) == 2 )
                        return 3;
                else if ( (iResult & 1) == 1 )
                        return 1;
                else
                        return 7;
        }
    }
	
	// home 1, work 2, other 3
	public static int getContactMethodsType(int[] fldType){
        // Only the first secondary type decides. With fewer than two entries the result is 3.
        if (fldType.length >= 2)
                switch (VcardSecondaryType.values()[fldType[1]])
                {
                case  VST_HOME:
                	return 1;
                case VST_WORK:
                	return 2;
                }
        return 3;
	}
	
	// work 1, other 2
	public static int getOrganizationsType(int[] fldType){
        // Only the first secondary type is checked. With fewer than two entries the result is 2.
        if (fldType.length >= 2){
                switch ( VcardSecondaryType.values()[fldType[1]] )
                {
                case VST_WORK:
                        return 1;
                default:
                        return 2;
                }
        }else{
                return 2;
        }
	}
    
    /**
     * read int64 from server. For int64 of Message Protocol, it uses little-endian
     * @param bis
     * @return the value read
     * @throws Exception
     */
    public static long readInt64(BufferedInputStream bis) throws Exception {
 		byte[] b = new byte[8];
        long rt = 0;
        readBinaryResp(bis, b);
        
        // The last byte is folded in first, so {0x01,0,0,0,0,0,0,0} gives 1. A top byte of 0x80 or
        // more wraps to a negative long.
        for (int i=b.length-1; i>=0; i--) {
            rt *= 256;
            rt += (b[i]&0xff);
        }
        return rt;    	
    }
    
    /**
     * Returns long so unsigned values up to 4294967295 never go negative.
     */
    public static long readInt32(BufferedInputStream bis) throws Exception {
    	byte[] b = new byte[4];
        long rt = 0;
        readBinaryResp(bis, b);
        
        for (int i=b.length-1;i>=0;i--) { 	    	
            rt*= 256;
            rt+= (b[i]&0xff);
        }    
        return rt;
    }
    
    public static int readInt16(BufferedInputStream bis) throws Exception {
        byte[] b = new byte[2];

        readBinaryResp(bis, b);
        // Little-endian, so {0x34,0x12} gives 0x1234.
        int rt = (b[1]&0xff)*256+(b[0]&0xff);        
        return rt;
    }
    
    public static int readInt8(BufferedInputStream bis) throws Exception {
        byte[] b = new byte[1];

        readBinaryResp(bis, b);
        int rt = b[0]&0xff;
        return rt;
    }
    
    /**
     * Returns lowercase hex, two characters per byte, so {0x0A,0xFF} gives "0aff". The bytes are
     * not decoded as text.
     */
    public static String readUTF8StringData(BufferedInputStream bis, int bytelen) throws Exception {
        
        String hexString="0123456789abcdef";   
        if (bytelen == 0) {
        	return "";
        }
        
        byte[] raw = new byte[bytelen];
        readBinaryResp(bis, raw);

        StringBuilder hex=new StringBuilder(2*raw.length);   
        for (int i=0; i<raw.length; i++) {   
        	hex.append(hexString.charAt((raw[i]&0xF0)>>4)).append(hexString.charAt((raw[i]&0x0F)>>0));   
        } 
        
        return hex.toString();
    }
    
    /**
     * The length is a byte count. If the stream ends early, the unread tail of raw stays zero and
     * is decoded as well.
     */
    public static String readUTF8String(BufferedInputStream bis, int bytelen) throws Exception {
        String result = "";
        byte[] raw;
        
        if (bytelen == 0) {
        	return "";
        }
        
        raw = new byte[bytelen];

        readBinaryResp(bis, raw);

	    try {
	        result = new String(raw, "UTF8");
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }  
        return result;
    }
    
    /**
     * Decodes UTF-16LE, and bytelen counts bytes, two per code unit.
     */
    public static String readString(BufferedInputStream bis, int bytelen) throws Exception {
        String result = "";
        byte[] raw;
        
        if (bytelen == 0) {
        	return "";
        }
        
        raw = new byte[bytelen];

        readBinaryResp(bis, raw);

	    try {
	        result = new String(raw, "UTF-16LE");
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }  
        return result;
    }
        
    /**
     * read till receive enough bytes that is specified, or till the stream ends
     * @param bis: BufferedInputStream, binary response
     * @param b: byte[], binary buf with specified length
     * @return: byte length read
     * @throws Exception
     */
    public static int readBinaryResp(BufferedInputStream bis, byte[] b) throws Exception {
        int val_read = 0;
        // A single read may return fewer bytes than asked, so the loop repeats. It stops at end of
        // stream and leaves the rest of b untouched. Callers here ignore the returned count.
        while (val_read < b.length) {
            int num_read = bis.read(b, val_read, b.length-val_read);
            if (num_read <= 0) {
                break;
            }
            val_read += num_read;
        }
        return val_read;
    }
    
    /**
     * convert friendship status to a relation code:
     * both 0, follower 1, following 2, none 3.
     * @param following
     * @param follow_me
     * @return
     */
	public static int getRelation(boolean following, boolean follow_me) {
		// following alone gives 2, and follow_me alone gives 1.
		return (following && follow_me) ? 0 :
			(following ? 2 :
				(follow_me ? 1 : 3));
	}
	
	/**
	 * convert gender string to a gender code: female 1, male 2, unknown 0.
	 * @param gender
	 * @return
	 */
	public static int getGender(String gender) {
		// A null gender throws. Matching is case-sensitive, so "F" gives 0.
		return gender.equals("f") ? 1 :
			(gender.equals("m") ? 2 : 0);
	}
}
