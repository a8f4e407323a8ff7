/*
 * Reads NDEF capacity and writability from a tag on each intent, collects records in an array, and
 * writes them as one NdefMessage. onNewIntent must run first: it fills mType, mMaxSize and
 * mWritable, which writeNDEF relies on, while the record list built by addRecords and
 * removeRecords persists across tags. writeNDEF writes through the Ndef handle when one exists,
 * otherwise formats a blank tag with the message through the formatable handle.
 */
package com.welsaza.library.nfc.tech.mandatory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.utils.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TypeNdef extends Nfc {
	private String mType;
	private int mMaxSize;
	private boolean mWritable;

	/**
	 * Always exactly recordCount long; each add or remove replaces it with a new array.
	 */
	private NdefRecord[] records = new NdefRecord[] { };
	private int recordCount = 0;

	public TypeNdef(Activity activity) {
		super(activity);
	}

	// 處理 NFC event.
	public boolean onNewIntent(Activity activity, Intent intent) {
		super.onNewIntent(activity, intent);	

    	// 確認是否為 NDEF 或 NDEF formatable.
    	if ( ((mRFTechnology & TAG_NDEF) == TAG_NDEF) || 
    		 ((mRFTechnology & TAG_NDEF_FORMATABLE) == TAG_NDEF_FORMATABLE) ) {
			
			// A tag that is only formatable has no Ndef object, so type, size and writable go back
			// to their initial values.
			if (mNdef != null) {
    			mType = mNdef.getType();
    			mMaxSize = mNdef.getMaxSize();
    			mWritable = mNdef.isWritable();
			} else {
				mType = null;
				mMaxSize = 0;
				mWritable = false;
			}

			return true;
		}
		
		return false;
	}
    
    public static NdefRecord createTextRecord(String text)
            throws UnsupportedEncodingException {
        String lang       = "en";
        byte[] textBytes  = text.getBytes();
        byte[] langBytes  = lang.getBytes("US-ASCII");
        int    langLength = langBytes.length;
        int    textLength = textBytes.length;
        // Example: text "Hi" gives a 5-byte payload of status byte 2 (the length of "en"), then
        // 'e', 'n', 'H', 'i'; text bytes use the platform default charset.
        byte[] payload    = new byte[1 + langLength + textLength];
     
        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;
     
        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1,              langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);
     
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,  
                              NdefRecord.RTD_TEXT, new byte[0], payload);
    }
    
    public static NdefRecord createDataRecord(byte[] payload) throws FormatException {
    	// Parses the bytes as one complete NDEF record and throws FormatException if they are
    	// malformed.
    	return new NdefRecord(payload);
    }
    
    @TargetApi(14)
    public static NdefRecord createAppRecord(String android_app) {
    	// Builds an Android Application Record for the given package name; needs API 14.
    	return NdefRecord.createApplicationRecord(android_app);
    }
	
    public void addRecords(NdefRecord new_record) {
    	// Copies into a temporary array, then into one a slot longer, and places the new record
    	// last.
    	NdefRecord[] records_p1 = new NdefRecord[recordCount];
    	
    	System.arraycopy(records, 0, records_p1, 0, recordCount);
    	
    	records = new NdefRecord[recordCount + 1];
    	
    	System.arraycopy(records_p1, 0, records, 0, recordCount);
    	
    	records[recordCount++] = new_record;
    }

    public void removeRecords(int index) {
    	try {
    		// An out-of-range index throws here and the empty catch ignores it, so nothing
    		// changes. Example: removing index 1 from [r0, r1, r2] gives p1 = [r0], p2 = [r2],
    		// then [r0, r2].
    		Preconditions.checkElementIndex(index, recordCount);
    	
	    	NdefRecord[] records_p1 = new NdefRecord[index];
	    	NdefRecord[] records_p2 = new NdefRecord[recordCount - index - 1];
	    	
	    	System.arraycopy(records, 0, records_p1, 0, index);
	    	System.arraycopy(records, index + 1, records_p2, 0, recordCount - index - 1);
	    	
	    	records = new NdefRecord[recordCount - 1];
	    	
	    	System.arraycopy(records_p1, 0, records, 0, index);
	    	System.arraycopy(records_p2, 0, records, index, recordCount - index - 1);
	    	
	    	
	    	recordCount--;
    	} catch (Exception e) {
    		
    	}
    }

	public boolean writeNDEF() throws IOException, FormatException {
	    try {
	    	boolean write_status = false;
	    	
	        // Built before the tag checks from every record added so far.
	        NdefMessage message = new NdefMessage(records);
		      
		    if (mNdef != null) {
		    	// Closed and reopened so the write starts on a fresh connection.
		    	mNdef.close();
	            if (!mNdef.isConnected()) {
	                mNdef.connect();
	           
	            }
	            
	            // mWritable is the value cached by the last onNewIntent, not a fresh query.
	            if (!mWritable) {
	            	displayMessage("Read-only tag.");
	            	mNdef.close();
	                return false;
	            }

	            // Compared with the tag's live maximum, not the cached mMaxSize.
	            int size = message.toByteArray().length;
	            if (mNdef.getMaxSize() < size) {
	            	displayMessage("Tag doesn't have enough free space.");
	            	mNdef.close();
	                return false;
	            }
	            
	            mNdef.writeNdefMessage(message);
	            write_status = true;
	            displayMessage("Tag written successfully.");
	            mNdef.close();
	        } else if (mFormatable != null) {
	        	// for empty card
	            try {
	                mFormatable.connect();
	                // Formatting writes the message in the same step.
	                mFormatable.format(message);
	                write_status = true;
	                displayMessage("Tag written successfully!");
	                mFormatable.close();
	            } catch (IOException e) {
	            	displayMessage("Unable to format tag to NDEF.");
	                // The outer catch also catches this, closes the handle and throws again, so
	                // every failure leaves writeNDEF as an IOException without the original cause.
	                throw new IOException();
	            }
	        } else {
	        	displayMessage("Tag doesn't appear to support NDEF format.");
	            return false;
        	}

	        return write_status;
	    } catch (Exception e) {
	    	displayMessage("Failed to write tag" + e.toString());
	    	// The connection opened above is closed first.
	    	if (mNdef != null)
	    		mNdef.close();
	    	else if (mFormatable != null)
	    		mFormatable.close();
	        throw new IOException();
	    }
	}
    
	// Debug 
	private void displayMessage(String messages) {
		Log.i("TypeNdef", messages);
	}
	
	public int getMaxSize() {
		return mMaxSize;
	}
	
	public String getType() {
		return mType;
	}

	public Boolean isWritable() {
		return mWritable;
	}
}
