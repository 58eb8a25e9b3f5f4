/*
 * Shows the signed-in account's nickname, id and avatar, and lets the user change the nickname or
 * the avatar. Both changes send one field through updateUserInfo on a worker thread, and the reply
 * reaches updateHandler. On success the handler writes the change into account, saves it through
 * AccountManager and redraws. A nickname change keeps the new name in pendingNickName until the
 * reply arrives, while an avatar change relies on the server returning the new image URL.
 * showAccount runs in onResume, so account is loaded before any click and the screen refreshes on
 * every return.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.ui.PhotoPopupWindow;
import com.cydavel.ccreading.reader.task.UpdateUserInfoTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.view.CircleImageView;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料: shows the signed-in account. The nickname is edited in ModifyNickNameAcitivity and
 * the avatar is taken with the camera or picked from the gallery (PhotoPopupWindow); both are
 * saved on the server through UpdateUserInfoTask, then in the stored account.
 */
public class PersonalInfoActivity extends BaseContextActivity implements View.OnClickListener {

	/**
	 * Request codes that tell apart the three results arriving in onActivityResult.
	 */
	private static final int REQUEST_NICKNAME = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_GALLERY = 3;
	/**
	 * Side length, in pixels, of the square JPEG sent as the new avatar.
	 */
	private static final int PORTRAIT_SIZE = 120;

	private AccountManager accountManager;
	private UserAccount account;
	private ImageLoader imageLoader;

	private CircleImageView portraitView;
	private TextView nickText;
	private TextView accountText;
	private PhotoPopupWindow photoWindow;
	/**
	 * Fixed cache file the camera writes into; each capture overwrites it.
	 */
	private File photoFile;
	/**
	 * Nickname sent in the request that is waiting for its reply, or null when that request is an
	 * avatar change.
	 */
	private String pendingNickName;

	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看" + msg.obj);
			// A reply that arrives while the screen is closing is dropped without touching the
			// views or the stored account.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					JSONObject head = json.getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						// Only a nickname request sets pendingNickName, so an avatar reply leaves
						// the stored nickname alone.
						if (pendingNickName != null) {
							account.putString("feature_nick_name", pendingNickName);
						}
						JSONObject content = json.optJSONObject("content");
						JSONObject user = content == null ? null : content.optJSONObject("user");
						// The avatar URL is replaced only when the reply carries a non-empty
						// userBigImage; otherwise the stored URL stays.
						if (user != null && user.optString("userBigImage").length() > 0) {
							account.putString("feature_face_url", user.optString("userBigImage"));
						}
						accountManager.saveAccount(account);
						Toast.makeText(PersonalInfoActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
						showAccount();
					} else {
						Toast.makeText(PersonalInfoActivity.this, head.optString("desc", "修改失败!"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PersonalInfoActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				Toast.makeText(PersonalInfoActivity.this, "网络连接失败，请稍后再试!", Toast.LENGTH_SHORT).show();
				break;
			}
			// Cleared after each handled reply, success or not, so a later avatar reply cannot
			// store an old name.
			pendingNickName = null;
		}
	};

	/** Sends one changed field (nickname or portrait) with the account's id and sign. */
	private void updateUserInfo(String key, String value) {
		String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
		String uid = account.getString("feature_open_uid");
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		map.put("CDId", channelId);
		// The "phone" field carries the account's open uid.
		map.put("phone", uid);
		map.put(key, value);
		// The sign is computed over the channel id, a fixed string and the uid, in that order.
		map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + uid));
		new Thread(new UpdateUserInfoTask(this, updateHandler, map)).start();
	}

	private void uploadPortrait(Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(this, "读取图片失败!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Scaled to 120 by 120 without keeping the aspect ratio, so a non-square picture is
		// stretched.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, PORTRAIT_SIZE, PORTRAIT_SIZE, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the parameter
		// value.
		updateUserInfo("userImage", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
	}

	private void showAccount() {
		account = accountManager.getCurrentAccount();
		nickText.setText(account.getString("feature_nick_name"));
		accountText.setText(account.getString("feature_open_uid"));
		String faceUrl = account.getString("feature_face_url");
		// A missing face URL is passed as an empty string; the portrait drawable is shown while
		// loading and on error.
		imageLoader.get(faceUrl == null ? "" : faceUrl,
				ImageLoader.getImageListener(portraitView, R.drawable.portrait, R.drawable.portrait));
	}

	/**
	 * Used for the camera and gallery intents, which other apps handle; when none is installed a
	 * toast is shown instead of the exception escaping.
	 */
	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的应用!", Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnClickListener selectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photoWindow.dismiss();
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startForResult(intent, REQUEST_GALLERY);
		}
	};

	private View.OnClickListener cameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photoWindow.dismiss();
			// The authority must match the FileProvider declared in the manifest, and the write
			// grant lets the camera app save into the cache file.
			Uri uri = FileProvider.getUriForFile(PersonalInfoActivity.this,
					"com.cydavel.ccreader.fileProvider", photoFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startForResult(intent, REQUEST_CAMERA);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.personal_pic_lay:
			photoWindow = new PhotoPopupWindow(this, selectListener, cameraListener);
			View root = findViewById(R.id.personal_info_root);
			photoWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.personal_nick_lay:
			// The current nickname is passed so the edit screen can show it; the edited name
			// returns under REQUEST_NICKNAME.
			startActivityForResult(new Intent(this, ModifyNickNameAcitivity.class)
					.putExtra("nickname_value", account.getString("feature_nick_name")), REQUEST_NICKNAME);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_NICKNAME:
			String nickName = data == null ? null : data.getStringExtra("nickname");
			if (nickName == null || nickName.trim().length() == 0) {
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			} else if (!nickName.trim().equals(account.getString("feature_nick_name"))) {
				// An unchanged nickname, compared after trimming, sends nothing. pendingNickName
				// is set before sending so updateHandler stores exactly the name that was sent.
				pendingNickName = nickName.trim();
				updateUserInfo("userNickname", pendingNickName);
			}
			break;
		case REQUEST_CAMERA:
			// decodeFile returns null when the file is missing or cannot be decoded, and
			// uploadPortrait turns that into a failure toast.
			uploadPortrait(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
			break;
		case REQUEST_GALLERY:
			if (data != null && data.getData() != null) {
				try {
					InputStream in = getContentResolver().openInputStream(data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					uploadPortrait(bitmap);
				} catch (Exception e) {
					// Any error opening or decoding the stream gives the same failure toast as an
					// unreadable picture.
					e.printStackTrace();
					uploadPortrait(null);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info_activity);
		accountManager = AccountManager.getInstance(this);
		imageLoader = ((ReaderApplication) getApplication()).getImageLoader();
		// The views are not filled here; onResume, which always follows onCreate, calls
		// showAccount.
		photoFile = new File(getCacheDir(), "portrait.jpg");

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("个人资料");
		portraitView = (CircleImageView) findViewById(R.id.personal_pic);
		nickText = (TextView) findViewById(R.id.personal_nick_tv);
		accountText = (TextView) findViewById(R.id.personal_account_tv);
		findViewById(R.id.personal_pic_lay).setOnClickListener(this);
		findViewById(R.id.personal_nick_lay).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAccount();
	}
}
