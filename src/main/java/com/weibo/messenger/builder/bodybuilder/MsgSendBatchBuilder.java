/*
 * Serializes one message for batch sending into bytes: the UTF-8 text with a length prefix, then
 * counted sections for single chats, group chats and topics, in that fixed order. Each section is
 * driven by a CountN key and indexed keys such as single_local0. A missing count still writes a
 * zero count, so the reader always sees all three sections.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 批量发送
 * SmsBody = 内容长度 + 内容
 * SingleComb = 单聊个数 + [单聊local_id + 微博user_id]...
 * MucComb = 群聊个数 + [群聊local_id + 群聊chat_id]...
 * HashTagComb = 话题个数 + [话题local_id + 话题topic_id]...
 */
public class MsgSendBatchBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		byte[] content = par.getAsString("SmsBody").getBytes("UTF8");
		arros.write(packInt32To16Bit(content.length));
		arros.write(content);
		
		if (par.containsKey("Count0")) {
			int singleChatNum = par.getAsInteger("Count0");
			arros.write(packInt32To16Bit(singleChatNum));
			// For Count0 = 2 the loop writes single_local0, single_weibo0, single_local1,
			// single_weibo1. The Weibo user id uses the 64-bit packer, while the other ids here
			// use the 32-bit one. A missing indexed key throws NullPointerException on unboxing.
			for(int i=0; i<singleChatNum; i++){
				arros.write(packLong32To32Bit(par.getAsLong("single_local" + i)));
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
