/*
 * Retries requests queued in the internal file myreadergoonpost.info. The file holds one JSON
 * object whose values are JSON strings carrying a "posturl" and a "postmaps" object; each is sent
 * with HttpUtils.post, and every reply other than "NO" drops that key and rewrites the file.
 */
package com.cydavel.ccreading.reader.task;

import android.content.Context;

import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreader.codelib.io.HttpUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.json.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 重新提交保存在myreadergoonpost中的请求，提交成功后从文件中移除
 */

public class PostedRecordsCleanupTask extends BaseRequestTask {

    /**
     * The only state run uses; it reads and writes the pending file through this context.
     */
    private Context taskContext;

    public PostedRecordsCleanupTask(Context context){
        taskContext = context;
    }

    @Override
    public void run() {
        String pendingFile = "myreadergoonpost.info";
        String postStr = FileUtils.readInternal(pendingFile,taskContext);
        // An empty read ends run with nothing sent.
        if(ResponseUtils.isNotEmpty(postStr)){
            // Any exception, whether in parsing or in posting, silently ends the loop; entries
            // already removed stay removed.
            try {
                JSONObject data = new JSONObject(postStr);
                HashMap<String, String> maps = JsonUtils.toMap(data);
                if(maps!=null){
                    Iterator iterator = maps.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry mapentry = (Map.Entry) iterator.next();
                        String keyStr = (String)mapentry.getKey();
                        String infoStr = (String)mapentry.getValue();
                        JSONObject info = new JSONObject(infoStr);
                        HashMap<String, String> postParams = JsonUtils.toMap(info.getJSONObject("postmaps"));
                        String reply = HttpUtils.post(info.getString("posturl"),toNameValuePairs(postParams));
                        if(!reply.equals("NO")){
                            // Rewriting after each success keeps progress: with keys a and b, a
                            // succeeding and b answering "NO" leaves only b for the next run.
                            data.remove(keyStr);
                            byte[] bs = data.toString().getBytes("utf-8");
                            FileUtils.writeInternal(pendingFile, bs, taskContext);
                        }
                    }
                }
            }catch (Exception e){}
        }
    }
}
