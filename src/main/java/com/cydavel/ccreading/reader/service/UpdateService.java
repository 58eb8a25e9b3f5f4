/*
 * Checks the server for a newer app build, then downloads and installs it. startCheck starts the
 * service now or after a delay. onStartCommand sends the channel ids and the current version code
 * to CheckVersionTask on a worker thread, and its reply comes back to updateHandler on the main
 * thread. A positive reply either reuses a cached APK whose MD5 matches, showing the install
 * dialog, or shows a download dialog that queues the file with the system DownloadManager. The
 * receiver registered in onCreate waits for that download to finish and then shows the install
 * dialog; the service stops itself when the user installs, cancels or dismisses.
 */
package com.cydavel.ccreading.reader.service;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.ActivityHolder;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.CheckVersionTask;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于检查版本更新的服务。
 */

public class UpdateService extends Service {
	/**
	 * Starts at -1, so the completion receiver ignores every download until enqueue returns a real
	 * id.
	 */
	private long downloadId; //要检查是否下载完成的id.
	/**
	 * The same path is both the DownloadManager destination and the file checked by MD5 on later
	 * checks, so a finished download can be reused.
	 */
	private File apkFile; //缓存的apk文件.
	private String downloadUrl; //下载更新地址.
	private String latestVersion; //最新版本的版本号，用于显示.
	private boolean silent; //是否是静默检查，静默时不弹出提示.
	private BroadcastReceiver downloadReceiver; //下载更新的广播接收器.
	private PrefsHelper settings; //偏好存储，用于保存更新数据.



