/*
 * Activities that extend this report each resume and pause to MobclickAgent, each after the super
 * call so the platform's lifecycle step runs first.
 */
package com.welrodor.xcommon.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base activity that reports each screen's resume and pause to analytics.
 */
public class UMActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
