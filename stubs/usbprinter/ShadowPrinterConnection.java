/*
 * Stand-in for the USB receipt printer, a device that can't be had here. It is a Robolectric shadow
 * of android.hardware.usb.UsbDeviceConnection (registered in robolectric.properties) that plays
 * the printer on its bulk endpoints: it keeps the bytes sent to the OUT endpoint (at most
 * acceptAtMost() bytes a transfer), and answers an IN read with the bytes queued by answer(); with
 * none queued the read times out and returns -1.
 * attach() builds a new printer's UsbDevice (vendor id 1208, interface 0 with one bulk OUT and one
 * bulk IN endpoint) and adds it to Robolectric's UsbManager.
 */
package usbprinter;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterConnection
{
	public static final String				DEVICE_NAME = "/dev/bus/usb/001/002";

	private static final Object				LOCK = new Object();
	private static final ByteArrayOutputStream	sent = new ByteArrayOutputStream();
	private static final ArrayDeque<Byte>	answers = new ArrayDeque<Byte>();
	private static int						accepting = Integer.MAX_VALUE;

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException
	{
		synchronized (LOCK)
		{
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				// An OUT transfer here never waits and ignores timeout, unlike a real
				// UsbDeviceConnection, whose bulkTransfer can block for up to timeout
				// milliseconds.
				int count = Math.min(length, accepting);
				sent.write(buffer, 0, count);
				return count;
			}
			if (answers.isEmpty())
			{
				LOCK.wait(timeout);
			}
			int count = Math.min(length, answers.size());
			for (int i = 0; i < count; i++)
			{
				buffer[i] = answers.poll();
			}
			return count > 0 ? count : -1;
		}
	}

	/** Queues bytes for the printer to send on its IN endpoint. */
	public static void answer(int... bytes)
	{
		synchronized (LOCK)
		{
			for (int b : bytes) { answers.add((byte) b); }
			LOCK.notifyAll();
		}
	}

	/** Makes the printer take at most this many bytes a transfer, as a slow printer does. */
	public static void acceptAtMost(int count)
	{
		synchronized (LOCK) { accepting = count; }
	}

	/** All the bytes the printer got on its OUT endpoint so far. */
	public static byte[] sent()
	{
		synchronized (LOCK) { return sent.toByteArray(); }
	}

	/** Attaches a new printer, which has got and queued nothing, to the context's UsbManager, with access granted. */
	public static UsbDevice attach(Context context)
	{
		synchronized (LOCK)
		{
			sent.reset();
			answers.clear();
			accepting = Integer.MAX_VALUE;
		}
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 1208, 1, 0, 0, 0, null, "Receipt printer", "1.0",
			new UsbConfiguration[] { configuration }, "0", false, false, false, false, false)
			.build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}
}
