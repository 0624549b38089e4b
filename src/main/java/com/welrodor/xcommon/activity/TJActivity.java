/*
 * Base activity for editing screens that pass an Info parcel under the "info" extra. onCreate
 * rebuilds a TJBitmap from that extra and, while needOr is true, derives an original color image
 * and mask according to the info type. The start helpers and commonDone put the current info back
 * into outgoing intents, so the next screen or the calling one receives the edited state. Setting
 * miss makes onResume show a load-failure toast and close the screen.
 */
package com.welrodor.xcommon.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.garvenor.imageprocessingkit.kits.ImageBasicOperation;
import com.welrodor.xcommon.tjbitmap.Info;
import com.welrodor.xcommon.tjbitmap.TJBitmap;

public class TJActivity extends UMActivity {

	/**
	 * Read only inside onCreate, so a subclass must set it to false before calling super.onCreate
	 * to skip deriving orRgba and orMask.
	 */
	public boolean needOr = true;
	public boolean miss = false;
	public TJBitmap tjBitmap;
	public Bitmap orRgba;
	public Bitmap orMask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Info info = getIntent().getParcelableExtra("info");
		if (info != null) {
			tjBitmap = new TJBitmap(getApplicationContext(), info);

			if (needOr) {
				// Type 1 derives both color and mask from the one shown bitmap, type 2 loads them
				// separately, and any other type than 0, 1 or 2 leaves orRgba and orMask null.
				switch (info.getType()) {
				case 0: {
					orRgba = tjBitmap.getRGBBitmap();

					// Source has no mask: use a fully white one
					orMask = Bitmap.createBitmap(orRgba.getWidth(),
							orRgba.getHeight(), Bitmap.Config.RGB_565);

					Canvas canvas = new Canvas(orMask);

					// Covers the whole RGB_565 bitmap, which has no alpha channel, so every mask
					// pixel is white.
					canvas.drawRGB(255, 255, 255);

					break;
				}
				case 1: {
					Bitmap bitmap = tjBitmap.getShowBitmap();

					orRgba = ImageBasicOperation.getRgbaImageWithSource(bitmap);

					orMask = ImageBasicOperation.getMaskImageWithSource(bitmap);

					break;
				}

				case 2: {
					orRgba = tjBitmap.getRGBBitmap();
					orMask = tjBitmap.getMaskBitmap();
					break;
				}
				}
			}
		}
	}

	public void startTJActivity(Intent intent) {
		// Throws if onCreate found no info extra, since tjBitmap stays null then.
		intent.putExtra("info", tjBitmap.getInfo());
		startActivity(intent);
	}

	public void startTJActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("info", tjBitmap.getInfo());
		startActivityForResult(intent, requestCode);
	}

	public void startTJActivityForResultFromLayer(Intent intent,
			int requestCode, TJBitmap tjBitmap) {
		// Sends the info of the given TJBitmap instead of this activity's own field.
		intent.putExtra("info", tjBitmap.getInfo());
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setMessage("退出编辑？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	public void commonDone() {
		Intent intent = new Intent();
		// Without a tjBitmap the result is still RESULT_OK, only with no info extra.
		if (tjBitmap != null) {
			intent.putExtra("info", tjBitmap.getInfo());
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	public void commonDone(final ProgressDialog progressDialog) {
		// new Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one, normally the UI thread; the result is delivered 300 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				if (tjBitmap != null) {
					intent.putExtra("info", tjBitmap.getInfo());
				}
				setResult(RESULT_OK, intent);

				finish();

				// The dialog is dismissed after finish() has been requested, so it stays visible
				// until the screen starts closing.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so setting miss at any point closes the screen the next time it
		// comes to the foreground.
		if (miss) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
