/*
 * Loads the bookstore home page through a file cache: run builds an index.htm URL from the CDId
 * and type params, reads any cached copy and its modification time, and hands both to
 * HttpClientUtil.httpGet. A "NO" reply becomes message -2 with no network or -1 with it; any other
 * reply goes to the handler as message 1 and, if it differs from the cached text, is written back
 * as the new cache.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.HttpClientUtil;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 书城首页任务
 */

public class IndexPageTask extends BaseRequestTask {

	/**
	 * Both are read once in the constructor from the "CDId" and "type" keys; type may be null.
	 */
	private String CDId;
	private String pageType;
	
	public IndexPageTask(Context context, Handler handler,
			Map<String, String> params) {
		super(context, handler, params);
		CDId = params.get("CDId");
		pageType = params.get("type");
	}

	@Override
	public void run() {
		super.run();
		String postUrl = ApiConfig.baseUrl+"/index.htm?CDId="+CDId;
		if(pageType != null){
			// With CDId 5 and type 1 the URL ends index.htm?CDId=5&sexType=1.
			postUrl = postUrl + "&sexType=" + pageType;
		}
		LogUtil.log(buildUrl(postUrl,null));
		String cachePath = null;
		if(pageType == null){
			cachePath = ApiConfig.cacheDir+"/index.t";
		}else{
			// Type 1 caches to cacheDir/page1.t; without a type the file is index.t.
			cachePath = ApiConfig.cacheDir+"/page"+pageType+".t";
		}
		long lastModified = 0;
		String dataStr = null;
		File cacheFile = new File(cachePath);
		// A missing or empty file leaves lastModified 0 and dataStr null.
		if(cacheFile.exists() && cacheFile.length()!=0){
			try {
				dataStr = FileUtils.readFile(cachePath);
				lastModified = cacheFile.lastModified();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String pageData = HttpClientUtil.httpGet(context, postUrl, lastModified, dataStr);

		if(pageData.equals("NO")){
			if(!HttpClientUtil.isNetworkConnected(context)){
				handler.sendEmptyMessage(-2);
			}else{
				handler.sendEmptyMessage(-1);
			}
		}else{
			Message.obtain(handler, 1, pageData).sendToTarget();
			// Skipping equal replies keeps an unchanged page from rewriting the cache.
			if(!pageData.equals(dataStr)){//如果不相等，就是当前数据为新数据了，就要缓存到手机里。
				// 自动清理缓存文件
				FileUtils.cleanDirectory(ApiConfig.cacheDir);
				byte[] bs;
				try {
					bs = pageData.getBytes("utf-8");
					// Written after the cleanup above, so the fresh file is not removed by it.
					FileUtils.writeFile(cachePath, bs, false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
