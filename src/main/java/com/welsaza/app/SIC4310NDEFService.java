/*
 * Adds optional NDEF handling on top of SIC4310Service. While the static mNDEFEnable switch is on,
 * new intents go first to the TypeNdef helper, and the write and clean actions run. While it is
 * off, intents go to the base class and those actions do nothing. The clean actions write raw
 * 5-byte blocks through the inherited mNfc: byte 0 names the block and bytes 1..4 carry its data.
 */
package com.welsaza.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.library.nfc.tech.mandatory.TypeNdef;
import com.welsaza.library.utils.Tools;

public abstract class SIC4310NDEFService extends SIC4310Service {
  protected abstract void onTagDetectedAction();
  protected static TypeNdef mNdef;
  private static boolean mNDEFEnable = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mNdef = new TypeNdef(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (mNDEFEnable && mNdef.onNewIntent(this, intent)) {
      Tools.showToast(this, "NDEF Tag detected!");
      onTagDetectedAction();
    } else {
      super.onNewIntent(intent);
    }
  }

  public void setNDEFEnable(boolean enabled) {
    // The field is static, so this switch is shared by every instance.
    this.mNDEFEnable = enabled;
  }
  
  public boolean isNDEFEnable() {
    return mNDEFEnable;
  }

  public void onWriteNDEF() {
    if (mNDEFEnable) {
      // Runs off the calling thread; a failed record removal, add or write ends in the same
      // failure toast.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            mNdef.removeRecords(0);
            mNdef.addRecords(TypeNdef.createAppRecord("com.welsaza.demo"));

            if (mNdef.writeNDEF()) {
              Tools.showToast(getActivity(), "NDEF format is successfully written.");
            } else {
              Tools.showToast(getActivity(), "Writing NDEF is failed.\n retouch tag and try again.");
            }
          } catch (Exception e) {
            Log.i("SIC4310NDEFService$onWriteNDEF", e.toString());
            Tools.showToast(getActivity(), "Writing NDEF is failed.\n retouch tag and try again.");
          }
        }
      }).start();
    }
  }

  public void onCleanNDEF() {
    if (mNDEFEnable) {
      byte[] ndefBlock = new byte[5];
      // Zeroes blocks 4 to 51, 48 writes in all; block 4 gets its value only after this loop,
      // because the loop would otherwise wipe it.
      for (int i = 4; i <= 51; i++) {
        ndefBlock[0] = (byte) i;
        mNfc.nfcCommunicate(Commands.WRITE_EEPROM, ndefBlock);
      }
      Tools.showToast(this.getActivity(), "Clean tag complete.");

      ndefBlock = new byte[5];
      ndefBlock[0] = 3; // Block 3
      ndefBlock[1] = (byte) 0xE1;
      ndefBlock[2] = 0x10;
      ndefBlock[3] = 24;
      mNfc.nfcCommunicate(Commands.WRITE_EEPROM, ndefBlock);

      ndefBlock = new byte[5];
      ndefBlock[0] = 4;
      ndefBlock[1] = 3;
      mNfc.nfcCommunicate(Commands.WRITE_EEPROM, ndefBlock);

      Tools.showToast(this.getActivity(), "Retouch tag if you want to write NDEF");
    }
  }

  public void onCleanOTP() {
    if (mNDEFEnable) {
      byte[] ndefBlock = new byte[5];
      // Unlike onCleanNDEF, this also zeroes block 3, 49 blocks in all, and block 3 is written
      // with zeros once more after the toast.
      for (int i = 3; i <= 51; i++) {
        ndefBlock[0] = (byte) i;
        mNfc.nfcCommunicate(Commands.WRITE_EEPROM, ndefBlock);
      }

      Tools.showToast(this.getActivity(), "Clean tag complete.");

      ndefBlock = new byte[5];
      ndefBlock[0] = 3; // Block 3
      mNfc.nfcCommunicate(Commands.WRITE_EEPROM, ndefBlock);
    }
  }
}
