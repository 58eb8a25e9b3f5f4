package com.cydavel.ccreading.reader.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cydavel.ccreading.reader.utils.PostRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * What follows a carrier billing order for a chapter. The billing wrapper reports the order's
 * outcome to onBillingResult: an unpaid or cancelled order goes to the listener's onFailure; a
 * paid one asks the book server for the chapter text, which reaches onSuccess as the reply's
 * content object (content, preChapterId, nextChapterId).
 */
public class OrderRequest {

	public interface PayResultListener {
		void onSuccess(JSONObject content);

		void onFailure(boolean cancel);
	}

	private Context context;
	private RequestQueue queue;
	private PayResultListener listener;
	private HashMap<String, String> params = new HashMap<String, String>();

	public OrderRequest(Context context, RequestQueue queue, PayResultListener listener, String phone,
			String chapterId, String bookId, String cmChapterId, String cmBookId, int type, String extra) {
		this.context = context;
		this.queue = queue;
		this.listener = listener;
		params.put("phone", phone);
		params.put("chapterId", chapterId);
		params.put("bookId", bookId);
		params.put("cmChapterId", cmChapterId == null ? "" : cmChapterId);
		params.put("cmBookId", cmBookId == null ? "" : cmBookId);
		params.put("type", String.valueOf(type));
		if (extra != null) {
			params.put("extra", extra);
		}
	}

	public void onBillingResult(boolean paid, boolean cancelled) {
		if (!paid) {
			if (listener != null) {
				listener.onFailure(cancelled);
			}
			return;
		}
		if (queue == null) {
			queue = Volley.newRequestQueue(context);
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (listener == null) {
					return;
				}
				if (msg.what == 1) {
					try {
						JSONObject reply = new JSONObject((String) msg.obj);
						if ("0".equals(reply.getJSONObject("head").getString("flag"))) {
							listener.onSuccess(reply.getJSONObject("content"));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listener.onFailure(false);
			}
		};
		PostRequestHelper.postRequest(context, queue, handler, "/book/order.htm", params);
	}
}
