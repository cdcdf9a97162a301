/*
 * Builds OkHttp calls for the web API without a sign. createPostRequest sends the session,
 * formhash and module in the URL and the other map entries as a GBK-encoded form body.
 * createUploadRequest sends the entries as multipart parts and can add one image file. Each method
 * returns a Call that is not yet run, so the caller must enqueue or execute it, and
 * ResponseCallback is the receiver used with enqueue.
 */
package com.rallevel.zuanke8.upload;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestFactory {

	
	
	public static Call createPostRequest(
			HashMap<String,String>map) {
		// formhash and sessionid are read from UserInfo at build time, and version here is "4",
		// not the "4.1" used by SignedRequestParams.
		String url = ApiConfig.webApiUrl +"formhash="+UserInfo.getInstance().formhash+"&version=4"+"&sessionid="+UserInfo.getInstance().sessionid;

		String form="";
		
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			
			// module goes into the URL without encoding, so its value must already be URL-safe.
			if(entry.getKey().equals("module")){
				url+="&module="+entry.getValue();
			}else{
				// The separator is written only after an earlier body entry. Entry order is the
				// HashMap's own order.
				if(!form.isEmpty()){
					form+="&";
				}
				form+=formEncode(entry.getKey())+"="+formEncode(entry.getValue());
			}
		}

		// The body is plain text that is already percent-encoded, and the charset in the content
		// type tells the server to decode it as GBK.
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=gbk"), form);
		
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		// A new OkHttpClient is built for each call, so calls do not share a connection pool.
		OkHttpClient client = new OkHttpClient();
		return client.newCall(request);
	}

	/**
	 * String.valueOf turns a null value into the text "null". A space becomes "+" and non-ASCII
	 * text becomes GBK bytes in %XX form.
	 */
	private static String formEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "gbk");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public static Call createUploadRequest(
			HashMap<String,String>map, File file) {
		// formhash is not added here. If the caller needs it, it must be one of the map's parts.
		String url = ApiConfig.webApiUrl + "&version=4&sessionid="+UserInfo.getInstance().sessionid;
		
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);


		// Multipart values are sent as raw strings without form encoding, each in its own part
		// named by its key.
		for(Map.Entry<String, String> entry:map.entrySet()){
			if(entry.getKey().equals("module")){
				url+="&module="+entry.getValue();
			}else{
				builder.addPart(Headers.of("Content-Disposition","form-data; name=\"" + entry.getKey() + "\""),
						RequestBody.create(null, entry.getValue()));
			}
		}

		// With a null file the request has only the text parts.
		if(file!=null) {
// 创建文件

			String fileName = file.getName();
			RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
			builder.addPart(Headers.of("Content-Disposition","form-data; name=\"Filedata\"; filename=\""+fileName+"\""),
					fileBody);
		}
		MultipartBody postBody =builder.build();
		Request request = new Request.Builder()
				.url(url)
				.post(postBody)
				.build();
		OkHttpClient client = new OkHttpClient();
		return client.newCall(request);
	}
}
