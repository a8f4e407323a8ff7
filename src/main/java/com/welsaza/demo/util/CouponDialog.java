/*
 * Shows one of six coupon images in a full-screen translucent dialog and animates its layout when
 * the user cancels it. The constructor builds the dialog and stores it, the activity and the views
 * in static fields, so every instance works on the most recently built dialog.
 */
package com.welsaza.demo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welsaza.demo.R;

public class CouponDialog {
	private static Dialog dialog;
	private static RelativeLayout layout;
	private static Activity mActivity;
	private static ImageView iv;
	
	/**
	 * Drawable ids chosen by show(index); valid indices are 0 to 5.
	 */
	private static final int[] couponPopup = {
		R.drawable.coupon_popup1,
		R.drawable.coupon_popup2,
		R.drawable.coupon_popup3,
		R.drawable.coupon_popup4,
		R.drawable.coupon_popup5,
		R.drawable.coupon_popup6
	};

	public CouponDialog(Activity activity) {
		mActivity = activity;

		dialog = new Dialog(mActivity,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.app_post_dialog_fullimage);

		layout = (RelativeLayout) dialog
				.findViewById(R.id.lay_relative2);
		
		iv = (ImageView)dialog.findViewById(R.id.fullimage);
		
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            	setAnime(R.anim.blink);
            	setAnime(R.anim.fade_in);
            }
        });
	}

	/**
	 * Show dialog.
	 */
	public void show(int index) {
		if (dialog != null && index >= 0) {
			dialog.show();
			// The image is set after show(); an index above 5 throws
			// ArrayIndexOutOfBoundsException, while a negative one does nothing.
			iv.setImageResource(couponPopup[index]);
		}
	}

	/**
	 * Set Animation.
	 */
	protected void setAnime(final int resId) {
		// Posted to the activity's UI thread so callers on other threads may use it; the cancel
		// listener calls it twice, blink then fade_in.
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

	public boolean isShowDialog() {
		return dialog.isShowing();
	}

	/**
	 * Dismiss Dialog.
	 */
	public boolean dismissDialog() {
		dialog.dismiss();
		return true;
	}
}
