/*
 * Carries the Android context and the USB device name that a port opens.
 */
package com.epson.EpsonCom;

import android.content.Context;

/**
 * The parameters a port is opened with.
 *
 */
public class EpsonComDeviceParameters
{
	public Context		ApplicationContext;
	/**
	 * The USB device name to open. Empty opens the first device with vendor id 1208.
	 */
	public String		PortName = "";
}
