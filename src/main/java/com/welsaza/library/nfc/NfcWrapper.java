package com.welsaza.library.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Gives Nfc the device's adapter.
 */
public class NfcWrapper {
	private static final NfcWrapper INSTANCE = new NfcWrapper();

	private NfcWrapper() {
	}

	public static NfcWrapper getInstance() {
		return INSTANCE;
	}

	// Null when the device has no NFC.
	public NfcAdapter getAdapter(Context context) {
		return NfcAdapter.getDefaultAdapter(context);
	}
}
