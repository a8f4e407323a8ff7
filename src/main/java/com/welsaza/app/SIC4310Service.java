/*
 * Base Activity for screens that talk to a tag-powered MCU board through the static SIC431xForST
 * instance mNfc. onCreate creates mNfc, onResume and onPause pass the lifecycle to it, and finish
 * releases its GPIO and closes it. A tag intent resets the MCU and waits, then calls the subclass
 * hooks checkInfoBoard and onTagDetectedAction in that order. Subclasses fill mVersion, mAppID and
 * mBoardID through the check methods, and each check first pulses the interrupt pin before sending
 * its UART command.
 */
package com.welsaza.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welsaza.demo.R;
import com.welsaza.demo.util.CustomActionBar;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.Tools;

public abstract class SIC4310Service extends Activity {
  protected abstract void onTagDetectedAction();

  protected abstract void checkInfoBoard();

  /**
   * These are static, so every subclass screen shares one NFC connection and one background
   * thread.
   */
  protected static SICForeverThread mForeverThread;
  protected static SIC431xForST mNfc;
  protected int mVersion, mAppID, mBoardID;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mNfc = new SIC431xForST(this);
    mNfc.setMultiTransceive(true);
  }

  public void onResume() {
    super.onResume();
    mNfc.onResume(this);
  }

  public void onPause() {
    super.onPause();
    mNfc.onPause(this);
  }

  public void onNewIntent(Intent intent) {
    if (mNfc.onNewIntent(this, intent)) {
      Tools.showToast(this, "Tag detected!\n(" + SIC431xForST.getShortFlag(mNfc.getResponseFlags()) + ")");
      resetSTM8L();
      // Zeroed so that a subclass reading only some of the IDs never shows values left over from
      // an earlier tag.
      mVersion = mAppID = mBoardID = 0;
      try {
        mNfc.setResponseTime(7);
        Thread.sleep(128);
        checkInfoBoard();
        onTagDetectedAction();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      Tools.showToast(this, "Try retouch tag again.");
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.dem_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @TargetApi(11)
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      MenuItem item = menu.findItem(R.id.item_action_bar);
      final CustomActionBar acb = new CustomActionBar(this, item.getActionView());
      View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The action view works as a toggle: a click stops a running power-status thread, or
          // starts one with mNfc if none is running.
          if (acb.isThreadRunning())
            acb.stopThread();
          else {
            acb.getPowerStatus(mNfc);
          }
        }
      };
      item.getActionView().setOnClickListener(listener);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void finish() {
    // The forever thread is stopped before mNfc is closed, and a close failure is swallowed so
    // that super.finish still runs.
    if (mForeverThread != null)
      mForeverThread.stop();
    if (mNfc != null) {
      mNfc.setPinGPIOInputDirection(-1);
      try {
        mNfc.close();
      } catch (Exception e) {
      }
    }
    super.finish();
  }

  public Activity getActivity() {
    return this;
  }

  /****************************************
   * Interrupt: GPIO 0x0008
   ***************************************/
  protected void interruptSTM8L() {
    Log.i("SIC4310Service$interruptSTM8L", "Interrupt for STM8L");
    // Pulses pin 0x0008 high then low, then returns it to input so the line is released.
    mNfc.setPinGPIOOutputDirection(0x0008); // output pin
    mNfc.setPinGPIOLogicHigh(0x0008);
    mNfc.setPinGPIOLogicLow(0x0008);
    mNfc.setPinGPIOInputDirection(0x0008);
  }

  public void resetSTM8L() {
    Log.i("SIC4310Service$resetMCU8L", "Reset for STM8L");
    // The opposite pulse to interruptSTM8L: reset pin 0x0020 goes low then high before being
    // released to input.
    mNfc.setPinGPIOOutputDirection(0x0020); // reset pin
    mNfc.setPinGPIOLogicLow(0x0020);
    mNfc.setPinGPIOLogicHigh(0x0020);
    mNfc.setPinGPIOInputDirection(0x0020);
  }

  public void checkVersion() {
    interruptSTM8L();
    byte[] recv = mNfc.uartCommunicateWithReceiver(STM32Commands.GET_FIRMWARE_VERSION);
    // An empty uplink FIFO or a null reply gives 0; otherwise the last reply byte is read
    // unsigned, so 0x93 gives 147 rather than -109.
    if (mNfc.isUplinkFIFOEmpty())
      mVersion = 0;
    else {
      try {
        mVersion = recv[recv.length - 1] & 0xFF;
      } catch (NullPointerException e) {
        mVersion = 0;
        Log.i("checkInfoBoard$checkVersion", "Error");
      }
    }
    Log.i("SIC4310Service$checkVersion",
        "Firmware Version : " + Tools.parseByteToHexString((byte) mVersion));
  }

  public void checkAppID() {
    interruptSTM8L();
    byte[] recv = mNfc.uartCommunicateWithReceiver(STM32Commands.GET_APPLICATION_ID);
    if (mNfc.isUplinkFIFOEmpty())
      mAppID = 0;
    else {
      try {
        mAppID = recv[recv.length - 1] & 0xFF;
      } catch (NullPointerException e) {
        mAppID = 0;
        Log.i("checkInfoBoard$checkAppID", "Error");
      }
    }
    Log.i("SIC4310Service$checkAppID", "Application ID : " + Tools.parseByteToHexString((byte) mAppID));
  }

  public void checkBoardID() {
    interruptSTM8L();
    byte[] recv = mNfc.uartCommunicateWithReceiver(STM32Commands.GET_BOARD_ID);
    if (mNfc.isUplinkFIFOEmpty())
      mBoardID = 0;
    else {
      try {
        mBoardID = recv[recv.length - 1] & 0xFF;
      } catch (NullPointerException e) {
        mBoardID = 0;
        Log.i("checkInfoBoard$checkBoardID", "Error");
      }
    }
    Log.i("SIC4310Service$checkBoardID", "Board ID : " + Tools.parseByteToHexString((byte) mBoardID));
  }
}
