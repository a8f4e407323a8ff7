package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB thermometer: a CH340 USB-serial chip (vendor 0x1A86, product 0x7523) with
 * one vendor interface, a bulk IN and a bulk OUT endpoint, attached to Robolectric's UsbManager
 * with permission granted. The bytes send() queues come out of its bulk IN endpoint, one raw
 * reading per byte (shown as (250 + raw) / 10 degrees).
 *
 * Robolectric 4.18.1's ShadowUsbDeviceConnection.bulkTransfer only writes (its incoming data
 * reaches UsbRequest alone), so the Connection shadow below, registered for the run
 * (robolectric.properties: shadows=standin.UsbThermometer$Connection), answers bulk IN reads.
 */
public class UsbThermometer {
	private static final LinkedBlockingQueue<Byte> incoming = new LinkedBlockingQueue<Byte>();

	public final UsbDevice device;

	public UsbThermometer(Context context) {
		UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
		serial.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
		configuration.setInterfaces(new Parcelable[] { serial });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
				null, "USB2.0-Serial", "2.54", new UsbConfiguration[] { configuration }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		incoming.clear();
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/** Bytes the thermometer sends; the driver's next reads get them. */
	public void send(byte[] bytes) {
		for (byte b : bytes)
			incoming.add(b);
	}

	/** Bulk IN reads what the thermometer sent: up to length bytes, or -1 when none came within the timeout. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() != UsbConstants.USB_DIR_IN)
				return super.bulkTransfer(endpoint, buffer, length, timeout);
			try {
				Byte b = incoming.poll(timeout, TimeUnit.MILLISECONDS);
				int count = 0;
				while (b != null) {
					buffer[count++] = b;
					b = count < length ? incoming.poll() : null;
				}
				return count > 0 ? count : -1;
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}
}
