/*
 * Holds the state that the concrete ports share and keeps ASB tracking. Outgoing data is scanned
 * for "GS a n" to set m_asbEnabled. Received bytes are then kept or dropped by saveData according
 * to that flag, and saveData moves one complete 4-byte block into m_callbackInfo.
 * afterCallbackAction clears the type again once the block has been handed over. So the flag must
 * be set by a write before status bytes arrive, or they are discarded.
 */
package com.epson.EpsonCom;

import java.util.Vector;

/**
 * Base class of the device ports: keeps the parameters, the last error and the caller's callback,
 * and reads the printer's Automatic Status Back (ASB) out of the received data.
 *
 */
public abstract class Port
{
	EpsonComDeviceParameters		m_deviceParameters;
	/**
	 * volatile so that an error set on one thread is seen on another.
	 */
	volatile EpsonCom.ERROR_CODE	m_Error = EpsonCom.ERROR_CODE.SUCCESS;
	/**
	 * Set by the caller to be handed received data; null hands nothing.
	 */
	EpsonComCallback				m_callback = null;
	/**
	 * One info object is reused for every block; saveData gives it a new array each time.
	 */
	EpsonComCallbackInfo			m_callbackInfo = new EpsonComCallbackInfo();
	/**
	 * Set by the last "GS a n" written: n not 0 turns ASB on, 0 turns it off.
	 */
	boolean							m_asbEnabled = false;

	/**
	 * ASB sends its status in blocks of this many bytes.
	 */
	static final int				ASB_BLOCK_SIZE = 4;


	/**
	 * Keeps the caller's parameters object itself, so later changes to it are seen by the port.
	 */
	Port(EpsonComDeviceParameters parms)
	{
		m_deviceParameters = parms;
	}

	abstract EpsonCom.ERROR_CODE openPort();
	abstract EpsonCom.ERROR_CODE closePort();
	abstract boolean isPortOpen();
	abstract EpsonCom.ERROR_CODE writeData(Vector<Byte> data);
	protected abstract EpsonCom.ERROR_CODE writeDataImmediately(Vector<Byte> data);


    // ====================================================================================
    /**
	Function
		Find "GS a n" (1D 61 n) in the data to be sent and keep whether ASB is now on.

	@param		data		--	The data to be written
		**/
	void parseOutgoingData(Vector<Byte> data)
	{
		// Stopping two bytes short keeps i + 2 in range. Every match overwrites the flag, so the
		// last "GS a n" in the data wins: 1D 61 FF 1D 61 00 leaves ASB off. A command split across
		// two writes is not seen.
		for (int i = 0; i + 2 < data.size(); i++)
		{
			// The Byte values unbox for the comparison. An n above 127 is a negative byte but
			// still not 0, so "GS a 255" turns ASB on.
			if (data.get(i) == 0x1D && data.get(i + 1) == 0x61)
			{
				m_asbEnabled = (data.get(i + 2) != 0);
			}
		}
	}


    // ====================================================================================
    /**
	Function
		Take one whole ASB block out of the received buffer into m_callbackInfo. Bytes past it stay
		for the next pass; while ASB is off, what arrived is dropped.

	@param		buffer		--	All the received data not yet taken
		**/
	void saveData(Vector<Byte> buffer)
	{
		if (!m_asbEnabled)
		{
			// While ASB is off everything is cleared, partial blocks included, so bytes received
			// then never join a later block.
			buffer.clear();
		}
		else if (buffer.size() >= ASB_BLOCK_SIZE)
		{
			// One block is taken per call. With 6 bytes buffered, the first 4 become the block and
			// 2 stay; with fewer than 4, neither the buffer nor m_callbackInfo changes.
			byte[] block = new byte[ASB_BLOCK_SIZE];
			for (int i = 0; i < ASB_BLOCK_SIZE; i++)
			{
				// remove(0) takes the oldest byte first and shifts the rest down.
				block[i] = buffer.remove(0);
			}
			m_callbackInfo.ReceivedData = block;
			m_callbackInfo.ReceivedDataType = EpsonCom.DATA_TYPE.ASB;
		}
	}


    // ====================================================================================
    /**
	Function
		The received data has been handed to the callback: report nothing until new data comes.

	@param		type		--	The type that was handed over
		**/
	void afterCallbackAction(EpsonCom.DATA_TYPE type)
	{
		// Only the type is reset; ReceivedData still holds the last block until the next one
		// replaces it.
		m_callbackInfo.ReceivedDataType = EpsonCom.DATA_TYPE.NOTHING;
	}
}
