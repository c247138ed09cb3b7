/*
 * Defines the result codes every port call returns and the kinds of received data handed to the
 * callback, plus a lookup that turns a code into readable text for logs.
 */
package com.epson.EpsonCom;

/**
 * Result codes and received data types of the port classes
 *
 */
public class EpsonCom
{
	public enum ERROR_CODE
	{
		SUCCESS,
		FAILED,
		TIMEOUT,
		NO_USB_DEVICE_FOUND,
		ERROR_OR_NO_ACCESS_PERMISSION,
		NO_ACCESS_GRANTED_BY_USER
	}

	/**
	 * NOTHING marks that no received block is waiting; ASB marks a status block in ReceivedData.
	 */
	public enum DATA_TYPE
	{
		NOTHING,
		ASB
	}


    // ====================================================================================
    /**
	Function
		Readable text of a result code.

	@param		code	EpsonCom.ERROR_CODE value

	@retval		String
		**/
	public static String getErrorText(ERROR_CODE code)
	{
		// A null code makes the switch throw NullPointerException; default returns the bare
		// constant name for any code without its own case.
		switch (code)
		{
			case SUCCESS:						return "SUCCESS";
			case FAILED:						return "FAILED: the operation failed";
			case TIMEOUT:						return "TIMEOUT: the device did not take the data in time";
			case NO_USB_DEVICE_FOUND:			return "NO_USB_DEVICE_FOUND: no such USB printer is attached";
			case ERROR_OR_NO_ACCESS_PERMISSION:	return "ERROR_OR_NO_ACCESS_PERMISSION: the USB device could not be opened";
			case NO_ACCESS_GRANTED_BY_USER:		return "NO_ACCESS_GRANTED_BY_USER: access to the USB device was not granted";
			default:							return code.name();
		}
	}
}
