/*
 * Sends bookmark add requests and book delete requests to a server on background threads and
 * reports success through stored callbacks. A single shared instance keeps the most recent
 * callbacks in fields. The tasks post their replies to two Handlers, which parse the JSON and call
 * the callbacks only when the head's flag is "0". The Handlers are built when the instance is
 * created, so getInstance must first run on a thread that has a Looper.
 */
package com.cydavel.ccreader.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cydavel.ccreading.reader.task.BookCollectionRefreshTask;
import com.cydavel.ccreading.reader.task.BookCollectionTask;
import com.cydavel.ccreading.reader.utils.ActionListener;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.ccreading.reader.utils.TaskCallback;
import com.cydavel.ccreader.codelib.io.ChannelUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSync {
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static BookmarkSync instance;
    private ArrayList<String> bookIds;
    private ActionListener deleteCallback;
    private TaskCallback addCallback;
    private BookrackDbHelper store;

    private BookmarkSync(Context context) {
        store = BookrackDbHelper.getInstance(context);
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static BookmarkSync getInstance(Context context) {
        if (instance == null) {
            synchronized (BookmarkSync.class) {
                if (instance == null) {
                    instance = new BookmarkSync(context);
                }
            }
        }
        return instance;
    }

    /**
     * 添加记录
     */
    public void addBookmark(final String bookId, final Context context, String chapterId, String chapterName,
                            final String phone, TaskCallback callback) {
        // The callback is stored before the null check, so a null bookId leaves it set but never
        // called. Only one callback is kept, so a second request replaces the first one's.
        addCallback = callback;
        if (bookId == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so chapterId, chapterName, phone and the channel
        // metadata must all be non-null or put throws NullPointerException.
        ConcurrentHashMap<String, String> arguments = new ConcurrentHashMap<String, String>();
        arguments.put("CDId", ChannelUtils.getMetaData(context, "Dream_Reader_CHANNELID"));
        arguments.put("bookid", bookId);
        arguments.put("chapterIds", chapterId);
        arguments.put("times", chapterName);
        // This is "2" here and "1" in deleteBooks, with the other keys shared.
        arguments.put("type", "2");
        arguments.put("phone", phone);
        // The task reports its outcome as a message to addHandler.
        new Thread(new BookCollectionTask(context, addHandler, arguments)).start();
    }

    /**
     * 从服务器删除所选择记录
     */
    public void deleteBooks(String phone, ArrayList<String> bIds,
                            Context context, ActionListener callback) {
        this.bookIds = bIds;
        this.deleteCallback = callback;
        // phone must be non-null. An empty phone skips the request entirely, and deleteCallback is
        // then never called.
        if (!phone.equals("")) {
            String value = "";
            // Builds a comma-separated id list. For ["12", "34"] value is "12,34," before the
            // substring and "12,34" after it. An empty list leaves value as "", and substring(0,
            // -1) then throws, so bIds must not be empty.
            for (int i = 0; i < bIds.size(); i++) {
                value += bIds.get(i) + ",";
            }
            value = value.substring(0, value.length() - 1);
            Log.v("fcw123", "本地和网络同步删除的书籍id---" + value);
            ConcurrentHashMap<String, String> arguments = new ConcurrentHashMap<String, String>();
            arguments.put("CDId", ChannelUtils.getMetaData(context, "Dream_Reader_CHANNELID"));
            arguments.put("bookid", value);
            arguments.put("type", "1");
            arguments.put("phone", phone);
            new Thread(new BookCollectionRefreshTask(context, deleteHandler, arguments)).start();
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that built this instance, and
     * handleMessage runs on that thread. Only messages with what == 1 are read, and their obj must
     * be the JSON reply string.
     */
    private Handler addHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        Log.v("fcw123", (String) msg.obj);
                        JSONObject headMsg = jsonObject.getJSONObject("head");
                        // Any other flag, or a reply that fails to parse (its stack trace is
                        // printed), means addCallback is not called.
                        if (headMsg.getString("flag").equals("0")) {
                            Log.v("fcw123", "网络添加成功后，本地数据库添加");
                            addCallback.onFinished();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Follows the same pattern as addHandler but calls the delete callback.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        Log.v("fcw123", (String) msg.obj);
                        JSONObject headMsg = jsonObject.getJSONObject("head");
                        // deleteCallback is called only when head.flag is "0". Other flags, or
                        // JSON that fails to parse, leave it uncalled.
                        if (headMsg.getString("flag").equals("0")) {
                            Log.v("fcw123", "网络删除成功后，本地数据库删除");
                            deleteCallback.onConfirmed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
