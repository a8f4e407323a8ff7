/*
 * Wraps an Android NfcAdapter for one activity. The constructor gets the adapter from NfcWrapper
 * and opens wireless settings when NFC is off. onResume turns foreground dispatch on and onPause
 * turns it off. onNewIntent passes each intent to a TagHandlerThread, which reads the Tag extra
 * and fills the technology masks and handles. That thread then moves the shared volatile mode out
 * of tag-finding, which releases the spin loops in onNewIntent, isNfcTag and isTagAlive.
 */
package com.welsaza.library.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;

import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

public class Nfc {
	
    /**
     * Bit flags summed into mRFTechnology, one power of two per technology, so several can be set
     * at once; a tag listing NfcA, IsoDep and Ndef gives 1 + 16 + 32 = 49.
     */
    protected static final int TAG_UNKNOWN = 0;
    protected static final int TAG_NFC_A = 1;
    protected static final int TAG_NFC_B = 2;
    protected static final int TAG_NFC_F = 4;
    protected static final int TAG_NFC_V = 8;
    protected static final int TAG_ISO_DEP = 16;
    protected static final int TAG_NDEF = 32;
    protected static final int TAG_NDEF_FORMATABLE = 64;
    
    /**
     * Values added to mRFTechnologyOptional, kept apart from the bit mask above.
     */
    protected static final int TAG_MIFARE_CLASSIC = 2;
    protected static final int TAG_MIFARE_ULTRALIGHT = 3;
    
	/**
	 * Rebuilt by setRFTechnology for each tag and reset to zero when an intent carries no tag.
	 */
	protected int mRFTechnology = 0;
	protected int mRFTechnologyOptional = 0;

    /**
     * Handles taken from the current tag; a handle belongs to that tag only while its flag is set
     * in mRFTechnology.
     */
    protected NfcA mNfcA;
    protected NfcB mNfcB;
    protected NfcF mNfcF;
    protected NfcV mNfcV;
    protected Ndef mNdef;
    protected NdefFormatable mFormatable;
    protected IsoDep mIsoDep;
    protected MifareClassic mMifareClassic;
    protected MifareUltralight mMifareUltralight;

	/**
	 * disable only touches foreground dispatch while the state is resuming or resumed.
	 */
	private static final int STATE_PAUSED = 0;
	private static final int STATE_PAUSING = 1;
	private static final int STATE_RESUMING = 2;
	private static final int STATE_RESUMED = 3;

	/**
	 * Handshake between onNewIntent and TagHandlerThread; volatile so the spin loops on other
	 * threads see the worker's write.
	 */
	private static final int MODE_PASSTHROUGH = 0;
	private static final int MODE_TAG_FINDING = 1;
	private static final int MODE_EXCHANGE = 2;

	private Tag mTag;
	private NfcAdapter mNfcAdapter;

	private int mState = STATE_PAUSED;
	private volatile int mInterfaceMode = MODE_PASSTHROUGH;
	
	/**
	 * Passed unchanged to enableForegroundDispatch; the activity and context constructors leave
	 * both null.
	 */
	private final IntentFilter mIntentFilters[];
	private final String[][] mTechLists;	

	private Context mContext;
	private Activity mActivity;
	
    /**
     * The application context serves the adapter lookup and settings launch, while the activity is
     * kept for foreground dispatch.
     */
    public Nfc(Activity activity) {
    	this(activity.getApplicationContext(), null, null);
    	mActivity = activity;
    }

	public Nfc(Context context) {
		this(context, null, null);
	}

