/*
 * Opens a USBPort on the shadow printer and writes four ESC/POS commands through the queue. It
 * then feeds back one ASB status block and waits for the callback, sends a cut with
 * writeDataImmediately, closes, and prints every result code and the bytes the printer got. The
 * callback runs on the port's worker thread, so the latch carries its arrival back to the test
 * thread. "GS a 255" must be written before answer(), or the status bytes are dropped rather than
 * reported.
 */
package com.epson.EpsonCom;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import usbprinter.ShadowPrinterConnection;

/**
 * Example caller: opens the stand-in printer, writes ESC/POS commands, receives one status block
 * and closes. Run it with: mvn -q test -Dtest=UsbPortExample
 *
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPortExample
{
	@Test
	public void run() throws InterruptedException
	{
		Context context = RuntimeEnvironment.getApplication();
		// attach empties the shadow's sent and queued bytes and registers a printer with vendor id
		// 1208, so openPort with the default empty PortName finds it.
		ShadowPrinterConnection.attach(context);

		EpsonComDeviceParameters parms = new EpsonComDeviceParameters();
		parms.ApplicationContext = context;
		USBPort port = new USBPort(parms);
		// A count of 1 releases await on the first callback; await's boolean result is ignored, so
		// a missing callback shows only as an absent "callback:" line after 5 seconds.
		final CountDownLatch received = new CountDownLatch(1);
		port.m_callback = new EpsonComCallback()
		{
			@Override
			public void CallbackMethod(EpsonComCallbackInfo info)
			{
				System.out.println("callback: " + info.ReceivedDataType + " " + hex(info.ReceivedData));
				received.countDown();
			}
		};

		System.out.println("openPort: " + EpsonCom.getErrorText(port.openPort()));
		// "GS a 255" converts to 1D 61 FF, whose nonzero last byte turns ASB on in
		// Port.parseOutgoingData.
		for (String command : new String[] { "ESC @", "Hello", "LF", "GS a 255" })
		{
			System.out.println("writeData(" + command + "): "
				+ EpsonCom.getErrorText(port.writeData(EpsonTools.convertEscposToBinary(command))));
		}
		// The printer answers with a 4-byte status block, now that ASB is on.
		ShadowPrinterConnection.answer(0x14, 0x00, 0x00, 0x0F);
		received.await(5, TimeUnit.SECONDS);
		// writeDataImmediately bypasses the queue: give the worker a pass to send what is queued.
		Thread.sleep(300);
		System.out.println("writeDataImmediately(GS V 66 0): "
			+ EpsonCom.getErrorText(port.writeDataImmediately(EpsonTools.convertEscposToBinary("GS V 66 0"))));
		System.out.println("closePort: " + EpsonCom.getErrorText(port.closePort()));
		System.out.println("printer got: " + hex(ShadowPrinterConnection.sent()));
	}

	/**
	 * %02X on a Byte formats negatives as unsigned, so (byte) 0xFF prints "FF"; the trailing space
	 * is trimmed, and an empty array gives "".
	 */
	static String hex(byte[] bytes)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) { text.append(String.format("%02X ", b)); }
		return text.toString().trim();
	}
}
