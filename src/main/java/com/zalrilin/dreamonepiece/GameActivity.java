/*
 * Runs the game activity: on create it initialises PayTool with itself and builds the MyAdActivity
 * ad overlay, and it passes resume and pause on to PayTool. The static handler runs on the main
 * looper. Message 88 sets the Bitmap in msg.obj on the overlay, and 99 removes the overlay; both
 * need onCreate to have run first. The player's login id and nickname are both the device's
 * ANDROID_ID.
 */
package com.zalrilin.dreamonepiece;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.zalrilin.dreamonepiece.platform.defaultplatform.MyAdActivity;
import com.zalrilin.dreamonepiece.platform.defaultplatform.PayTool;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {

	private static MyAdActivity myAdActivity;
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 88) {
				myAdActivity.setImageBitmap((Bitmap) msg.obj);
			} else if (msg.what == 99) {
				myAdActivity.removeAdsLayout();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayTool.init(this);
		myAdActivity = new MyAdActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PayTool.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PayTool.onPause();
	}

	/**
	 * 默认平台没有登录SDK,以设备为账号
	 */
	public String getPlatformLoginUin() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getPlatformUserNickName() {
		return getPlatformLoginUin();
	}
}
