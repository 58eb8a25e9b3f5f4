/*
 * Listens for connectivity broadcasts and, whenever the device reports a connection, starts
 * PostedRecordsCleanupTask on a new thread.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.ccreading.reader.task.PostedRecordsCleanupTask;

// 3G and wifi
public class NewReaderNetCheckReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent==null) return;
		String action=intent.getAction();
		if(!ResponseUtils.isNotEmpty(action)) return;
		//判断接收到的广播的标记符是否是网络标记符.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			//网络是否在连接状态.
			boolean isConnectNet = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
			// A broadcast without EXTRA_NO_CONNECTIVITY counts as connected, because that extra
			// defaults to false. Each such broadcast starts its own task thread.
			if(isConnectNet) {
				LogUtil.log("开启网络");
				new Thread(new PostedRecordsCleanupTask(context)).start();
			}
		}
	}
}
