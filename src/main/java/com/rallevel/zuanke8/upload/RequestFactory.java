package com.rallevel.zuanke8.upload;

import a.ab;
import a.ac;
import a.e;
import a.t;
import a.w;
import a.x;
import a.y;

import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestFactory {

	
	
	/**
	 * "module" goes into the URL. Every other entry is form-encoded into the body as GBK.
	 */
	public static e createPostRequest(
			HashMap<String,String>map) {
		// formhash and sessionid always come from UserInfo here, so a formhash entry in map is
		// sent in the body as well.
		String url = ApiConfig.webApiUrl +"formhash="+UserInfo.getInstance().formhash+"&version=4"+"&sessionid="+UserInfo.getInstance().sessionid;

		String json="";
		
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			
			if(entry.getKey().equals("module")){
				url+="&module="+entry.getValue();
			}else{
				json+=formEncode(entry.getKey())+"="+formEncode(entry.getValue());
				// The separator is written only while more entries follow. Entry order is the
				// HashMap's own order.
				if(iterator.hasNext()){
					json+="&";
				}
			}
		}

		ac body = ac.a(w.a("application/x-www-form-urlencoded;charset=gbk"), json);
		
		ab request = new ab.a_2()
				.a(url)
				.a(body)
				.d();
		y client = new y();
		return client.a(request);
	}

	/**
	 * String.valueOf turns a null value into the text "null" before it is encoded.
	 */
	private static String formEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "gbk");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public static e createUploadRequest(
			HashMap<String,String>map, File f) {
		// "&version=4" is appended straight onto webApiUrl.
		String url = ApiConfig.webApiUrl + "&version=4&sessionid="+UserInfo.getInstance().sessionid;
		
		x.a_2 b = new x.a_2();
		b.a(x.e);


		// "module" goes into the URL. Each other entry becomes its own form-data part, named by
		// its key.
		for(Map.Entry<String, String> entry:map.entrySet()){
			if(entry.getKey().equals("module")){
				url+="&module="+entry.getValue();
			}else{
				b.a(t.a("Content-Disposition","form-data; name=\"" + entry.getKey() + "\""),
						ac.a(null, entry.getValue()));
			}
		}

		// The file part is optional. It is sent under the field name Filedata with the file's own
		// name.
		if(f!=null) {
// 创建文件

			String fileName = f.getName();
			ac fileBody = ac.a(w.a("image/*"), f);
			b.a(t.a("Content-Disposition","form-data; name=\"Filedata\"; filename=\""+fileName+"\""),
					fileBody);
		}
		x postBody =b.a();
		ab request = new ab.a_2()
				.a(url)
				.a(postBody)
				.d();
		y client = new y();
		return client.a(request);
	}
}
