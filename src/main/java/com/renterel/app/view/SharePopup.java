/*
 * Shows a bottom-anchored panel with a cancel button and four share actions, and passes each
 * action to an optional ShareListener. The panel is built anew on each show and thrown away on
 * dismiss, while the showing flag stops a second panel from opening while one is up. It anchors to
 * the view with id activity_face, so the activity's layout must contain that view.
 */
package com.renterel.app.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.renterel.app.R;
import com.welrodor.xcommon.utils.CommonUtil;

public class SharePopup {
	/**
	 * Set by show and cleared by dismiss; isShowing checks the window itself instead of this flag.
	 */
	private boolean showing;
	private PopupWindow popup;
	private Activity activity;
	/**
	 * May be null; each action checks it before calling.
	 */
	private ShareListener listener;
	
	public void setListener(ShareListener listener){
		this.listener = listener;
	}

	public SharePopup(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		if (!showing) {
			View popView = LayoutInflater.from(activity).inflate(R.layout.popup_face_share, null);
			// Full width, fixed height from face_bottom_height; the final false makes the window
			// non-focusable.
			popup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.face_bottom_height), false);
			popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Touches outside the panel do not close it; only cancel or a call to dismiss() does.
			popup.setOutsideTouchable(false);
			popup.setAnimationStyle(R.style.common_pop_button_anim);
			popup.showAtLocation((View) activity.findViewById(R.id.activity_face), Gravity.BOTTOM, 0, 0);
			
			// One listener routes clicks by view id. Each action except cancel first passes the
			// clicked view to CommonUtil.lockForOneSec and then calls the listener.
			View.OnClickListener popListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btn_cancel:
						dismiss();
						break;
					
					case R.id.v_save:
						CommonUtil.lockForOneSec(v);
						if(listener != null){
							listener.onSave();
						}
						break;
					case R.id.v_wx:
						CommonUtil.lockForOneSec(v);
						if(listener != null){
							listener.onWechat();
						}
						break;
					case R.id.v_qq:
						CommonUtil.lockForOneSec(v);
						if(listener != null){
							listener.onQq();
						}
						break;
					case R.id.v_wb:
						CommonUtil.lockForOneSec(v);
						if(listener != null){
							listener.onWeibo();
						}
						break;
					}
				}
			};
			popView.findViewById(R.id.btn_cancel).setOnClickListener(popListener);
			popView.findViewById(R.id.v_save).setOnClickListener(popListener);
			popView.findViewById(R.id.v_wx).setOnClickListener(popListener);
			popView.findViewById(R.id.v_qq).setOnClickListener(popListener);
			popView.findViewById(R.id.v_wb).setOnClickListener(popListener);
			showing = true;
		}
	}
	/**
	 * Works even when nothing is showing; dropping the reference makes the next show build a fresh
	 * panel.
	 */
	public void dismiss() {
		showing = false;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}
	public boolean isShowing(){
		return popup != null && popup.isShowing();
	}
	/**
	 * Callbacks for the four action buttons, called from the click listener on the main thread.
	 */
	public interface ShareListener{
		public void onSave();
		public void onWechat();
		public void onQq();
		public void onWeibo();
	}
}
