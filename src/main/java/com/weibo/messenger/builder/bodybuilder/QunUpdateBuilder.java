/*
 * Builds a multipart POST to the qun/update endpoint that edits a group's subject, description,
 * optional poi id and images. Image entries given as local paths are uploaded as file parts under
 * a hash-based name, while entries starting with http are only referenced. The final image_order
 * field lists every image in caller order. The body is assembled in memory through UploadConn's
 * field writers and closed with the multipart terminator, and any Throwable while building is
 * logged and turns into a null return.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class QunUpdateBuilder implements HttpRequestBuilder {

    private static final String TAG = "QunUpdateBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
        try {
            String sessionId = par.getAsString("SessionID");
            StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));

            String subject = par.getAsString("MucSubject");
            String description = par.getAsString("MucDescription");

            String pid = par.getAsString("poi_id");
            String mucid = par.getAsString("MucId");

            sb.append("/qun/update?").append("ssid=").append(sessionId);

            HttpPost post = new HttpPost(sb.toString());

            // The terminator written at the end is this boundary with two extra dashes before it
            // and two after, so the header and that closing line must change together.
            String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";

            post.setHeader("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Without a Count key no image fields are sent at all. Images are read from keys
            // image0 up to image(Count-1), and a Count of 0 writes nothing.
            if (par.containsKey("Count")) {
                int imageCounts = par.getAsInteger("Count");

                String[] images = new String[imageCounts];

                for (int i = 0; i < imageCounts; i++) {
                    images[i] = par.getAsString("image" + i);
                }

                if (imageCounts > 0) {
                    StringBuilder imageOrderSB = new StringBuilder("");
                    for (int i = 0; i < imageCounts; i++) {
                        if (!images[i].startsWith("http")) {
                            File imageFile = new File(images[i]);

                            String sha1 = StringUtil
                                    .getByteArraySHA1String(images[i]);
                            images[i] = sha1 + ".jpg";

                            UploadConn.writeFileField(bos, "image", images[i],
                                    imageFile);
                        }
                        if (i != 0) {
                            imageOrderSB.append(",");
                        }
                        imageOrderSB.append(images[i]);
                    }
                    UploadConn.writeFormField(bos, "image_order", imageOrderSB
                            .toString());
                }
            }

            UploadConn.writeFormField(bos, "subject", subject);
            UploadConn.writeFormField(bos, "description", description);

            if (!TextUtils.isEmpty(pid)) {
                UploadConn.writeFormField(bos, "poi_id", pid);
            }

            UploadConn.writeFormField(bos, "id", mucid);

            bos.write("------------V2ymHFg03ehbqgZCaKO6jy--\r\n".getBytes());

            byte[] postBytes = bos.toByteArray();
            bos.close();

            ByteArrayEntity bae = new ByteArrayEntity(postBytes);

            post.setEntity(bae);

            return post;
        } catch (Throwable e) {
            MyLog.e(TAG, "QunUpdateBuilder - buildHttpUriRequest()", e);

            return null;
        }
    }
}
