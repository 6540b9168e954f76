/*
 * Builds the same byte layout as the batch sender, but prefixed with a single-byte message type of
 * 5. After it come the length-prefixed UTF-8 text, then counted single-chat, group-chat and topic
 * sections. A section whose CountN key is absent is still written with a zero count, which keeps
 * the section order fixed.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * messageType = 5
 * SmsBody = 内容长度 + 内容
 * SingleComb = 单聊个数 + [单聊local_id + 微博user_id]...
 * MucComb = 群聊个数 + [群聊local_id + 群聊chat_id]...
 * HashTagComb = 话题个数 + [话题local_id + 话题topic_id]...
 */
public class MsgSendDiceBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
	
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		// The type value comes first, and moving it would shift every later field for the reader.
		arros.write(packInt32To8Bit(5));
		
		byte[] content = par.getAsString("SmsBody").getBytes("UTF8");
		arros.write(packInt32To16Bit(content.length));
		arros.write(content);
		
		if (par.containsKey("Count0")) {
			int singleChatNum = par.getAsInteger("Count0");
			arros.write(packInt32To16Bit(singleChatNum));
			for(int i=0; i<singleChatNum; i++){
				arros.write(packLong32To32Bit(par.getAsLong("single_local" + i)));
				// Each single-chat entry is a local id packed 32-bit followed by a Weibo user id
				// packed 64-bit. Group and topic entries use 32-bit for both ids.
				arros.write(packLong64To64Bit(par.getAsLong("single_weibo" + i)));
			}
		} else {
			arros.write(packInt32To16Bit(0));
		}
		
		// use count 1
		if (par.containsKey("Count1")) {
			int mucChatNum = par.getAsInteger("Count1");
			arros.write(packInt32To16Bit(mucChatNum));
			for(int i=0; i<mucChatNum; i++){
				arros.write(packLong32To32Bit(par.getAsLong("multichat_local" + i)));
				arros.write(packLong32To32Bit(par.getAsLong("multichat_id" + i)));
			}
		} else {
			arros.write(packInt32To16Bit(0));
		}
		
		// use count 2
		if (par.containsKey("Count2")) {
			int hashTagNum = par.getAsInteger("Count2");
			arros.write(packInt32To16Bit(hashTagNum));
			for(int i=0; i<hashTagNum; i++){
				arros.write(packLong32To32Bit(par.getAsLong("poitopic_local" + i)));
				arros.write(packLong32To32Bit(par.getAsLong("poitopic_id" + i)));
			}
		} else {
			arros.write(packInt32To16Bit(0));
		}
		
		return arros.toByteArray();
	}
	
}
