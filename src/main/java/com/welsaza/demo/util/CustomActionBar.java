/*
 * Shows five power flags of an SIC431x chip as colored labels in an action bar view.
 * getPowerStatus runs a single background poller that reads a status byte about every 100 ms and
 * colors each flag's label green when its bit is set and red when clear, or grays all labels and
 * waits about 5 s when a send is not complete. Views and the poller are static and shared by all
 * instances, and every color change goes through setTextColor on the UI thread.
 */
package com.welsaza.demo.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.utils.Tools;

public class CustomActionBar {
	/**
	 * Only one poller runs at a time: getPowerStatus interrupts and joins the previous one before
	 * replacing it.
	 */
	private static Thread timerRunning;

	private static TextView SCAP_RDY;
	private static TextView UART_RDY;
	private static TextView XVDD_RDY;
	private static TextView RSPW_RDY;
	private static TextView LDO_ON;

	private static Activity mActivity;
	private static View mContentView;

	public CustomActionBar(Activity activity, View contentview) {
		mContentView = contentview;
		mActivity = activity;
		findViewById();
	}

	/**
	 * Bind the ViewID to Variables
	 */
	private void findViewById() {
		SCAP_RDY = (TextView) mContentView.findViewById(R.id.acb_menu_scap_rdy);
		UART_RDY = (TextView) mContentView.findViewById(R.id.acb_menu_uart_rdy);
		XVDD_RDY = (TextView) mContentView.findViewById(R.id.acb_menu_xvdd_rdy);
		RSPW_RDY = (TextView) mContentView.findViewById(R.id.acb_menu_rspw_rdy);
		LDO_ON = (TextView) mContentView.findViewById(R.id.acb_menu_ldo_on);
		//disable power indicator
		setTextColor(255, Color.TRANSPARENT);
	}


	/**
	 * Check Power Status of VendorChip
	 * @param mNfc
	 */
	public void getPowerStatus(final SIC431x mNfc) {

		setTextColor(255, Color.BLUE);
		if (timerRunning != null) {
			try {
				timerRunning.interrupt();
				// Blocks the caller until the old poller ends, so two pollers never write colors
				// at once.
				timerRunning.join();
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}

		timerRunning = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						byte rec = mNfc.getPowerStatus();

						if(mNfc.isSendCompleted()){
							// Each mask tests one bit and the same number selects the label: for
							// rec = 0x13, bits 0x10, 0x02 and 0x01 are set, so SCAP_RDY, RSPW_RDY
							// and LDO_ON turn green while UART_RDY and XVDD_RDY turn red.
							if((rec & 0x10) != 0x10){
								setTextColor(16, Color.RED);
							}else{
								setTextColor(16, Color.GREEN);
							}

							if((rec & 0x08) != 0x08){
								setTextColor(8, Color.RED);
							}else{
								setTextColor(8, Color.GREEN);
							}

							if((rec & 0x04) != 0x04){
								setTextColor(4, Color.RED);
							}else{
								setTextColor(4, Color.GREEN);
							}

							if((rec & 0x02) != 0x02){
								setTextColor(2, Color.RED);
							}else{
								setTextColor(2, Color.GREEN);
							}

							if((rec & 0x01) != 0x01){
								setTextColor(1, Color.RED);
							}else{
								setTextColor(1, Color.GREEN);
							}
						}else{
							setTextColor(255, Color.GRAY);
							// With the 100 ms sleep below, an incomplete send delays the next read
							// by about 5 s.
							Thread.sleep(4900);
						}

						Thread.sleep(100); // check every 100 millisecond
					}
				} catch (InterruptedException e) {
					e.printStackTrace();

					setTextColor(255, Color.GRAY);
					Tools.showToast(mActivity, "Stop get power status.");
				}
			}
		});

		timerRunning.start();
	}

	public boolean isThreadRunning() {
		if (timerRunning != null) {
			return timerRunning.isAlive();
		} else {
			return false;
		}
	}

	/**
	 * Set power index at Color.
	 * @param index power index
	 * @param color Color of index
	 */
	private void setTextColor(final int index, final int color) {

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// index is one flag bit (16, 8, 4, 2 or 1) or 255 for all five labels; any other
				// value changes nothing.
				switch (index) {
				case 16:
					SCAP_RDY.setTextColor(color);
					break;
				case 8:
					UART_RDY.setTextColor(color);
					break;
				case 4:
					XVDD_RDY.setTextColor(color);
					break;
				case 2:
					RSPW_RDY.setTextColor(color);
					break;
				case 1:
					LDO_ON.setTextColor(color);
					break;
				case 255:
					SCAP_RDY.setTextColor(color);
					UART_RDY.setTextColor(color);
					XVDD_RDY.setTextColor(color);
					RSPW_RDY.setTextColor(color);
					LDO_ON.setTextColor(color);
					break;
				default:
					break;
				}
			}
		});
	}
	
	public void stopThread(){
		// Requires an earlier getPowerStatus call, otherwise timerRunning is null.
		timerRunning.interrupt();
	}
}
