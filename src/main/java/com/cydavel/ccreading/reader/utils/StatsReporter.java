/*
 * Sends one residence-time record for a screen and a book, with the channel id and user agent, to
 * ResidenceTimeTask on a background thread.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;

import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreading.reader.task.ResidenceTimeTask;

import java.util.concurrent.ConcurrentHashMap;

public class StatsReporter {
	
	public static void reportStats(Context context,long appStart, long appLast, int appScreen, String appBookId){
		// Stays of one second or less are dropped: start 5000 and last 5800 differ by 800 ms and
		// send nothing, while 5000 and 6500 are reported.
		if(appLast-appStart>1000){
			ConcurrentHashMap<String, String> params;
			params = new ConcurrentHashMap<String, String>();
			params.put("cid", ChannelUtils.getMetaData(context, "Dream_Reader_CHANNELID"));
			params.put("ua", DeviceInfo.getUserAgent(context));
			params.put("at", ""+appStart);
			params.put("lt", ""+appLast);
			params.put("pid", ""+appScreen);
			params.put("bid", appBookId);
			new Thread(new ResidenceTimeTask(context, null, params)).start();
		}		
	}
		
}
