/*
 * Shows which application, MCU and firmware version a touched board reports. onCreate asks mNfc
 * for a tag and shows a touch dialog. On a tag, the base class calls checkInfoBoard, which blanks
 * the labels and reads the board ID, version and application ID with pauses between them. Then
 * onTagDetectedAction maps those codes to names and fills the labels. Codes with no entry show
 * UNKNOWN next to the raw number.
 */
package com.welsaza.app;

import android.os.Bundle;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;

public class SICBoardCheck extends SIC4310Service {

  private static TouchTagDialog ttl;
  private static TextView txtMCU;
  private static TextView txtApplication;
  private static TextView txtVersion;
  private static String mMCU = "", mApplication = "", mVersionString = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_bchk_activity);
    mNfc.requestTag();
    ttl = new TouchTagDialog(this);
    ttl.show();
    // Must run before any tag intent arrives, because both hooks write to these static TextViews.
    findViewById();
  }

  @Override
  protected void onTagDetectedAction() {
    ttl.foundTag();
    switch (mAppID) {
      case 0x10:
        mApplication = "4310-FU";
        break;
      case 0x11:
        mApplication = "4310-FUV2";
        break;
      case 0x20:
        mApplication = "4310-Passive Temp Sensor";
        break;
      case 0x30:
        mApplication = "4310-E-Ink V1";
        break;
      case 0x31:
        mApplication = "4310-E-Ink V2";
        break;
      case 0x32:
        mApplication = "4310-E-Ink Graphic Shelf Label";
        break;
      case 0x33:
        mApplication = "4310-E-Ink Segment Shelf Label";
        break;
      case 0x40:
        mApplication = "4310-Capacitive Touch Sensor with GPIO";
        break;
      case 0x41:
        mApplication = "4310-Capacitive Touch Sensor with UART";
        break;
      case 0x42:
        mApplication = "4310-Multi-NDEF Mirror Fixed";
        break;
      case 0x43:
        mApplication = "4310-Multi-NDEF Mirror 6 Pin";
        break;
      case 0x44:
        mApplication = "4310-Multi-NDEF Mirror 8 Pin";
        break;
      case 0x4F:
        mApplication = "4310-Capacitive Touch Sensor by PSoc";
        break;
      case 0x50:
        mApplication = "TapIt Project";
        break;
      default:
        mApplication = "UNKNOWN";
        break;
    }
    switch (mBoardID) {
      case 0x10:
        mMCU = "STM32F0xx";
        break;
      case 0x11:
        mMCU = "STM8L15x";
        break;
      case 0x12:
        mMCU = "STM32F4xx";
        break;
      case 0x14:
        mMCU = "STM8L15x";
        break;
      case 0x20:
        mMCU = "C8051F30x";
        break;
      case 0x21:
        mMCU = "C8051F9xx";
        break;
      case 0x30:
        mMCU = "FRDM-KL2xx";
        break;
      case 0x40:
        mMCU = "CY8C4125PVI";
        break;
      case 0x70:
        mMCU = "430F2011";
        break;
      default:
        mMCU = "UNKNOWN";
        break;
    }
    // The version byte splits into 2, 3 and 3 bits, so 0x4B (01 001 011) gives 1.1.3.
    int major = (mVersion & 0xC0) >> 6;
    int minor = (mVersion & 0x38) >> 3;
    int mini = (mVersion & 0x07);
    mVersionString = major + "." + minor + "." + mini;
    
    txtApplication.setText("Application : " + mApplication + "(" + mAppID + ")");
    txtMCU.setText("MCU : " + mMCU + "(" + mBoardID + ")");
    txtVersion.setText("Version : " + mVersionString + "(" + mVersion + ")");
  }

  @Override
  protected void checkInfoBoard() {
    // Wait for get the MCU application information
    txtApplication.setText("Application : ");
    txtMCU.setText("MCU : ");
    txtVersion.setText("Version : ");
    // Waits 1 s, then 500 ms between reads, about 2 s of blocking in all on the thread that
    // delivers the tag intent; the order is board ID, then version, then application ID.
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    checkBoardID();
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    checkVersion();
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    checkAppID();
  }

  /**
   * A no-argument overload that binds the three labels; the calls inside it resolve to
   * Activity.findViewById(int).
   */
  private void findViewById() {
    txtApplication = (TextView) findViewById(R.id.txt_board_id);
    txtMCU = (TextView) findViewById(R.id.txt_board_type);
    txtVersion = (TextView) findViewById(R.id.txt_board_version);
  }
}
