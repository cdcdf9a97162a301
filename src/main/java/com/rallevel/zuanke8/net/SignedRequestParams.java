/*
 * Builds xUtils request parameters for the forum API in two ways. The url constructors add the
 * user token and every map entry as query parameters without signing. The map-only constructor
 * builds a web API URL with sessionid, version and a seconds timestamp, moves module and formhash
 * from the map into that URL, sends the remaining entries as request parameters, and adds a sign
 * computed by signParams over exactly the values placed in the URL.
 */
package com.rallevel.zuanke8.net;

import android.content.Context;
import android.util.Log;

import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;

public class SignedRequestParams extends RequestParams{
	String appKey="YOUR_APP_KEY";
	String appSecret="YOUR_APP_SECRET";
	String sessionId="";
	
	/**
	 * context is not used. Entries are added in the HashMap's own order.
	 */
	public SignedRequestParams(Context context, String url, Map<String, String> dic){
		super(url);
		addQueryStringParameter("token", UserInfo.getInstance().userToken);
		for (String key : dic.keySet()) {
			addQueryStringParameter(key, dic.get(key));
		}
	}
	
	public SignedRequestParams(Context context, String url){
		super(url);
		addQueryStringParameter("token", UserInfo.getInstance().userToken);
	}
	
	public SignedRequestParams(Context context, Map<String, String> dic){
		// sessionId is an instance field that starts as "" for every new object, so this
		// constructor always takes the value from UserInfo.
		if(sessionId.isEmpty()){
			sessionId = UserInfo.getInstance().sessionid;
		}
		

		// The timestamp is in seconds, not milliseconds, and appears both in the URL and in the
		// signed set.
		long stamp = System.currentTimeMillis() / 1000;

		HashMap<String,String> signedParams=new HashMap<>();
		signedParams.put("sessionid", sessionId);
		signedParams.put("version", "4.1");
		signedParams.put("zstamp",""+stamp);
		
		String url = ApiConfig.webApiUrl + "sessionid=" + sessionId + "&"+"version=4.1"+"&"+"zstamp="+stamp;
		// module 与 formhash 进入 URL 并参与签名，其余作为请求参数
		for (String key : dic.keySet()) {
			String value = dic.get(key);
			// Only these two keys are signed. Every other entry, e.g. page or message, goes in as
			// a parameter and is outside the signature.
			if(key.equals("module") || key.equals("formhash")){
				url += "&"+ key + "=" + value;
				signedParams.put(key, value);
			}else{
				addParameter(key, value);
			}
						
		}
		// sign must be added last. Any URL parameter added without also going into signedParams is
		// left out of the signature.
		url += "&sign="+signParams(signedParams);
		// setUri runs after the loop because the URL is complete only once sign is appended.
		setUri(url);
	}
	// 按 key 排序后拼接 key+value，加盐取 MD5
	private String signParams(HashMap<String,String> dic){
		// Entries are sorted by key with String.compareTo, e.g. module, sessionid, version,
		// zstamp.
		List<Map.Entry<String,String>> infos = new ArrayList<>(dic.entrySet());
		Collections.sort(infos, new Comparator() {
		    
			public int compare(Object object1, Object object2) {
		    	return compareByKey((Map.Entry<String, String>) object1,
		    			(Map.Entry<String, String>) object2);
		    }
		    public int compareByKey(Map.Entry<String, String> obj1,
		            Map.Entry<String, String> obj2) {
		        return obj1.getKey().compareTo(obj2.getKey());
		    }
		});
		// The sorted pairs are joined with no separators, e.g. {module=x, sessionid=s,
		// version=4.1, zstamp=100} gives "modulexsessionidsversion4.1zstamp100", and appKey is
		// appended before the MD5 hash.
		String str = "";
		for (int i = 0; i < infos.size(); i++) {
		Map.Entry<String,String> one =infos.get(i);
		str += (one.getKey() + one.getValue());
		}

		return MD5.md5(str+appKey);
	}
}
