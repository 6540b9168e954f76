/*
 * Builds either a binary packet or an HTTP request from a command's ContentValues. For a packet,
 * build asks BodyBuilderFactory for a body builder chosen by CmdNum and builds the body. It stores
 * the body length back as PDULen, then writes the header and the body into one stream. buildHeader
 * lays out the header with Pack's little-endian helpers and the Xms command numbers.
 */
package com.weibo.messenger.builder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.bodybuilder.BodyBuilder;
import com.weibo.messenger.builder.bodybuilder.BodyBuilderFactory;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public class BinaryBuilder extends Pack {
    private static final String TAG = "BinaryBuilder";

    /**
     * 构造数据包
     *
     * @param par 命令参数
     * @return 返回数据流，失败时返回 null
     */
    public ByteArrayOutputStream build(ContentValues par) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The body is built before the header because buildHeader reads PDULen, which exists
            // only after this put; the caller's ContentValues also keeps the new PDULen entry.
            BodyBuilder bodyBuilder = BodyBuilderFactory.create(par
                    .getAsInteger("CmdNum"));
            byte[] body = bodyBuilder.buildBodyArray(par);
            par.put("PDULen", body.length);
            // 构造包头
            buildHeader(par, baos);
            baos.write(body);
        } catch (Throwable e) {
            e.printStackTrace();
            MyLog.e(TAG, "build(): " + e.getMessage());
            ErrLog.getInstance().e(TAG, "build", e);
            baos = null;
        }
        return baos;
    }

    public HttpUriRequest buildHttpUriRequest(Context context,
                                              ContentValues par) {
        HttpUriRequest httpUriRequest = null;
        try {

            HttpRequestBuilder urlBuilder = BodyBuilderFactory
                    .createHttpRequestBuilder(par
                            .getAsInteger("ActionType"));
            httpUriRequest = urlBuilder.buildHttpUriRequest(context, par);
        } catch (Throwable ex) {
            MyLog.e(TAG, "buildUrl()", ex);
        }
        return httpUriRequest;
    }

    /**
     * Header layout: the command number as two bytes, low first (CMD_PING 0x0004 gives 04 00),
     * then the session id bytes, then TransID and PDULen as four little-endian bytes each.
     */
    private void buildHeader(ContentValues par, ByteArrayOutputStream baos) {
        try {
            int cmd = par.getAsInteger("CmdNum");
            String sessId = par.getAsString("SessionID");
            if (sessId == null) {
                throw new RuntimeException(String.format(
                        "buildHeader(): SessionId null with cmd %1$#04x", cmd));
            }

            // command number
            baos.write(packInt32To16Bit(cmd));
            // Every listed case falls through to default, so only CMD_PING writes the StringUtil
            // binary form of the session id; all other commands write its UTF-8 bytes.
            switch (cmd) {
                case Xms.CMD_PING:
                    baos.write(StringUtil.convertSessionIdStringToBinary(sessId));
                    break;
                case Xms.CMD_LOGIN:
                case Xms.CMD_LOGIN_RESP:
                case Xms.CMD_MSG_SEND:
                case Xms.CMD_POLL:
                case Xms.CMD_POLL_ACK:
                case Xms.CMD_REGISTRATION_RESP:
                case Xms.CMD_SIGNIN:
                case Xms.CMD_SIGNIN_RESP:
                case Xms.CMD_VERIFICATION:
                case Xms.CMD_VERIFICATION_RESP:
                default:
                    baos.write(sessId.getBytes(ENCODE_UTF_8));
                    break;
            }

            // other
            baos.write(packLong32To32Bit(par.getAsLong("TransID")));
            baos.write(packLong32To32Bit(par.getAsLong("PDULen")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
