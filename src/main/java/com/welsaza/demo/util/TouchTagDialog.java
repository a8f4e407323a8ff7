/*
 * Covers the activity with a full-screen dialog until foundTag is called, as while waiting for an
 * NFC tag. show hides the activity's content view before showing the dialog, and foundTag makes it
 * visible again after dismissing, so the two calls go in pairs. Back closes both the dialog and
 * the activity; tapping the sub-view text five times calls foundTag without a tag.
 */
package com.welsaza.demo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.library.utils.Tools;

public class TouchTagDialog {
	private static Dialog dialog;
	private static RelativeLayout layout;
	private static Activity mActivity;
	private static TextView tv;
	/**
	 * Counts taps on the sub-view; reset only when a new TouchTagDialog is built.
	 */
	private static int skip;

	/*
	 * Construction
	 */
	public TouchTagDialog(final Activity activity) {
		mActivity = activity;

		dialog = new Dialog(mActivity,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dem_touch_tag);

		layout = (RelativeLayout) dialog
				.findViewById(R.id.lay_relative);
		tv = (TextView) dialog.findViewById(R.id.txt_sub_view);
		skip = 0;

		// Not cancelable, so only the key listener below or foundTag closes it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					activity.finish();
					TouchTagDialog.dialog.dismiss();
				}
				// Returning true consumes every key, so no other key reaches the dialog.
				return true;
			}
		});

		/**
		 * Touch Sub-view five times to skip tag searching.
		 */
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				skip++;
				// From the fifth tap on, each tap shows the toast and calls foundTag again.
				if (skip >= 5) {
					Tools.showToast(mActivity,
							"Enter to application without NFC detection.");
					foundTag();
				}
			}
		});

	}
	
	/**
	 * Hide Dialog
	 */
	public void foundTag(){
		if (dialog != null) {
			setAnime(R.anim.appear);
			dialog.dismiss();
			mActivity.getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show Dialog
	 */
	public void show(){
		mActivity.getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.GONE);
		if (dialog != null) {
			dialog.show();
		}
	}
	
	/**
	 * Set Animation.
	 * 
	 * @param resId
	 */
	protected void setAnime(final int resId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Animation mLoadAnimation = AnimationUtils.loadAnimation(
						mActivity.getApplicationContext(), resId);
				layout.startAnimation(mLoadAnimation);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Return dialog is shown status.
	 */
	public boolean isShowing(){
		return dialog.isShowing();
	}
}
