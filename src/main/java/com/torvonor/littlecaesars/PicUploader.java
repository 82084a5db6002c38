/*
 * Uploads a local JPEG to the rewards server as a multipart POST, choosing the endpoint and form
 * fields by upload type. upload runs executeMultipartPost on a new thread, tries at most twice,
 * and reports the outcome through broadcast intents. An attempt counts as successful only when the
 * response body parses as a JSON object. Before each attempt the requested orientation is written
 * into the file's EXIF data, so the file on disk is modified. The application's session token is
 * sent both in the URL and as a form part.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PicUploader {
	/**
	 * Upload types: each one selects the endpoint in getURL and the extra form parts in
	 * executeMultipartPost.
	 */
	public static final int TYPE_GALLERY = 0;
	public static final int TYPE_PROFILE = 1;
	public static final int TYPE_PENDING = 2;
	public static final int TYPE_CHAT_USER = 3;
	public static final int TYPE_CHAT_OWNER = 4;
	
	private File mUploadFile;
	private String mUserID;
	private String mBrid;
	private String mDesc;
	private int mType;
	private int mOrient;
	
	public PicUploader(int typ, File uploadFile, int orient, String brid, String userId, String desc) {
		this.mType = typ;
		this.mUploadFile = uploadFile;
		this.mBrid = brid;
		this.mUserID = userId;
		this.mDesc = desc;
		this.mOrient = orient;
	}
	
	public void upload(final Context con) {
		new Thread() {
			@Override
			public void run() {
				boolean uploadSuccess = false;
				// Starting numRetry at 2 with numRetry-- > 0 allows two attempts, and the loop
				// stops as soon as one returns non-null.
				int numRetry = 2;
				while (!uploadSuccess && numRetry-- > 0)
					uploadSuccess = executeMultipartPost("image/jpeg") != null;
				// Pending uploads broadcast both success and failure. Every other type broadcasts
				// only on success and stays silent on failure.
				if (mType == TYPE_PENDING) {
					if (uploadSuccess)
						con.sendBroadcast(new Intent("com.torvonor.littlecaesars.pendingComplete"));
					else
						con.sendBroadcast(new Intent("com.torvonor.littlecaesars.pendingError"));
				}
				else if (uploadSuccess)
					con.sendBroadcast(new Intent("com.torvonor.littlecaesars.picUploadComplete"));
			}
		}.start();
	}
	
	
	private String getURL() {
		String picUrl = "https://";
		
		switch (mType) {
		case TYPE_GALLERY:
			picUrl += "api.rewards.example/api2/user/brand/photo/add/";
			break;
		case TYPE_PENDING:
			picUrl += "api.rewards.example/api2/user/insideapp/pending/";
			break;
		case TYPE_CHAT_USER:
			picUrl += "api.rewards.example/api2/user/messages/user_sent/";
			break;
		case TYPE_CHAT_OWNER:
			picUrl += "api.rewards.example/api2/user/messages/business_sent/";
			break;
		case TYPE_PROFILE:
			picUrl += "api.rewards.example/api2/user/edit/";
			break;
		}
		// The session token is appended to the type's path before UtilFunctions.serverUrl
		// processes the URL. A type outside the five constants gets no path, only the scheme
		// followed by the token.
		return UtilFunctions.serverUrl(picUrl + TorvoNorApplicationClass.mSession);
	}
	
	public JSONObject executeMultipartPost(String mimeType) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(getURL());
			
			ExifInterface exif = new ExifInterface(mUploadFile.getAbsolutePath());
			
			UtilFunctions.logIfDebug("CameraPreview", "file size: " + mUploadFile.length() + " path: " + mUploadFile.getAbsolutePath());
			
			UtilFunctions.logIfDebug("CameraPreview", "Orientation tag: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			
			// Writes the orientation tag into the file itself so the server can read the rotation
			// from the image. saveAttributes rewrites the file on every attempt.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + mOrient);
			exif.saveAttributes();

			FileBody bin = new FileBody(mUploadFile, mimeType);
			UtilFunctions.logIfDebug("CameraPreview", "mime type: " + bin.getMimeType());
			UtilFunctions.logIfDebug("CameraPreview", "Charset: " + bin.getCharset());
			UtilFunctions.logIfDebug("CameraPreview", "Filename: " + bin.getFilename());
			
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("picture", bin);
			
			reqEntity.addPart("Session", new StringBody(TorvoNorApplicationClass.mSession));
			// TYPE_PROFILE adds no fields here, so its request carries only the picture, Session
			// and pictureType parts.
			switch (mType) {
				case TYPE_GALLERY:
					reqEntity.addPart("description", new StringBody(mDesc));
					reqEntity.addPart("brid", new StringBody(mBrid));
					break;
				case TYPE_PENDING:
					reqEntity.addPart("brid", new StringBody(mBrid));
					break;
				case TYPE_CHAT_USER:
					reqEntity.addPart("business_id", new StringBody(mBrid));
					//no break here, fallthrough to next case
				case TYPE_CHAT_OWNER:
					reqEntity.addPart("business_id", new StringBody(mBrid));
					reqEntity.addPart("user_id", new StringBody(mUserID));
			}
			reqEntity.addPart("pictureType", new StringBody("stream"));
			
			postRequest.setEntity(reqEntity);
			
			UtilFunctions.logIfDebug("CameraPreview", "Uploading picture... ");
			HttpResponse response = httpClient.execute(postRequest);
			UtilFunctions.logIfDebug("CameraPreview", "Executed request... ");
	 
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String sResponse;
			StringBuilder s = new StringBuilder();
	 
			// Lines are joined without separators, which does not change how the body parses as
			// JSON.
			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}
			UtilFunctions.logIfDebug("CameraPreview", "Response: " + s);
			httpClient.getConnectionManager().shutdown();
			return new JSONObject(s.toString());
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return null;
	}	
}
