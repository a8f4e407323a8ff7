/*
 * Receives data over the UART through mNfc and shows each reply. It does this once, or, with the
 * loop box checked, repeatedly at a user-set interval until stopped. The complete button switches
 * between these states through mWaitingStop. Starting a loop disables the box and relabels the
 * button "Stop"; stopping clears the flag, so the worker ends after its current wait. Each start
 * interrupts and joins any earlier worker before launching the next.
 */
package com.welsaza.app.siccommands.tabs;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

public class RxURFragment extends AwesomeFragment {
	private static View mContentView;
	private static Button btnComplete;
	private static CheckBox cbxLoop;
	private static EditText edtTime;
	private static String mTime;
	/**
	 * Set on the UI thread by clicks and read by the worker as its loop condition.
	 */
	private static Boolean mWaitingStop = false;
	private static Thread rxurTimerRunning;
	private static TextView txtScript;
	private static int mNumber = 0;
	
	public static RxURFragment newInstance() {
        RxURFragment fragment = new RxURFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.app_cmds_tab_rxur, container, false);
		setViewID();
		setActionListener();

		return mContentView;
	}
	
	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		cbxLoop = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_loop);
		edtTime = (EditText) mContentView.findViewById(R.id.cmd_edt_time);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());		
		// Default interval of 1000 ms, the same value used as the fallback when the field is
		// invalid.
		edtTime.setText("1000");
	}

	private void setActionListener() {
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stop click only clears the flag. The worker finishes its current sleep, leaves
				// the loop and restores the box and label through runUI(false).
				if( mWaitingStop ) {
					/**
					 * Loop stop action .... click trigger
					 */
					mWaitingStop = false;
					cbxLoop.setEnabled(true);
					btnComplete.setText("Transmit");					
				} else {
					if( cbxLoop.isChecked() ) {
						/**
						 * Loop start action ... click trigger
						 */
						cbxLoop.setEnabled(false);
						mWaitingStop = true;	
						btnComplete.setText("Stop");
					}
					if( rxurTimerRunning != null ) {
						try {
							// join runs on the UI thread and waits until the old worker returns.
							// Its interrupted sleep throws InterruptedException, which run
							// swallows, so that worker skips runUI(false).
							rxurTimerRunning.interrupt();
							rxurTimerRunning.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					rxurTimerRunning = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								 // With the loop box unchecked, mWaitingStop stays false and this
								 // body runs once. The loop also ends when mFlags is false.
								 do {
									mReceive = mNfc.receiveDataFromUART();
									runUI(true);
					                // The delay is re-read from the field on each pass, so an edit
					                // applies to the next wait. A value of zero or less, or no int,
					                // falls back to 1000 ms.
					                if( checkParameter() ) 
					                	Thread.sleep(Integer.parseInt(mTime));
					                else
					                	Thread.sleep(1000);
								 } while( mWaitingStop && mFlags );
								 // Reached only when the loop ends by its condition, not by an
								 // exception.
								 runUI(false);
							} catch(InterruptedException | NullPointerException e) {}			
						}
						
						// getActivity returns null once the fragment is detached; the
						// NullPointerException then ends the worker through the catch in run.
						private void runUI(final boolean showingTexts) throws NullPointerException {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if( showingTexts ) {
										// showDetail sees "00" as mData for this display only; the
										// previous value is put back right after.
										String tmp = mData;
										mData = "00";
							    		showDetail(txtScript, mNumber ++);
							    		mData = tmp;
									}
						            
						            // In single-shot mode this also runs after the one display, so
						            // the button reads "Transmit" again without waiting for
						            // runUI(false).
						            if( !mWaitingStop ) {
										cbxLoop.setEnabled(true);
										btnComplete.setText("Transmit");
						            }
								}
							});
						}				
					});
					rxurTimerRunning.start();
				}
			}
		});		
	}
	
	/**
	 * 
	 * @return true if the time input is a positive number, otherwise false (displays a message on empty input or one that is no int)
	 */
	private boolean checkParameter() {
		mTime = edtTime.getText().toString();
		try {
			Preconditions.checkNotZeroSize(mTime.length());
			int timeInt = Integer.parseInt(mTime);
			// Zero or a negative value returns false with no toast, e.g. "0". Empty text or text
			// that is not an int, such as "abc", shows a toast and returns false. Either way the
			// caller sleeps 1000 ms.
			if( !(timeInt > 0) )
				return false;
		} catch( NullPointerException | NumberFormatException e ) {
			Tools.showToast(getActivity(), "Please check data input.");
			return false;			
		}
		return true;
	}
	
}