	/**
	 * With a positive delay the start is posted on a Handler bound to the calling thread's Looper,
	 * so that thread must have one. For example, 3000 starts the service about three seconds
	 * later, while 0 or a negative value starts it at once.
	 */
	public static void startCheck(final Context context, long delay, boolean silent) { //检查APK新版本的START.
		if (delay <= 0) {
			context.startService(new Intent(context, UpdateService.class)
					.putExtra("silent", silent));
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					context.startService(new Intent(context, UpdateService.class)
							.putExtra("silent", silent));
				}
			}, delay);
		}
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		super.onCreate();
		downloadId = -1;
		apkFile = new File(ApiConfig.downloadDir + "/CCReader.apk");
		settings = new PrefsHelper(getApplicationContext());
		downloadReceiver = new BroadcastReceiver() { //下载APK的广播接收者.
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every completed download on the device is broadcast; only the one whose id
				// equals downloadId brings up the install dialog.
				if (downloadId >= 0 && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
					showUpdateDialog(1);
				}
			}
		};
		// Registered for the service's whole life and removed in onDestroy, so the download can
		// finish after the dialog has closed.
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Re-read on each start, so the feedback toasts follow the flag of the most recent start.
		silent = intent.getBooleanExtra("silent", false);
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
            // Both channel values are read from manifest meta-data and sent with the version code.
            String cdid = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
            String umengChannel = ChannelUtils.getMetaData(this, "UMENG_CHANNEL");
			params.put("CDId", cdid);
			params.put("ditchNo", umengChannel);
            params.put("versionCode", "" + packInfo.versionCode);
			// The network call runs off the main thread; its result is delivered through
			// updateHandler.
			new Thread(new CheckVersionTask(this, updateHandler, params)).start();
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		// START_NOT_STICKY keeps the system from restarting the service after it is killed, so a
		// lost check waits for the next startCheck.
		return START_NOT_STICKY;
	}

	/**
	 * Created on the main thread together with the service, so handleMessage runs there and may
	 * show toasts and dialogs. It expects what 1 with the raw JSON text in obj: head.flag "0"
	 * means success, and content.update 1 means a newer version exists.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看updateHandler" + msg.obj);
			switch (msg.what) {
				//升级信息的GET.
				case 1:
					try {
						JSONObject result = new JSONObject((String) msg.obj);
						JSONObject resultHead = result.getJSONObject("head");
						//解析头部返回成功的状态.
						if (resultHead.getString("flag").equals("0")) {
							//内容对象.
							JSONObject resultContent = result.getJSONObject("content");
							//是否升级,1升级，0不升级.
							if (resultContent.getInt("update") == 1) {
								//文件的MD5值.
								String md5 = resultContent.getString("md5");
								// Saved in preferences; it is cleared to an empty string on a
								// failed reply, and on an up-to-date reply when the check is not
								// silent.
								latestVersion = resultContent.getString("version");
								settings.putString("latestVersion", latestVersion);
								if (apkFile.exists()) {
									// An earlier download is reused only if its MD5 matches the
									// server's value, compared case-insensitively because hex
									// digits may differ in case. The break skips the download
									// prompt.
									String apkFileMD5 = Md5Utils.fileMd5(apkFile);
									//如果有更新并且下载的安装包的MD5一致，直接弹窗安装，否则，删除APK再下载.
									if (apkFileMD5.equalsIgnoreCase(md5)) {
										showUpdateDialog(1);
										break;
									} else {
										// A file that does not match is removed so that
										// DownloadManager can write a fresh one to the same path.
										apkFile.delete();
									}
								}
								downloadUrl = resultContent.getString("downloadUrl");
								showUpdateDialog(0);
							} else {
								if (!silent) {
									settings.putString("latestVersion", "");
									Toast.makeText(UpdateService.this, "已经是最新版本！", Toast.LENGTH_LONG).show();
									stopSelf();
								}
							}
						} else {
							settings.putString("latestVersion", "");
							if (!silent) {
								Toast.makeText(UpdateService.this, "请求更新失败！", Toast.LENGTH_SHORT).show();
								stopSelf();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (!silent) {
							Toast.makeText(UpdateService.this, "请求更新解析错误！", Toast.LENGTH_SHORT).show();
							stopSelf();
						}
					}
					break;
				// Any other message code is treated as a failed request.
				default:
					if (!silent) {
						Toast.makeText(UpdateService.this, "请求更新解析错误！", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	/**
	 * type 0 keeps the layout's default download text and queues the download on confirm; type 1
	 * relabels the dialog to install the cached APK. Tapping cancel or backing out stops the
	 * service.
	 */
	private void showUpdateDialog(final int type) {
		// The dialog needs an activity window, so it is attached to the activity ActivityHolder
		// reports as current rather than to the service.
		final Dialog dialog = new Dialog(ActivityHolder.getCurrent(), R.style.dialog);
		View view = View.inflate(this, R.layout.update_alert, null);
		dialog.setContentView(view);
		TextView tvTitle = (TextView) view.findViewById(R.id.title_tv);
		TextView tvMessage = (TextView) view.findViewById(R.id.message_tv);
		TextView tvVersion = (TextView) view.findViewById(R.id.version_tv);
		tvVersion.setText("虫虫阅读" + latestVersion + "版");
		final TextView tvInstallOrUpdate = (TextView) view.findViewById(R.id.update_tv);
		if (type == 1) { //安装新版本.
			tvTitle.setText("安装新版本");
			tvMessage.setText("已下载新版本，是否安装？");
			tvInstallOrUpdate.setText("安装");
		}
		tvInstallOrUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//下载新版本.
				if (type == 0) {
					FileUtils.makeDirs(ApiConfig.downloadDir);
					DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
					request.setMimeType("application/vnd.android.package-archive");
					// Saving straight to apkFile is what lets the receiver and the next MD5 check
					// find the finished package.
					request.setDestinationUri(Uri.fromFile(apkFile));
					try {
						// The package of the system download provider is looked up first. If it is
						// disabled, nothing is queued and the user is sent to application settings
						// instead.
						ApplicationInfo appInfo = getPackageManager()
								.getApplicationInfo("com.android.providers.downloads", 0);
						//如果系统的DownloadProvider处于启用状态，下载APK，否则，请求启用DownloadProvider.
						if (appInfo.enabled) {
							// The receiver matches completion broadcasts against this returned id.
							downloadId = downloadManager.enqueue(request);
						} else {
							dialog.dismiss();
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							Toast.makeText(UpdateService.this, "请启用系统的下载管理器", Toast.LENGTH_LONG).show();
						}
					} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
				} else {//安装版本.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本是否在7.0以上.
						Uri apkUri = FileProvider.getUriForFile(UpdateService.this, "com.cydavel.ccreader.fileProvider", apkFile);
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						install.setDataAndType(apkUri, "application/vnd.android.package-archive");
						startActivity(install);
					} else {
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(install);
					}
					// The work ends once the installer is launched. The download branch does not
					// stop the service, because its receiver still has to wait for completion.
					stopSelf();
				}
			}
		});
		View tvCancel = view.findViewById(R.id.cancel_tv);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				stopSelf();
			}
		});
		// Outside touches are ignored, but back still cancels the dialog, and the listener below
		// turns that into stopSelf.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopSelf();
			}
		});
		// Docks the dialog at the bottom and stretches it to the full screen width.
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

}
