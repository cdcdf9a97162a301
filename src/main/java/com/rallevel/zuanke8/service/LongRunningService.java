/*
 * Runs, on every start command, the native test call with activeUrl on a new background thread,
 * and refuses binding by returning null.
 */
package com.rallevel.zuanke8.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rallevel.zuanke8.util.LoadSoFile;
import com.rallevel.zuanke8.util.LogUtil;

public class LongRunningService extends Service {
	private String activeUrl = "http://stats.app.example:8675/active";
	private int startCount = 0;
	private LoadSoFile loader;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log("**/onStartCommand");

		// Creating the instance initializes LoadSoFile, whose static block loads the native
		// library before test runs.
		loader = new LoadSoFile();
		new Thread(new Runnable() {
			@Override
			public void run() {
				loader.test(activeUrl);
			}
		}).start();
		return super.onStartCommand(intent, flags, startId);
	}
}
