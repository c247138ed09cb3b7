/*
 * Holds one received block and its type, which starts as NOTHING.
 */
package com.epson.EpsonCom;

/**
 * What the device sent, as handed to EpsonComCallback.
 *
 */
public class EpsonComCallbackInfo
{
	public EpsonCom.DATA_TYPE		ReceivedDataType = EpsonCom.DATA_TYPE.NOTHING;
	public byte[]					ReceivedData;
}
