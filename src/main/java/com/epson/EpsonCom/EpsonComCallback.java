/*
 * Lets a caller receive each block of device data through CallbackMethod.
 */
package com.epson.EpsonCom;

/**
 * Implemented by the caller to be handed the data the device sends. Set it in the port's
 * m_callback; it runs on the port's worker thread.
 *
 */
public interface EpsonComCallback
{
	void CallbackMethod(EpsonComCallbackInfo info);
}
