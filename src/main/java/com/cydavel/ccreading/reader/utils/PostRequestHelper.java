/*
 * Sends form POSTs to ApiConfig.baseUrl plus a path through a Volley queue and reports the outcome
 * to a Handler. buildUrl is used only to log a query-string view of the same parameters.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cydavel.ccreading.reader.data.ApiConfig;

import java.util.Map;

public class PostRequestHelper{

    /**
     * Appends '?' when missing, then key=value& for each entry without encoding, with null values
     * becoming empty; e.g. "/a" with {k=v} gives "/a?k=v&", and a null map gives "/a?".
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (!url.endsWith("?")) {
            url = url + "?";
        }
        StringBuilder sb = new StringBuilder(url);
        if (null != params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                if (value == null) {
                    value = "";
                }
                sb.append(key + "=" + value + "&");
            }
        }
        return sb.toString();
    }

    public static void postRequest(final Context context, RequestQueue queue, final Handler handler, final String url, final Map<String, String> map) {
        LogUtil.log("链接" + buildUrl(ApiConfig.baseUrl+url, map));
        // A fresh Message for each call; on success it carries what 1 and the body, while errors
        // send a separate empty message with what -1, matching handlers that treat 1 as success.
        final Message msg = new Message();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                msg.what = 1;
                msg.obj = response;
                handler.sendMessage(msg);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(-1);
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.baseUrl+url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return map;
            }
        };
        queue.add(request);
    }
}
