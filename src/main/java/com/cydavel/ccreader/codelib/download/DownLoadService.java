/*
 * Runs the download jobs recorded in the download_info table on background threads. Each start
 * command with a non-null intent reloads the rows whose state is 0 or -1 into tasks. The intent
 * action then picks parallel or one-after-another execution. Every job calls
 * DownloadUtil.downloadFile and, except in mode 1, writes the final state and progress back to its
 * row. runningIds is shared by the worker threads and stops a gameId from being started again
 * while its download runs.
 */
package com.cydavel.ccreader.codelib.download;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class DownLoadService extends Service {
    /**
     * DB
     */
    private DownloadDbHelper dbHelper;
    /**
     * 游标
     */
    private Cursor cursor;
    /**
     * DownloadTask
     */
    private ArrayList<DownloadTask> tasks;
    /**
     * 正在下载的gameId
     */
    private ArrayList<String> runningIds;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DownloadDbHelper(this);
        runningIds = new ArrayList<String>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            tasks = new ArrayList<DownloadTask>();
            // The column positions below follow the table in DownloadDbHelper: 1 name, 2 gameid, 3
            // type, 4 url, 5 state, 6 jindu, 7 filepath.
            cursor = dbHelper.query("select * from download_info ", null);
            if (dbHelper == null) {
                dbHelper = new DownloadDbHelper(this);
            }
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                // Only rows in state 0 or -1 are queued, so a row marked 1 after a finished
                // download is left out.
                int state = Integer.valueOf(cursor.getString(5));
                if (state == 0 || state == -1) {
                    task.setState(state);
                    task.setUrl(cursor.getString(4));
                    task.setGameId(cursor.getString(2));
                    task.setName(cursor.getString(1));
                    task.setType(Integer.parseInt(cursor.getString(3)));
                    task.setFilePath(cursor.getString(7));
                    task.setProgress(cursor.getString(6));
                    tasks.add(task);
                }
            }
            cursor.close();
            // Action broadcast_action uses mode 2: in parallel when the multiThreading extra is
            // true, otherwise one task at a time from index 0. Any other non-null action runs the
            // chain in mode 1, and a null action starts nothing.
            if (intent != null && !tasks.isEmpty()) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("broadcast_action")) {
                        if (intent.getBooleanExtra("multiThreading", false)) {
                            startDownloads(tasks, 0, 2);
                        } else {
                            startDownload(tasks.get(0), 0, 2);
                        }
                    } else {
                        startDownload(tasks.get(0), 0, 1);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * 多个任务下载
     */
    private void startDownloads(ArrayList<DownloadTask> mTasks, int index, final int type) {
        for (int i = 0; i < mTasks.size(); i++) {
            final DownloadTask task = mTasks.get(i);
            if (!runningIds.contains(task.getGameId())) {
                runningIds.add(task.getGameId());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String name = task.getName() + ".";
                        int result = DownloadUtil.downloadFile(task.getUrl(),
                                task.getFilePath() + name, task.getType(), DownLoadService.this, task.getGameId(), dbHelper);
                        if(type!=1){
                            if (result == 100) {
                                dbHelper.execute("update download_info set state = ?,jindu = ? where gameid = ?", new Object[]{"1", "100", task.getGameId()});
                            } else {
                                dbHelper.execute("update download_info set state = ?,jindu = ? where gameid = ?", new Object[]{"-1", result + "", task.getGameId()});
                            }
                            runningIds.remove(task.getGameId());
                        }
                    }
                }).start();
            }
        }
    }
    /**
     * 单个任务下载
     */
    private void startDownload(final DownloadTask task, final int index, final int type) {
        if (task.getState() == -1) {
            if (index + 1 < tasks.size()) {
                startDownload(tasks.get(index + 1), index + 1, type);
            }
        } else if (!runningIds.contains(task.getGameId())) {
            runningIds.add(task.getGameId());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String name = task.getName() + ".";
                    Log.i("hhhh", "开始下载2");
                    int result = DownloadUtil.downloadFile(task.getUrl(),
                            task.getFilePath() + name, task.getType(), DownLoadService.this, task.getGameId(), dbHelper);
                    // In mode 1 the row keeps its state. Otherwise 100 becomes state 1, and a
                    // failure at 30 percent is stored as state -1 with jindu 30.
                    if (type != 1) {
                        if (result == 100) {
                            dbHelper.execute("update download_info set state = ?,jindu = ? where gameId = ?", new Object[]{"1", "100", task.getGameId()});
                        } else {
                            dbHelper.execute("update download_info set state = ?,jindu = ? where gameId = ?", new Object[]{"-1", result + "", task.getGameId()});
                        }
                    }
                    // Released before the next task so the same gameId can be queued again by a
                    // later start command.
                    runningIds.remove(task.getGameId());
                    if (index + 1 < tasks.size()) {
                        startDownload(tasks.get(index + 1), index + 1, type);
                    }
                }
            }).start();
        }

    }

}
