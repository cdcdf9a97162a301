/*
 * Handles JPush broadcasts by reading the JSON in the notification extra. On receipt, the "NoRead"
 * value is rebroadcast under the action "com.rallevel.zuanke8.noread" with extra "noread". On
 * open, TypeID picks the screen: 2, 3 and 4 open the post detail, 5 opens a private message view,
 * and 1 or any other value does nothing. A missing or mistyped JSON key throws JSONException,
 * which is printed and the broadcast is dropped.
 */
package com.rallevel.zuanke8.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.rallevel.zuanke8.PostDetailActivity;
import com.rallevel.zuanke8.UserMessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			Log.v("111", "notification_received--" + extra);
			JSONObject json;
			try {
				json = new JSONObject(extra);
				String noRead = json.getString("NoRead");
				Intent it = new Intent();
				it.setAction("com.rallevel.zuanke8.noread");
				it.putExtra("noread", noRead);
				context.sendBroadcast(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			Log.v("111", "notification_opened--" + extra);
			try {
				JSONObject json = new JSONObject(extra);
				int typeid = json.getInt("TypeID");
				String keyid = json.getString("KeyID");
				String msgId = json.getString("Msg");
				 switch(typeid){
				 case 1://系统通知
				 	break;
				 case 2://@我
				 	// KeyID is passed as the post's tid and Msg as the "uid" extra; for type 5,
				 	// KeyID becomes the uid and Msg the name.
				 	openPostDetail(context,keyid,msgId);
				 	break;
				 case 3://回复我的
					openPostDetail(context,keyid,msgId);
				 	break;
				 case 4://关注推送
					 openPostDetail(context,keyid,msgId);
				 	break;
				 case 5://私信推送
					 openUserMessage(context,keyid,msgId);
				 	break;
				 }
				 

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	public void openPostDetail(Context context,String tid,String uid){
		Intent it = new Intent(context, PostDetailActivity.class);
		it.putExtra("tid", tid);
		it.putExtra("uid", uid);
		// NEW_TASK is required because the context is a receiver's context, not an activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
	
	public void openUserMessage(Context context,String uid,String uname){
		Intent it = new Intent(context, UserMessageActivity.class);
		it.putExtra("uid", uid);
		it.putExtra("name", uname);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

}
