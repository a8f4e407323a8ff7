/*
 * Supplies a ViewPager with eight fixed tabs, each a fresh command fragment built by its own
 * newInstance. getCount and getPageTitle both read TITLES, while getItem maps the same positions
 * through a switch. A title added to TITLES therefore also needs a case at the same index in
 * getItem, or that tab gets a null fragment.
 */
package com.welsaza.app.siccommands;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welsaza.app.siccommands.tabs.ClearFlagsFragment;
import com.welsaza.app.siccommands.tabs.ReadEEPROMFragment;
import com.welsaza.app.siccommands.tabs.ReadRegisterFragment;
import com.welsaza.app.siccommands.tabs.RxURFragment;
import com.welsaza.app.siccommands.tabs.TRxRUFragment;
import com.welsaza.app.siccommands.tabs.TxRUFragment;
import com.welsaza.app.siccommands.tabs.WriteEEPROMFragment;
import com.welsaza.app.siccommands.tabs.WriteRegisterFragment;

public class SICPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Index order here must match the case order in getItem. The spaces are part of the text shown
	 * in the tab strip.
	 */
	private final String[] TITLES = new String[] {
			"       TxRU (B1)      ",
			"       RxUR (B2)      ",
			"       TRxRU (B3)     ",
			"   Clear Flags (B4)   "	,
			"  Read Register (B5)  "	,
			"  Write Register (B6) "	,
			"   Read EEPROM (30)   "	,
			"   Write EEPROM (A2)  "
			};
	
	public SICPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside 0 to 7 throw ArrayIndexOutOfBoundsException, since no bounds check is
		// done here.
		return TITLES[position];
	}
	
	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Fragment getItem(int position) {
		AwesomeFragment fragment;

		// Each call builds a new fragment rather than reusing one; FragmentPagerAdapter decides
		// when getItem is called.
		switch( position ) {
			case 0:
				fragment = TxRUFragment.newInstance();
				break;
			case 1:
				fragment = RxURFragment.newInstance();
				break;
			case 2:
				fragment = TRxRUFragment.newInstance();
				break;
			case 3:
				fragment = ClearFlagsFragment.newInstance();
				break;
			case 4:
				fragment = ReadRegisterFragment.newInstance();
				break;
			case 5:
				fragment = WriteRegisterFragment.newInstance();
				break;
			case 6:
				fragment = ReadEEPROMFragment.newInstance();
				break;
			case 7:
				fragment = WriteEEPROMFragment.newInstance();
				break;
			default:
				fragment = null;
		}
		
		return fragment;
	}

}
