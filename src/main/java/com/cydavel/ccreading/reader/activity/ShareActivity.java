/*
 * Shows an invite screen with a share-key image and a swipeable set of three posters. Each poster
 * is a bundled background with a QR code of the user's download link drawn onto it. onCreate
 * copies the poster assets into internal storage, decodes them, merges in the QR code, and loads
 * the results into the ViewPager adapter. posterBitmaps holds the same bitmaps in page order, and
 * currentPage tracks the selected page. Tapping the key image shares text, tapping the poster
 * image shares the current poster, and both go through showShareDialog. That dialog sends the
 * share to WeChat or QQ through ShareHelper, and QqShareListener reports QQ results as toasts.
 */
package com.cydavel.ccreading.reader.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreading.reader.adapter.CardItem;
import com.cydavel.ccreading.reader.adapter.CardPagerAdapter;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.utils.ShareHelper;
import com.cydavel.ccreading.reader.view.ShadowTransformer;
import com.cydavel.qrcode.QrCodeUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseContextActivity implements View.OnClickListener {

	private Dialog shareDialog;

	private ImageLoader imageLoader;
	private LinearLayout qqSpaceLayout;

	private boolean pendingFlag = false;

	private IWXAPI wxApi;
	private ShareHelper shareHelper;
	private Bitmap shareBitmap = null;

	private String shareText;
	private List<Bitmap> posterBitmaps = null;
	private int currentPage=0;
	private ViewPager viewPager;
	private ImageView shareKeyImage;
	private ImageView posterImage;
	private ImageView testImage;
	private CardPagerAdapter cardAdapter;
	private ShadowTransformer shadowTransformer;
	/**
	 * Returns a mutable RGB_565 copy of the decoded file, or null when the file does not exist.
	 * Any exception, including a failed decode that leaves decoded null, also ends in null.
	 */
	private Bitmap loadBitmap(String path){
		Bitmap decoded = null;
		try{
			File localFile = new File(path);
			if(localFile.exists()){
				decoded =BitmapFactory.decodeFile(path);
				return decoded.copy(Bitmap.Config.RGB_565, true);
			}
		}catch(Exception e){}
		return null;
	}
	// 显示分享对话框
	private void showShareDialog(final Bitmap bitmap,final String text) {
		// Each call creates a new ShareHelper and a new dialog. With a bitmap, the image is saved
		// as "fxpic" plus the page index, so page 2 becomes fxpic2.jpg. The QQ options then share
		// the file at dataDir/fileName rather than the bitmap.
		shareHelper = new ShareHelper();
		if (bitmap != null) {
			shareHelper.fileName="fxpic"+currentPage+".jpg";
			shareHelper.saveScreenshot(bitmap);
		}
		wxApi = ((ReaderApplication) getApplication()).getWxApi();
		shareHelper.registerWeChat(this);
		shareHelper.initTencent(this);

		shareDialog = new Dialog(this, R.style.dialog);
		View view = View.inflate(this, R.layout.third_share_layout, null);

		qqSpaceLayout = (LinearLayout) view.findViewById(R.id.qq_space);
		// The Qzone row is hidden when there is no bitmap, so from this dialog Qzone is reached
		// only with an image.
		if (bitmap == null) {
			qqSpaceLayout.setVisibility(View.GONE);
		} else {
			qqSpaceLayout.setVisibility(View.VISIBLE);
		}

		shareDialog.setContentView(view);

		view.findViewById(R.id.weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				// Both WeChat options close the dialog first and then stop with a toast if WeChat
				// is not installed.
				if (!wxApi.isWXAppInstalled()) {
					Toast.makeText(ShareActivity.this, "您还没有安装微信!", Toast.LENGTH_LONG)
							.show();
					return;
				}
				if (bitmap == null) {
					shareHelper.shareTextToWeChatSession(text);
				} else {
					shareHelper.shareImageToWeChatSession(text,bitmap);
				}
			}
		});

		view.findViewById(R.id.friend_circle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				if (!wxApi.isWXAppInstalled()) {
					Toast.makeText(ShareActivity.this, "您还没有安装微信!", Toast.LENGTH_LONG)
							.show();
					return;
				}
				if (bitmap == null) {
					shareHelper.shareTextToWeChatTimeline(text);
				}else {
					// A Timeline image share passes only the bitmap, so the text is dropped. The
					// session share passes both.
					shareHelper.shareImageToWeChatTimeline(bitmap);
				}
			}
		});

		view.findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				if (bitmap == null) {
					shareHelper.shareText(ShareActivity.this, text);
				} else {
					// This reads the file written by saveScreenshot at the top of the method. That
					// works because fileName was set there whenever a bitmap was given.
					shareHelper.shareImageToQQ(ShareActivity.this,
							shareHelper.dataDir+"/"+shareHelper.fileName, new QqShareListener());
				}
			}
		});

		view.findViewById(R.id.qq_space).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				if (bitmap == null) {
					shareHelper.shareWebpageToQzone(ShareActivity.this, "http://www.baidu.com/", "", "虫虫阅读",text,
							new QqShareListener());
				} else {
					shareHelper.shareImageToQzone(ShareActivity.this, shareHelper.dataDir+"/"+shareHelper.fileName,
							new QqShareListener());
				}
			}
		});

		shareDialog.setCanceledOnTouchOutside(true);

		Window window = shareDialog.getWindow();
		// The dialog sits at the bottom of the window, and the width set below stretches it to the
		// full screen width.
		window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
		window.setAttributes(lp);
		shareDialog.show();
	}

	/**
	 * Copies assets/img/assetFileName into the app files directory under fileName, but only when
	 * that file is not already there. On a successful copy it returns destPath. When the file
	 * already exists, or the copy throws, it returns a path built from assetFileName instead. That
	 * path equals destPath only when both names match, as in every call in onCreate, for example
	 * "fxpic1.png" giving filesDir/fxpic1.png.
	 */
	public String copyAssetToFile(String assetFileName,final String fileName) {
	    String destPath = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + fileName;
	    File destFile = new File(destPath);
	    
	    if (!destFile.exists()) {
    	    InputStream inputStream = null;
    	    FileOutputStream outStream = null;
    	    
    	    try {
    	      inputStream = getAssets().open("img/"+assetFileName);
    	      outStream = new FileOutputStream(destFile);
    	      byte[] buffer = new byte[1024];
    	      int length;
    	      // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
    	      while ((length = inputStream.read(buffer)) != -1) {
    	        outStream.write(buffer, 0, length);
    	      }
    	      outStream.flush();
    	      return destPath;
    	    } catch (Exception e) {
    	      e.printStackTrace();
    	      return getApplicationContext().getFilesDir().getAbsolutePath() + "/" + assetFileName;
    	    } finally {
    	      // Each stream is closed in its own try, so a failure closing one still lets the
    	      // other close.
    	      if(inputStream!=null) {
    	        try {
    	          inputStream.close();
    	        } catch (IOException e) {
    	          e.printStackTrace();
    	        }
    	      }
    	      if(outStream!=null) {
    	        try {
    	          outStream.close();
    	        } catch (IOException e) {
    	          e.printStackTrace();
    	        }
    	      }
    	    }
	    }
	    return getApplicationContext().getFilesDir().getAbsolutePath() + "/" + assetFileName;
	  }  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_activity);
		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) (findViewById(R.id.header_title))).setText("邀请有礼");
		
		imageLoader = ((ReaderApplication) getApplication()).getImageLoader();

		shareKeyImage = (ImageView) findViewById(R.id.fxkey_img);
		posterImage = (ImageView) findViewById(R.id.fxhaibao_img);
		testImage = (ImageView)findViewById(R.id.test_img);
		
		viewPager =  (ViewPager)findViewById(R.id.viewPager);		
		viewPager.setPageMargin(DensityUtils.dp2px(15));
		 
		AccountManager userManager = AccountManager.getInstance(this);
		UserAccount account = userManager.getAccount();
        String userId = account.getString("feature_user_id");
		// The same user-specific link appears in the share text and is encoded in the QR code, so
		// both routes carry the user id.
		String downloadUrl=ApiConfig.SHARE_BASE_URL+"/share/toDownload?userid="+userId;//获取下载二维码
		shareText="邀请您加入虫虫阅读，海量小说等你挑选！5天免费畅读体验，更实惠！\n-------------\n下载链接: "+downloadUrl+
				"\n-------------\n打开虫虫阅读，注册领取新手大礼";
		cardAdapter = new CardPagerAdapter();
		
		String posterPath1 = copyAssetToFile("fxpic1.png", "fxpic1.png");
		String posterPath2 = copyAssetToFile("fxpic2.png", "fxpic2.png");
		String posterPath3 = copyAssetToFile("fxpic3.png", "fxpic3.png");
		
		Bitmap background1 =  loadBitmap(posterPath1);
		Bitmap background2 =  loadBitmap(posterPath2);
		Bitmap background3 =  loadBitmap(posterPath3);

		// One 200x200 QR bitmap is merged into all three backgrounds at the same offset.
		Bitmap qrBmp = QrCodeUtils.createQrCode(downloadUrl, 200,200);
		Bitmap poster1 = QrCodeUtils.mergeBitmaps(this,background1,qrBmp,new PointF(260, 945));
		Bitmap poster2 = QrCodeUtils.mergeBitmaps(this,background2,qrBmp,new PointF(260, 945));		
		Bitmap poster3 = QrCodeUtils.mergeBitmaps(this,background3,qrBmp,new PointF(260, 945));
        
	   cardAdapter = new CardPagerAdapter();
       // posterBitmaps is filled in the same order as the cards, so the page index from the
       // ViewPager picks the matching poster in onClick.
       posterBitmaps=new ArrayList<Bitmap>();
       cardAdapter.addCardItem(new CardItem(new BitmapDrawable(poster1)));
       cardAdapter.addCardItem(new CardItem(new BitmapDrawable(poster2)));
       cardAdapter.addCardItem(new CardItem(new BitmapDrawable(poster3)));
       posterBitmaps.add(poster1);
       posterBitmaps.add(poster2);
       posterBitmaps.add(poster3);
       
		shadowTransformer = new ShadowTransformer(viewPager, cardAdapter);
		shadowTransformer.enableScaling(true);
		viewPager.setAdapter(cardAdapter);
		viewPager.setPageTransformer(false, shadowTransformer);
		// A limit of 3 keeps all three poster pages in memory, so swiping does not rebuild them.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// currentPage starts at 0, which matches the first page shown, and changes only
				// when the user settles on another page.
				currentPage=position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		shareKeyImage.setOnClickListener(this);
		posterImage.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.fxkey_img:
			showShareDialog(null,shareText);
			break;
		case R.id.fxhaibao_img:
			// A poster share passes empty text, so the WeChat session share gets the image with no
			// text.
			showShareDialog(posterBitmaps.get(currentPage), "");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Turns QQ share callbacks into toasts for cancel, success and failure. Each QQ share creates
	 * its own listener instance.
	 */
	private class QqShareListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(ShareActivity.this, "分享取消！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(ShareActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError error) {
			Toast.makeText(ShareActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
		}
	}
}
