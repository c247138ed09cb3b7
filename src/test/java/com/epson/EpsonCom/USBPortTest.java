/*
 * Runs USBPort against the shadow printer under Robolectric. The tests check that the confirm
 * command is sent on open and that queued and immediate writes arrive. They also cover a printer
 * that takes only part of each transfer, closing and reopening, and the failures for a missing
 * device or an unopened port. ASB blocks must reach the callback once each, split blocks must wait
 * for their rest, and data must be dropped while ASB is off. Each test attaches a fresh printer,
 * which clears what the previous one sent. It then drives the port and reads
 * ShadowPrinterConnection.sent() or the callbacks queue. stopWorker closes any port left open.
 */
package com.epson.EpsonCom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbprinter.ShadowPrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class USBPortTest
{
	/**
	 * GS a 0, which every test expects openPort to send first, so each sent() assertion starts
	 * with these three bytes.
	 */
	static final byte[] CONFIRM = { 0x1D, 0x61, 0x00 };

	USBPort port;
	/**
	 * A blocking queue, because the callback adds to it on the port's worker thread while the test
	 * polls on its own.
	 */
	final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	USBPort newPort(String portName)
	{
		EpsonComDeviceParameters parms = new EpsonComDeviceParameters();
		parms.ApplicationContext = RuntimeEnvironment.getApplication();
		parms.PortName = portName;
		port = new USBPort(parms);
		// Arrays.toString prints signed decimals, so block 14 00 00 0F is recorded as "ASB [20, 0,
		// 0, 15]".
		port.m_callback = info -> callbacks.add(info.ReceivedDataType + " " + Arrays.toString(info.ReceivedData));
		return port;
	}

	USBPort openPrinter()
	{
		ShadowPrinterConnection.attach(RuntimeEnvironment.getApplication());
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, newPort("").openPort());
		return port;
	}

	static byte[] awaitSent(int count) throws InterruptedException
	{
		// Polls every 50 ms up to 100 times, about 5 seconds. It returns whatever was sent even
		// when that is short of count, so the caller's assert shows the shortfall.
		for (int i = 0; i < 100 && ShadowPrinterConnection.sent().length < count; i++) { Thread.sleep(50); }
		return ShadowPrinterConnection.sent();
	}

	static Vector<Byte> escpos(String command)
	{
		return EpsonTools.convertEscposToBinary(command);
	}

	/**
	 * Closes a port a test left open so its worker does not run into the next test.
	 */
	@After
	public void stopWorker()
	{
		if (port != null && port.isPortOpen()) { port.closePort(); }
	}

	@Test
	public void openPortByNameSendsConfirmCommand() throws InterruptedException
	{
		ShadowPrinterConnection.attach(RuntimeEnvironment.getApplication());
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, newPort(ShadowPrinterConnection.DEVICE_NAME).openPort());
		assertTrue(port.isPortOpen());
		// The confirm may arrive after openPort returns, so the check waits for its 3 bytes.
		assertArrayEquals(CONFIRM, awaitSent(3));
	}

	@Test
	public void writeDataIsSentAfterConfirmAndEmptyDataSendsNothing()
	{
		openPrinter();
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.writeData(escpos("ESC @")));
		// An empty write still returns SUCCESS and adds no bytes.
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.writeData(new Vector<Byte>()));
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.closePort());
		// The check follows closePort with no waiting, so it expects queued data to be sent by the
		// time closePort returns.
		assertArrayEquals(new byte[] { 0x1D, 0x61, 0x00, 0x1B, 0x40 }, ShadowPrinterConnection.sent());
	}

	@Test
	public void slowPrinterGetsWholeWrite()
	{
		ShadowPrinterConnection.attach(RuntimeEnvironment.getApplication());
		// With at most 2 bytes a transfer, the 3-byte confirm takes 2 + 1 and the 4-byte write 2 +
		// 2. The expected 7 bytes mean the port must send the remainder of each partial transfer.
		ShadowPrinterConnection.acceptAtMost(2);
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, newPort("").openPort());
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.writeData(escpos("ESC @ Hi")));
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.closePort());
		assertArrayEquals(new byte[] { 0x1D, 0x61, 0x00, 0x1B, 0x40, 'H', 'i' }, ShadowPrinterConnection.sent());
	}

	@Test
	public void writeDataImmediatelySendsOnCallersThread() throws InterruptedException
	{
		openPrinter();
		// Waiting for the confirm first keeps it ahead of the cut in sent(). The check after the
		// immediate write does not wait, since the write is sent on the test's own thread.
		awaitSent(3);
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.writeDataImmediately(escpos("GS V 66 0")));
		assertArrayEquals(new byte[] { 0x1D, 0x61, 0x00, 0x1D, 0x56, 0x42, 0x00 }, ShadowPrinterConnection.sent());
	}

	@Test
	public void closePortClosesConnectionAndStopsWorker() throws InterruptedException
	{
		openPrinter();
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.closePort());
		assertFalse(port.isPortOpen());
		// m_Thread is the port's worker; it must have ended by the time closePort returns.
		assertFalse(port.m_Thread.isAlive());
		// Reopens the same port object to show that closePort leaves it reusable.
		assertEquals(EpsonCom.ERROR_CODE.SUCCESS, port.openPort());
		Thread.sleep(500);
		assertTrue(port.isPortOpen());
	}

	@Test
	public void missingDeviceAndPortNotOpenFail()
	{
		// No printer is attached yet, so opening fails, and a write to the unopened port returns
		// FAILED.
		assertEquals(EpsonCom.ERROR_CODE.NO_USB_DEVICE_FOUND, newPort("").openPort());
		assertEquals(EpsonCom.ERROR_CODE.FAILED, port.writeData(escpos("ESC @")));
		ShadowPrinterConnection.attach(RuntimeEnvironment.getApplication());
		// With a printer attached, a name that matches no device still fails, and nothing is sent.
		assertEquals(EpsonCom.ERROR_CODE.NO_USB_DEVICE_FOUND, newPort("/dev/bus/usb/009/009").openPort());
		assertEquals(0, ShadowPrinterConnection.sent().length);
	}

	@Test
	public void asbBlockReachesCallbackOnce() throws InterruptedException
	{
		openPrinter();
		port.writeData(escpos("GS a 255"));
		ShadowPrinterConnection.answer(0x14, 0x00, 0x00, 0x0F);
		assertEquals("ASB [20, 0, 0, 15]", callbacks.poll(5, TimeUnit.SECONDS));
		// A second poll comes back empty because the block is handed to the callback only once.
		assertNull(callbacks.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void asbOffDropsDataAndSplitBlockWaitsForRest() throws InterruptedException
	{
		openPrinter();
		// ASB is still off, so these 2 bytes are dropped; the sleep gives the worker time to read
		// them. Had they been kept, the first block would be [1, 2, 10, 11].
		ShadowPrinterConnection.answer(1, 2);
		Thread.sleep(500);
		port.writeData(escpos("GS a 1"));
		ShadowPrinterConnection.answer(10, 11, 12, 13, 14, 15);
		assertEquals("ASB [10, 11, 12, 13]", callbacks.poll(5, TimeUnit.SECONDS));
		// Bytes 14 and 15 are less than a block, so no callback follows until more arrive.
		assertNull(callbacks.poll(500, TimeUnit.MILLISECONDS));
		ShadowPrinterConnection.answer(16, 17);
		// The 2 bytes left from before join 16 and 17 to make the second block.
		assertEquals("ASB [14, 15, 16, 17]", callbacks.poll(5, TimeUnit.SECONDS));
		port.writeData(escpos("GS a 0"));
		ShadowPrinterConnection.answer(20, 21, 22, 23);
		// After "GS a 0" turns ASB off, a full 4-byte answer is dropped and no callback comes.
		assertNull(callbacks.poll(500, TimeUnit.MILLISECONDS));
	}
}