	public Nfc(Context context, IntentFilter intentFilters[], String[][] techLists) {
		mContext = context;
		mIntentFilters = intentFilters;
		mTechLists = techLists;
		
		// Without a NfcWrapper instance the adapter stays null, and onResume and onPause then skip
		// dispatch.
		if (NfcWrapper.getInstance() != null) {
			setNfcAdapter(NfcWrapper.getInstance().getAdapter(mContext));
		}
		
		if (getNfcAdapter() == null) {
			SICLog.i("NFC$", "Nfc implementation not available.");
		} else if (!getNfcAdapter().isEnabled()) {
			Tools.showToast(mContext, "Please activate NFC and press Back to return to the application!");
			try {
				// The context may be the application's, which starts an activity only in a new task.
				mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS, null)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				// Nothing to do, automatic closing
			}
		}
	}

	/**
	 * Handles the launching intent like any later one, so a tag that started the activity is
	 * processed too.
	 */
	public boolean onCreate(Activity activity) {
		return onNewIntent(activity, activity.getIntent());
	}

	/**
	 * Enables foreground dispatch so tag intents reach this activity while it is in front.
	 */
	public void onResume(Activity activity) {
		mActivity = activity;
		mState = STATE_RESUMING;

		if (getNfcAdapter() != null) {
			synchronized (this) {
				installNfcHandler();
			}
		}

		mState = STATE_RESUMED;
	}

	public void onPause(Activity activity) {
		mActivity = activity;
		mState = STATE_PAUSING;

		if (getNfcAdapter() != null) {
			synchronized (this) {
				getNfcAdapter().disableForegroundDispatch(mActivity);
			}
		}
		
		mState = STATE_PAUSED;
	}

	/**
	 * Starts a worker on the intent and blocks the caller until the worker sets exchange or
	 * passthrough mode; always returns true.
	 */
	public boolean onNewIntent(Activity activity, Intent data) {
		mActivity = activity;

		mInterfaceMode = MODE_TAG_FINDING;
		(new TagHandlerThread(data)).start();
		
		// Wait until the tag handler thread has processed the intent
		while (mInterfaceMode == MODE_TAG_FINDING) {} 

		return true;
	}
	
	public boolean isNfcTag() {
		while (mInterfaceMode == MODE_TAG_FINDING) {} 
		
		return (mTag == null) ? false : true;
	}
	
	/**
	 * Tests flag bits from 1 upward and answers true at the first set technology whose isConnected
	 * call returns without throwing, whatever value it returns. For mask 48 (IsoDep plus Ndef),
	 * bits 1 to 8 miss and mIsoDep answers at bit 16. A thrown exception is logged and the next
	 * bit is tried.
	 */
	public boolean isTagAlive() {
		while (mInterfaceMode == MODE_TAG_FINDING) {} 
		
		int bit = 1;
		while (bit < 255) {
			try {
				switch (mRFTechnology & bit) {
				case TAG_NFC_A:
					mNfcA.isConnected(); return true;
				case TAG_NFC_B:
					mNfcB.isConnected(); return true;
				case TAG_NFC_F:
					mNfcF.isConnected(); return true;
				case TAG_NFC_V:
					mNfcV.isConnected(); return true;
				case TAG_ISO_DEP:
					mIsoDep.isConnected(); return true;
				case TAG_NDEF:
					mNdef.isConnected(); return true;
				case TAG_NDEF_FORMATABLE:
					mNdef.isConnected(); return true;
				}
			} catch (Exception e) {
				// Nothing to do; card disconnected
				SICLog.e("NFC$isTagAlive", e.getMessage());
			} finally {
				// Shifting in finally advances after a miss and after an exception alike; the loop
				// ends when bit reaches 256, after bit 128.
				bit <<= 1;
			}
		}

		return false;
	}

	/**
	 * Reads mTag without waiting on the mode, so a tag must already have been found.
	 */
	public byte[] getUID() {
		return mTag.getId();
	}

	public String[] getTechList() {
		return mTag.getTechList();
	}
	
	/**
	 * Returns the text of the lowest set flag; for mask 34 (NfcB plus Ndef), bit 1 misses and bit
	 * 2 returns the NFC-B text. A zero mask misses every bit and falls through to the unsupported
	 * text.
	 */
	public String getRFTechnologyScript() {
		int bit = 1;
		while (bit < 255) {
			switch (mRFTechnology & bit) {
			case TAG_NFC_A:
				return "Provides access to NFC-A (ISO 14443-3A) properties and I/O operations.";
			case TAG_NFC_B:
				return "Provides access to NFC-B (ISO 14443-3B) properties and I/O operations.";
			case TAG_NFC_F:
				return "Provides access to NFC-F (JIS 6319-4) properties and I/O operations.";
			case TAG_NFC_V:
				return "Provides access to NFC-V (ISO 15693) properties and I/O operations.";
			case TAG_ISO_DEP:
				return "Provides access to ISO-DEP (ISO 14443-4) properties and I/O operations.";
			case TAG_NDEF:
				return "Provides access to NDEF data and operations on NFC tags that have been formatted as NDEF.";
			case TAG_NDEF_FORMATABLE:
				return "Provides a format operations for tags that may be NDEF formattable.";
			default:
				bit <<= 1;
			}
		}
		
		return "Unsupported tag technology."; 
	}
	
	public int getRFTechnology() {
		return mRFTechnology;
	}
	
	public int getRFTechnologyOptional() {
		return mRFTechnologyOptional;
	}
	
	/**
	 * Matches each technology name by substring. The NdefFormatable test sits inside the Ndef
	 * branch because both names contain "Ndef". The Mifare branches record their value only when
	 * NdefFormatable.get succeeds.
	 */
	private void setRFTechnology() {
		String techList[] = null;
		
		// Cleared so a new tag does not keep the flags or NDEF handles of the previous one.
		mRFTechnology = 0;
		mRFTechnologyOptional = 0;
		mNdef = null;
		mFormatable = null;
		techList = mTag.getTechList();
		for (String tech : techList) {
			if (tech.contains("NfcA")) {
				mNfcA = NfcA.get(mTag);
				if (mNfcA != null)
					mRFTechnology += TAG_NFC_A;
			} else if (tech.contains("NfcB")) {
				mNfcB = NfcB.get(mTag);
				if (mNfcB != null)
					mRFTechnology += TAG_NFC_B;
			} else if (tech.contains("NfcF")) {
				mNfcF = NfcF.get(mTag);
				if (mNfcF != null)
					mRFTechnology += TAG_NFC_F;
			} else if (tech.contains("NfcV")) {
				mNfcV = NfcV.get(mTag);
				if (mNfcV != null)
					mRFTechnology += TAG_NFC_V;
			} else if (tech.contains("IsoDep")) {
				mIsoDep = IsoDep.get(mTag);
				if (mIsoDep != null)
					mRFTechnology += TAG_ISO_DEP;
			} else if (tech.contains("Ndef")) {
				if (tech.contains("NdefFormatable")) {
					mFormatable = NdefFormatable.get(mTag);
					if (mFormatable != null)
						mRFTechnology += TAG_NDEF_FORMATABLE;
				} else {
					mNdef = Ndef.get(mTag);
					if (mNdef != null)
						mRFTechnology += TAG_NDEF;
				}
			} else if (tech.contains("MifareClassic")) {
				mFormatable = NdefFormatable.get(mTag);
				if (mFormatable != null)
					mRFTechnologyOptional += TAG_MIFARE_CLASSIC;
			} else if (tech.contains("MifareUltralight")) {
				mFormatable = NdefFormatable.get(mTag);
				if (mFormatable != null)
					mRFTechnologyOptional += TAG_MIFARE_ULTRALIGHT;
			}
		}
	}

	/**
	 * Setting passthrough first releases any spin loop at once, and the dispatch shutdown is then
	 * posted to the UI thread.
	 */
	public void disable() {
		mInterfaceMode = MODE_PASSTHROUGH;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					try {
						if (mState >= STATE_RESUMING) {
							// Stop receiving NFC events through foreground dispatch
							getNfcAdapter().disableForegroundDispatch(mActivity);
						}
					} catch (IllegalStateException e) {
						// Nothing to do, automatic closing
					} catch (NullPointerException e) {
						// Nothing to do, automatic closing
					}
				}
			}
		});
	}

	/**
	 * A single-top intent back to the same activity class delivers a discovered tag through
	 * onNewIntent to the running instance. FLAG_CANCEL_CURRENT replaces any earlier pending intent
	 * with request code 0.
	 */
	private void installNfcHandler() {
		
		final Intent intent = new Intent(mActivity, mActivity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		getNfcAdapter().enableForegroundDispatch(mActivity, pendingIntent, mIntentFilters, mTechLists);
	}

	public NfcAdapter getNfcAdapter() {
		return mNfcAdapter;
	}

	public void setNfcAdapter(NfcAdapter mNfcAdapter) {
		this.mNfcAdapter = mNfcAdapter;
	}
	
    /**
     * Runs off the caller's thread and writes mTag, the masks and the handles of the outer object;
     * both branches end by leaving tag-finding mode.
     */
    private class TagHandlerThread extends Thread {
        final Intent mIntent;

        TagHandlerThread(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
			mTag = (Tag) mIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			if (mTag != null) {
				// Set the RF technology by looking into the available
				// technology lists.
				setRFTechnology();

				// Written only after the masks are filled, so callers released by this write see
				// the new tag's technologies.
				mInterfaceMode = MODE_EXCHANGE;
			} else {
				// No tag: the previous tag's flags no longer apply.
				mRFTechnology = 0;
				mRFTechnologyOptional = 0;
				// disable sets passthrough, which also releases the waiting onNewIntent.
				disable();
			}
        }
    }
}
