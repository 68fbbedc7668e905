/*
 * Holds a static handle to the running application. At process start it turns on encrypted
 * analytics with manual page tracking, then hands this context to the screen-measure and
 * preferences singletons.
 */
package com.calmetro.bangtabs;

import android.app.Application;

import com.calmetro.bangtabs.tools.PreferencesHelper;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import me.evtatia.app.player.uitls.ScreenMeasureHelper;

public class BangtabsApplication extends Application {
	private static BangtabsApplication instance;

	public static BangtabsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// 加密你的usertrack
		MobclickAgent.enableEncrypt(true);
		MobclickAgent.openActivityDurationTrack(false);// 普通统计方式
		// Returning within 30000 ms (30 s) continues the previous analytics session.
		MobclickAgent.setSessionContinueMillis(30000);
		ScreenMeasureHelper.getInstance().setContext(this);
		PreferencesHelper.getInstance(this);
	}
}
