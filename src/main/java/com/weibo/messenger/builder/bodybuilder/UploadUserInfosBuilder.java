/*
 * Builds a multipart POST that uploads profile edits, with the session ID carried in the query
 * string. Each optional key in the ContentValues becomes one form part, written into a single
 * in-memory buffer in a fixed order: avatar, extra images with their order list, then text and
 * numeric fields. A closing boundary ends the buffer, and the bytes become the request entity. Any
 * exception or error while building is logged and turns into a null return, so callers must check
 * for null.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class UploadUserInfosBuilder implements HttpRequestBuilder{

	private static final String TAG = "UploadUserInfosBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues contentValues) {
		try{
			
			String ssid = contentValues.getAsString("SessionID");
			// The ssid goes into the URL query, not into a form part, so the body holds only
			// profile data.
			String strImgUrl = UploadConn.getUPLOAD_PROFILE_URL(context)+"?ssid="+ssid;
			
			HttpPost httpPost = new HttpPost(strImgUrl);
			
			// Only the base URL is logged, so the session ID stays out of the debug log.
			MyLog.d(TAG,"URL: "+UploadConn.getUPLOAD_PROFILE_URL(context));
			
			// The boundary in this header must match the closing delimiter written at the end of
			// the body. Per multipart rules that delimiter is "--", then the boundary, then "--".
			httpPost.setHeader("Content-Type", "multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			if (contentValues.containsKey("UserAvatarPath")) {
				String avatarStr = contentValues.getAsString("UserAvatarPath");
				if (StringUtil.isNotBlank(avatarStr)) {
					File uploadedFile = new File(avatarStr);
					// The part's file name comes from StringUtil.getByteArraySHA1String applied to
					// the path string, plus ".jpg". The same path therefore always yields the same
					// name.
					String sha1Name = StringUtil.getByteArraySHA1String(avatarStr);
					UploadConn.writeFileField(bos, "image", sha1Name + ".jpg", uploadedFile);
				}
			}
			
			// Count must be present as an integer. A null value fails on unboxing, and a negative
			// one fails when the array is allocated. In both cases the outer catch returns null.
			if (contentValues.containsKey("Count")) {
				int count = contentValues.getAsInteger("Count");
				String imageStr[] =new String[count];
				for(int i = 0;i < count ;i++){
					imageStr[i] = contentValues.getAsString("image"+i);
					MyLog.d(TAG,"image path " + imageStr[i]);
				}
				if (count >= 0) {
					StringBuilder imagOrder = new StringBuilder("");
					for (int i = 0; i < count; i++) {
						// Local images are uploaded; remote ones keep their URL in the order list
						if(!StringUtil.isBlank(imageStr[i])){
							if(!imageStr[i].startsWith("http")){
								File uploadedFile = new File(imageStr[i]);
								String sha1Name = StringUtil.getByteArraySHA1String(imageStr[i]);
								// The local path in the slot is replaced by the uploaded name, so
								// the order list below names the upload, not the device path.
								imageStr[i] = sha1Name+".jpg";
								UploadConn.writeFileField(bos, "image", imageStr[i], uploadedFile);
							}
							if (imagOrder.length() != 0) {
								imagOrder.append(",");
							}
							imagOrder.append(imageStr[i]);
						}
					}
					UploadConn.writeFormField(bos, "image_order", imagOrder.toString());
				}
			}
		
			if (contentValues.containsKey("UserNick")) {
				String userNickStr = contentValues.getAsString("UserNick");
				UploadConn.writeFormField(bos, "screen_name", userNickStr);				
			}

			if (contentValues.containsKey("Province")) {
				int proId = contentValues.getAsInteger("Province");
				// -1 means no province was chosen, so the field is left out rather than sent as
				// -1. City and industry follow the same rule.
				if (proId != -1) {
					UploadConn.writeFormField(bos, "province", String.valueOf(proId));
				}
			}

			if (contentValues.containsKey("City")) {
				int cityId = contentValues.getAsInteger("City");
				if (cityId != -1) {
					UploadConn.writeFormField(bos, "city", String.valueOf(cityId));
				}
			}
			
			
			if (contentValues.containsKey("UserGender")) {
				String genderStr = contentValues.getAsString("UserGender");
				UploadConn.writeFormField(bos, "gender", genderStr);				
			}
			
			if (contentValues.containsKey("UserBirthday")) {
				String birthdayStr = contentValues.getAsString("UserBirthday");
				UploadConn.writeFormField(bos, "birthday", birthdayStr);				
			}
			
			if (contentValues.containsKey("UserInterest")) {
				String interestStr = contentValues.getAsString("UserInterest");
				UploadConn.writeFormField(bos, "interests", interestStr);				
			}
			
			if (contentValues.containsKey("UserOccupation")) {
				String occupationStr = contentValues.getAsString("UserOccupation");
				UploadConn.writeFormField(bos, "career", occupationStr);				
			}
				
			if (contentValues.containsKey("UserCompany")) {
				String companyStr = contentValues.getAsString("UserCompany");
				UploadConn.writeFormField(bos, "company", companyStr);				
			}
			
			if (contentValues.containsKey("UserSchool")) {
				String schoolStr = contentValues.getAsString("UserSchool");
				UploadConn.writeFormField(bos, "school", schoolStr);				
			}
			
			if (contentValues.containsKey("UserNote")) {
				String noteStr = contentValues.getAsString("UserNote");
				UploadConn.writeFormField(bos, "introduction", noteStr);				
			}
			
			if (contentValues.containsKey("UserIndustry")) {
				int industryId = contentValues.getAsInteger("UserIndustry");
				if (industryId != -1) {
					UploadConn.writeFormField(bos, "industry", String.valueOf(industryId));
				}				
			}
			

			// Written last, after every part, to end the multipart body.
			bos.write(("------------V2ymHFg03ehbqgZCaKO6jy--\r\n").getBytes());
			
			byte[] sb = bos.toByteArray();
			bos.close();
			
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(sb);
			httpPost.setEntity(byteArrayEntity);
			
			return httpPost;
		}catch(Throwable t){
			MyLog.e(TAG,"UploadUserInfosBuilder - buildHttpUriRequest()",t);
			return null;
		}
		
	}

}
