/*
 * Base activity on UMActivity whose host getters return the activity itself, for subclasses such
 * as AbsBaseActivity to build views from.
 */
package com.renterel.app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.welrodor.xcommon.activity.UMActivity;

public class BaseActivity extends UMActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected Activity getHostActivity() {
		return this;
	}

	protected Context getHostContext() {
		return this;
	}
}
