package com.gallatec.iwencin;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The thermometer's reading: (250 + raw) / 10 °C, from NFC and USB, spikes of 50 held back once. */
@RunWith(RobolectricTestRunner.class)
public class MainHandlerObjectTest {

	private static String show(int what, Object reading) {
		mainHandlerObject.mainHandler.sendMessage(Message.obtain(null, what, reading));
		ShadowLooper.idleMainLooper();
		return Main.temperatureView.getText().toString();
	}

	@Test
	public void readingsFromNfcAndUsbShowTheirTemperature() {
		Robolectric.buildActivity(Main.class).setup();
		// Raw 200 is a negative byte and must read as unsigned.
		assertEquals("45.0°C", show(MyApp.ACTION_NFCRECEIVEDATA, new byte[] { 0x1A, (byte) 200 }));
		assertEquals("43.0°C", show(MyApp.ACTION_NFCRECEIVEDATA, new byte[] { 0x1A, (byte) 180 }));
		// 60 away from the last reading: held back once, then shown.
		assertEquals("43.0°C", show(MyApp.ACTION_USBRECEIVERDATA, 120.0));
		assertEquals("37.0°C", show(MyApp.ACTION_USBRECEIVERDATA, 120.0));
		assertEquals("38.0°C", show(MyApp.ACTION_USBRECEIVERDATA, 130.0));
	}
}
