package com.renterel.app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class BaseActivity extends UMengActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Both methods return this activity itself.
	 */
	protected Activity getHostActivity() {
		return this;
	}

	protected Context getHostContext() {
		return this;
	}
}
