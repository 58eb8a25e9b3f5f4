/*
 * Runs StartTask, the start-up config request to /start.htm, on its own thread. The task reports
 * to a Handler on the main looper, which copies each message into a list. runStartTask() waits on
 * the main looper until the first message arrives and returns it. The tests check the code in
 * msg.what: 1 with the reply JSON in msg.obj on success, −1 when the request fails while online,
 * and −2 when offline. A local socket server that never replies counts how many times the request
 * is sent.
 */
package com.cydavel.ccreading.reader.task;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The start-up config fetch (/start.htm) through BaseRequestTask and HttpClientUtil. */
public class StartTaskTest extends AppTestBase {
    /**
     * Messages arrive on the main looper, and the test thread reads them after idleUntil, which
     * runs that same looper.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    private Message runStartTask() throws Exception {
        // The request parameters go in a ConcurrentHashMap, which is handed to the task's thread.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("CDId", "ccreader01");
        params.put("deviceManufacturer", "robolectric");
        params.put("deviceType", "robolectric");
        params.put("facility", "facility-1");
        // The task runs off the main thread, and idleUntil runs the main looper until its message
        // has been handled.
        new Thread(new StartTask(app(), handler, params)).start();
        idleUntil(() -> !messages.isEmpty());
        return messages.get(0);
    }

    @Test
    public void startConfigArrivesInTheHandler() throws Exception {
        Message msg = runStartTask();
        assertEquals(1, msg.what);
        // On success, msg.obj is the reply body as a JSON string, with a head flag of "0".
        JSONObject reply = new JSONObject((String) msg.obj);
        assertEquals("0", reply.getJSONObject("head").getString("flag"));
        JSONObject content = reply.getJSONObject("content");
        assertEquals(0, content.getInt("mobilePay"));
        assertEquals("", content.getString("marketingNumber"));
    }

    @Test
    public void failedRequestReportsMinusOneOnlineAndMinusTwoOffline() throws Exception {
        // Nothing listens on port 1, so the connection fails while online and the task reports −1.
        ApiConfig.setServer("http://127.0.0.1:1");
        assertEquals(-1, runStartTask().what);

        // Earlier messages are cleared so runStartTask returns the message of the offline run.
        messages.clear();
        offline();
        assertEquals(-2, runStartTask().what);
    }

    @Test
    public void postWhoseReplyIsLostIsNotSentAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the test then sets as the API server.
        try (ServerSocket socket = new ServerSocket(0)) {
            // A server that reads each request and closes the connection without a reply.
            new Thread(() -> {
                while (true) {
                    try (Socket client = socket.accept()) {
                        requests.incrementAndGet();
                        // The server waits 200 ms, reads the request and closes the connection
                        // with no reply.
                        Thread.sleep(200);
                        client.getInputStream().read(new byte[65536]);
                    } catch (Exception closed) {
                        return;
                    }
                }
            }).start();
            ApiConfig.setServer("http://127.0.0.1:" + socket.getLocalPort());
            assertEquals(-1, runStartTask().what);
        }
        // Exactly one connection was made, so the lost reply did not lead to a second POST.
        assertEquals(1, requests.get());
    }
}
