package com.welsaza.app.siccommands;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SIC431x;

/**
 * Runs the SIC431x command tabs. The NFC object, flag and last received bytes are static so the
 * tab fragments can reach them.
 */
public class SIC4310Commands extends FragmentActivity {
	private static ViewPager	mViewPager;
	private static SICPagerAdapter mAdapter;
	private static PagerSlidingTabStrip mTabStrip;
	private static SIC431x mNfc;
	private static boolean mFlags = true;
	private Thread thread = null;
	
	protected static byte[] mReceive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_cmds_activity);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new SICPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabStrip.setViewPager(mViewPager);

		// mFlags is static and keeps its value across activities, so it is set back to true on
		// every create.
		mFlags = true;
		mNfc = new SIC431x(SIC4310Commands.this);
		mNfc.requestTag();
				
		// The polling thread is only built here. onNewIntent starts it once a tag intent arrives.
		// After a 1000 ms wait it reads every 1000 ms, and it stops when an exception leaves the
		// loop, or at onDestroy, whose interrupt ends its sleep.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					
					while( true ) {
						readData();
						Thread.sleep(1000);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}	
		
	public void onResume() {
		super.onResume();
		mNfc.onResume(SIC4310Commands.this);
	}

	public void onPause() {
		super.onPause();
		mNfc.onPause(SIC4310Commands.this);
	}
	
	public void onDestroy() {
		thread.interrupt();
		super.onDestroy();
	}
	
	public void onNewIntent(Intent intent) {
		mNfc.onNewIntent(SIC4310Commands.this, intent);
		// A thread can only be started once
		if( thread.getState() == Thread.State.NEW )
			thread.start();
	}
	
	public SIC431x getNFC() {
		return mNfc;
	}
	
	public boolean getFlag() {
		return mFlags;
	}
	
	public void readData() {
		mReceive = mNfc.receiveDataFromUART();		
		System.out.println("----mReceiver[0] = " + mReceive[0]);
		System.out.println("----mReceiver[1] = " + mReceive[1]);
	}
	
}
