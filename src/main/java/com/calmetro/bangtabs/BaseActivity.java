/*
 * Reports every subclass screen to the analytics agent under its full class name, pairing page
 * start with resume and page end with pause.
 */
package com.calmetro.bangtabs;

import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 基类Activity，负责页面统计
 */
public class BaseActivity extends AppCompatActivity {
	public String getTag() {
		return getClass().getName();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getTag());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getTag());
		MobclickAgent.onPause(this);
	}
}
