/*
 * Persists the address and parameters of POST requests in a single JSON file in app storage, keyed
 * by method name. Each call reads the file and starts from an empty object when its content isn't
 * valid JSON. It then replaces the entry for methodName with {posturl, postmaps} and writes the
 * whole object back as UTF-8.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;

import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.common.MapUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：    Post请求的时候保存post请求参数以及地址
 */
public class PostRequestCache {
    private static final String POSTRESPONSECACHE = "myreadergoonpost.info";

    /**
     * Synchronized on the class so concurrent calls can't interleave their read-modify-write of
     * the file; any exception is printed and not rethrown.
     */
    public static synchronized void cachePostRequest(Context context, String methodName, String posturl, Map<String, String> postmaps){
        try {
            String jsonString = FileUtils.readFile(POSTRESPONSECACHE, context);
            JSONObject cacheObj;
            if (ResponseUtils.isValidJson(jsonString)) {
                cacheObj = new JSONObject(jsonString);
            } else {
                cacheObj = new JSONObject();
            }
            JSONObject job = new JSONObject();
            job.put("posturl", posturl);
            LogUtil.log("job.toString()"+ MapUtils.mapToString(postmaps));
            job.put("postmaps", new JSONObject(postmaps));
            cacheObj.put(methodName,job);
            FileUtils.writeFile(POSTRESPONSECACHE, cacheObj.toString().getBytes("utf-8"), context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
