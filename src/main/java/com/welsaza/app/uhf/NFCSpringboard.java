/*
 * Remote-control screen that sends two-byte commands, an asterisk plus a value, through
 * mNfc.sendDataViaUART when the user taps an appliance button or swipes vertically on the
 * background. onCreate loads the layout, requests a tag, looks up the views and only then attaches
 * the listeners, because the listeners are attached through the static view fields. Each button
 * sends only while mNfc.isTagAlive() reports true and otherwise asks the user to touch the tag.
 * The touch listener records the press point on ACTION_DOWN and compares it with the release point
 * on ACTION_UP to choose between two temperature commands.
 */
package com.welsaza.app.uhf;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.library.utils.Tools;

public class NFCSpringboard extends SIC4310Service {
	/**
	 * Vertical travel, in pixels, must exceed this for a release to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	/**
	 * Horizontal drift, in pixels, above which the gesture is ignored.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;

	private static Button btnLight01, btnLight02, btnDoor, btnTV, btnAirCondition;
	private static RelativeLayout parent;
	/**
	 * The press coordinates are written on ACTION_DOWN and read on the later ACTION_UP of the same
	 * gesture.
	 */
	private static float downXValue, downYValue, currentX, currentY;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_sprb_activity);
		mNfc.requestTag();
		parent = (RelativeLayout) findViewById(R.id.parent);
		findViewById();
		setActionListener();
	}

	/**
	 * Left empty, so tag detection and board checks do nothing extra on this screen.
	 */
	@Override
	protected void checkInfoBoard() {
	}

	@Override
	protected void onTagDetectedAction() {
	}

	/**
	 * Zero-argument overload, distinct from the Activity findViewById(int) it calls; it must run
	 * after setContentView, or every lookup returns null.
	 */
	private void findViewById() {
		btnLight01 = (Button) findViewById(R.id.btn_light_1);
		btnLight02 = (Button) findViewById(R.id.btn_light_2);
		btnDoor = (Button) findViewById(R.id.btn_door);
		btnTV = (Button) findViewById(R.id.btn_tv);
		btnAirCondition = (Button) findViewById(R.id.btn_air);
	}

	private void setActionListener() {
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				// Returning true for ACTION_DOWN keeps the parent view receiving the rest of the
				// gesture, including the ACTION_UP that is evaluated here.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downXValue = ev.getX();
					downYValue = ev.getY();
					break;
				case MotionEvent.ACTION_UP:
					currentX = ev.getX();
					currentY = ev.getY();
					//Left Right
					if (Math.abs(currentX - downXValue) > SWIPE_MAX_OFF_PATH)
						return false;
					//Up Down
					if (Math.abs(currentY - downYValue) > SWIPE_MIN_DISTANCE) {
						if (downYValue < currentY) {
							Tools.showToast(getActivity(), "Decrease AC temp");
							byte send[] = { '*', 50 };
							mNfc.sendDataViaUART(send);
						}
						if (downYValue > currentY) {
							Tools.showToast(getActivity(), "Increase AC temp");
							byte send[] = { '*', 49 };
							mNfc.sendDataViaUART(send);
						}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		btnLight01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same pattern as every button: send only to a live tag, otherwise prompt for a
				// touch.
				if (mNfc.isTagAlive()) {
					byte send[] = { '*', 0 }; // byte[] = { asterisk + value };
					mNfc.sendDataViaUART(send);
					Tools.showToast(getActivity(), "Light1 Data sent");
				}
				else Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
		btnLight02.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mNfc.isTagAlive()) {
					byte send[] = { '*', 1 }; // byte[] = { asterisk + value };
					mNfc.sendDataViaUART(send);
					Tools.showToast(getActivity(), "Light2 Data sent");
				}
				else Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
		btnDoor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mNfc.isTagAlive()) {
					byte send[] = { '*', 32 }; // byte[] = { asterisk + value };
					mNfc.sendDataViaUART(send);
					Tools.showToast(getActivity(), "Door Data sent");
				}
				else Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
		btnAirCondition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mNfc.isTagAlive()) {
					byte send[] = { '*', 48 }; // byte[] = { asterisk + value };
					mNfc.sendDataViaUART(send);
					Tools.showToast(getActivity(), "AC Data sent");
				}
				else Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
		btnTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mNfc.isTagAlive()) {
					byte send[] = { '*', 16 }; // byte[] = { asterisk + value };
					mNfc.sendDataViaUART(send);
					Tools.showToast(getActivity(), "TV Data sent");
				}
				else Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
	}
}
