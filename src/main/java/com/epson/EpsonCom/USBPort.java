package com.epson.EpsonCom;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class for working with an Epson ESCPOS device over a USB connection
 *
 */
public class USBPort extends Port 
{
	UsbManager						m_usbManager;
	HashMap<String, UsbDevice> 		m_usbDeviceList;
	UsbDevice						m_USBDevice = null;
	UsbInterface					m_USBInterface;
	UsbEndpoint						m_sendEndpoint;
	UsbEndpoint						m_receiveEndpoint;
	UsbDeviceConnection				m_connection;
    Context 	    				m_context;
    Thread 		    				m_Thread;
    volatile Exception    			m_Exception = null;
    volatile boolean	    		m_USBThreadRunning = false;
    volatile Boolean				m_CloseFlag = false;
    volatile Boolean				m_SendFlag = false;
    byte[]							m_SendData;
    int								m_bytesAvailable = 0;
    byte[]							m_receiveData;
    /**
     * This starts with room for 4096 bytes and grows in steps of 1024.
     */
    Vector<Byte> 					m_receiveBuffer = new Vector<Byte>(2048 * 2, 1024);
    
    
    // ====================================================================================
    /**
	Function
		The USBPort constructor.
		
	@param		parms	EpsonComDeviceParameters instance
	
	**/
    USBPort(EpsonComDeviceParameters parms)
    {
        super(parms);
        // One bulk read fills at most this 1024-byte array.
        m_receiveData = new byte[1024];
		m_context = m_deviceParameters.ApplicationContext;
		Log.d("USBPort", "Creating UsbManager...");
		m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
		Log.d("USBPort", "Done creating UsbManager.");
    }
    
    
    // ====================================================================================
    /**
	Function
		Open device connection.
		
	@retval		EpsonCom.ERROR_CODE value		**/
    @Override EpsonCom.ERROR_CODE openPort()
    {
    	Log.d("USBPort", "------- openPort method -------");
    	String errorString;
    	EpsonCom.ERROR_CODE retval = EpsonCom.ERROR_CODE.SUCCESS;

        m_USBDevice = null;		// Reset for multiple opens and closes from within the same activity 
        m_SendData = null;		// Reset for multiple opens and closes from within the same activity
        m_receiveData = new byte[1024]; 	// Reset for multiple opens and closes from within the same activity
        m_receiveBuffer.clear(); // Reset for multiple opens and closes from within the same activity
        m_SendFlag = false;		// Reset for multiple opens and closes from within the same activity
        m_bytesAvailable = 0;	// Reset for multiple opens and closes from within the same activity
        Log.d("USBPort", "Buffers cleared");
        
        Log.d("USBPort", "PortName='" + m_deviceParameters.PortName + "'");
		// The map is keyed by device name, so a non-empty PortName must match that key exactly.
		m_usbDeviceList = m_usbManager.getDeviceList();
		if (m_deviceParameters.PortName.equals(""))
		{
			// No PortName specified, so just look for first vendor 1208
			Log.d("USBPort", "PortName is empty. Trying to find EPSON device...");
			Iterator<UsbDevice> deviceIterator = m_usbDeviceList.values().iterator();
			while(deviceIterator.hasNext())
			{
				UsbDevice dev = deviceIterator.next();
				if (dev.getVendorId() == 1208) 
				{
					m_USBDevice = dev;
					break;
				}
			}
		}
		else 
		{
			Log.d("USBPort", "PortName not empty. Trying to open it...");
			m_USBDevice = m_usbDeviceList.get(m_deviceParameters.PortName);
		}
		if (m_USBDevice != null)
		{
			Log.d("USBPort", "Vendor ID: " + m_USBDevice.getVendorId());
			Log.d("USBPort", "Product ID: " + m_USBDevice.getProductId());
			retval = connectToDevice(m_USBDevice);
		    errorString = EpsonCom.getErrorText(retval);
		    Log.d("USBPort", "connectToDevice returned " + errorString);
		}
		else
		{
			retval = EpsonCom.ERROR_CODE.NO_USB_DEVICE_FOUND;
			Log.d("USBPort", "No device selected or found");
		}
		
    	return retval;
    }
    
    
    // ====================================================================================
    /**
	Function
		Make connections to USB device, start communications loop in a thread.
		
	@param		device	UsbDevice instance
		
	@retval		EpsonCom.ERROR_CODE value
	
		**/
    private EpsonCom.ERROR_CODE connectToDevice(UsbDevice device)
    {
        m_Exception = null;
        // These are cleared before the thread starts because the wait loop below reads them to
        // decide whether setup failed.
        m_Error = EpsonCom.ERROR_CODE.SUCCESS;
    	Log.d("USBPort", "------- connectToDevice method -------");
        // All setup and the send/receive loop run on this worker thread. writeData hands it one
        // buffer at a time through m_SendData and m_SendFlag, and the loop closes the connection
        // itself when m_CloseFlag is set.
        m_Thread = new Thread(new Runnable() 
        {
            @Override
            public void run()
            {
            	Log.d("USBPort", "Thread started");
            	int i;
            	String message;
            	
            	// Claim a USB connection and get interfaces
            	Log.d("USBPort", "m_USBDevice==null? " + Boolean.toString(m_USBDevice==null));
            	try
            	{
                	// Only interface 0 is used. Every endpoint that is not OUT is treated as
                	// receive, and the last one of each direction wins.
                	m_USBInterface = m_USBDevice.getInterface(0);
                	Log.d("USBPort", "m_USBInterface==null? " + Boolean.toString(m_USBInterface==null));
    				int epCount = m_USBInterface.getEndpointCount(); 
    				Log.d("USBPort", "epCount=" + Integer.toString(epCount));
    			
						message = Integer.toString(epCount) + " endpoints: ";
	    				for (i=0; i < epCount; i++) 
	    				{
	    					message += Integer.toString(i) + "-";
	    					if (m_USBInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
	    					{
	    						message += "out";
	    						m_sendEndpoint = m_USBInterface.getEndpoint(i);
	    						Log.d("USBPort", "m_sendEndpoint==null? " + Boolean.toString(m_sendEndpoint==null));
	    					}
	    					else
	    					{
	    						message += "in";
	    						m_receiveEndpoint = m_USBInterface.getEndpoint(i);
	    						Log.d("USBPort", "m_receiveEndpoint==null? " + Boolean.toString(m_receiveEndpoint==null));
	    					}
	    					message += " ";
	    				}
	    				Log.d("USBPort", message);

                m_connection = m_usbManager.openDevice(m_USBDevice);
		    	Log.d("USBPort", "m_connection==null? " + Boolean.toString(m_connection==null));
                if (m_connection == null)
                {
                	// Error or no permission to access port
                	Log.d("USBPort", "Error or no permission to access the port");
                	m_Error = EpsonCom.ERROR_CODE.ERROR_OR_NO_ACCESS_PERMISSION;
                }
                else
                {
                	// Passing true forces the claim, detaching a kernel driver if one holds the
                	// interface.
                	m_connection.claimInterface(m_USBInterface, true);
                }
            	}
            	catch (SecurityException e)
            	{
            		m_Exception = e;
            		Log.d("USBPort", "Exception in connectToDevice: " + e.toString());
            		// A SecurityException from opening or claiming is reported as the user not
            		// granting access.
            		m_Error = EpsonCom.ERROR_CODE.NO_ACCESS_GRANTED_BY_USER;
            	}
            	catch (Exception e)
            	{
            		m_Exception = e;
            		Log.d("USBPort", "Exception in connectToDevice: " + e.toString());
            		m_Error = EpsonCom.ERROR_CODE.FAILED;
            	}
            	if (m_Exception == null && m_Error == EpsonCom.ERROR_CODE.SUCCESS)
                {
	            	// Start transfer loop
	        		Log.d("USBPort", "Starting communication loop");
	            	// This is cleared here so the caller's wait ends only after a complete pass,
	            	// not when the loop is merely entered.
	            	m_USBThreadRunning = false;
	        		m_CloseFlag = false;
	        		
	        		// Transfer and Receive Data loop, runs until CloseFlag is set
	        		while(m_CloseFlag == false)
	        		{
	        			try
	        			{
		        			// Main thread set m_SendFlag, so begin sending data
		        			if (m_SendFlag == true)
		        			{
	        					// Send data
		        				try
		        				{
		        					Log.d("USBPort", "Sending data: " + Integer.toString(m_SendData.length));
		        					int sentCount = m_connection.bulkTransfer(m_sendEndpoint, m_SendData, m_SendData.length, 100);
		        					// The flag is cleared only once the whole buffer is taken. What a
		        					// short transfer leaves, or the same buffer after a negative result
		        					// or an exception, is retried on the next pass.
		        					if (sentCount == m_SendData.length) { m_SendFlag = false; } // Signal to main thread that data has been sent
		        					else if (sentCount > 0) { m_SendData = Arrays.copyOfRange(m_SendData, sentCount, m_SendData.length); }
		        				}
		        				catch (Exception e)
		        				{
		        					Log.d("USBPort", "Exception occured in send data part of run loop: " + e.toString() + " - " + e.getMessage());
		        				}
		        			}
		        			
		        			// Look for receive data
		        			try
		        			{
		        				m_receiveData[0] = 0;
		        				// With a 200 ms timeout, a zero or negative count (timeout or
		        				// error) adds nothing. At most 1024 bytes arrive per read.
		        				int receiveCount = m_connection.bulkTransfer(m_receiveEndpoint, m_receiveData, m_receiveData.length, 200);
			        			if (receiveCount > 0)
			        			{
			        				Log.d("USBPort", "Receiving data: " + Integer.toString(receiveCount) + " bytes");
			        				for (i=0; i < receiveCount; i++) { m_receiveBuffer.add(m_receiveData[i]); }
			        				// saveData gets the whole accumulated buffer, not just the
			        				// bytes from this read.
			        				saveData(m_receiveBuffer);
			        				
			        	            // The callback and afterCallbackAction run on this worker
			        	            // thread, and only when the received type is not NOTHING.
			        	            if (m_callbackInfo.ReceivedDataType != EpsonCom.DATA_TYPE.NOTHING)
			        	            {
			        	                if (m_callback != null)
			        	                {
			        	                    m_callback.CallbackMethod(m_callbackInfo);
			        	                }
			        	                afterCallbackAction(m_callbackInfo.ReceivedDataType);
			        	            }
			        			}
			        			Thread.sleep(30);
		        			}
		        			catch (Exception e)
		        			{
		        				Log.d("USBPort", "Exception occured in receive data part of run loop: " + e.toString() + " - " + e.getMessage());
		        			}
		        			
		        			// Loop has been entered successfully
		        			m_USBThreadRunning = true;

	        			}
	        			catch (Exception e)
	        			{
	        				// Only an exception outside the inner handlers stops the loop. It is
	        				// then recorded as FAILED and the port is released below.
	        				Log.d("USBPort", "Exception occured in run loop: " + e.getMessage());
	        				m_Exception = e;
	        				m_CloseFlag = true;
	        				m_Error = EpsonCom.ERROR_CODE.FAILED;
	        			}
	        			
	        		} // end while(m_CloseFlag == false)
		        	
		        	// Close port here from within our thread
		        	Log.d("USBPort", "Closing USB port");
	            	try
	            	{
	            		m_connection.releaseInterface(m_USBInterface);
	            		m_connection.close();
	            		m_connection = null;
	            	}
	            	catch(Exception e) { }

	        		// Exit loop
	        		m_USBThreadRunning = false;
	        		
	            } // end if (m_Exception == null && m_Error == SUCCESS)
            	
            } // end public void run()
            
        }); // end m_Thread = new Thread(new Runnable(){...
        
        
        // Actually start thread
        m_Thread.start();
        
        // Wait while loop starts up in thread
        try { Thread.sleep(50); } catch (Exception e) { }
        // The caller blocks until the worker finishes one full loop pass or setup records an
        // error. One pass can take about 230 ms (a 200 ms receive timeout plus a 30 ms sleep),
        // checked in 50 ms steps.
        while (m_USBThreadRunning == false && m_Exception == null && m_Error == EpsonCom.ERROR_CODE.SUCCESS)
        {
        	try { Thread.sleep(50); } catch (Exception e) { }
        }

        // This command is queued through writeData, so the worker sends it on its next pass. It is
        // skipped when setup failed.
        if (m_USBThreadRunning)
        {
        	// After the connection is opened, send a command to the device to confirm it
    		String command = "GS a 0";
    		Vector<Byte> binaryData = EpsonTools.convertEscposToBinary(command);
    		writeData(binaryData);
        }
    	
    	return m_Error;
    }
    
    
    // ====================================================================================
    /**
	Function
		Close the device communication and clean up thread.
		
	@retval		EpsonCom.ERROR_CODE value
		**/
    @Override EpsonCom.ERROR_CODE closePort()
    {
    	EpsonCom.ERROR_CODE retval = EpsonCom.ERROR_CODE.SUCCESS;
    	Date TimeoutDate;
        Date NowDate;

        Log.d("USBPort", "------- closePort method -------");
        
        // Give time for any data transactions to finish
        NowDate = new Date();
        TimeoutDate = new Date(NowDate.getTime() + 2000); // Try for 2 seconds
        // This waits up to 2 s for a queued send to be taken. If it runs out, TIMEOUT is returned
        // and the connection and loop stay open.
        while ((m_SendFlag == true || m_bytesAvailable > 0) && NowDate.before(TimeoutDate))
        {
        	try {Thread.sleep(50);} catch(Exception e){}
        	NowDate = new Date();
        }
        if (NowDate.before(TimeoutDate))
        {
        	try
        	{
        		// The worker leaves its loop at the close flag and releases and closes the connection
        		// itself. Joining it means no transfer is running on a closed connection and no old
        		// worker closes the connection of a later openPort.
        		m_CloseFlag = true;
        		m_Thread.join();
        	}
        	catch(Exception e)
        	{
        		retval = EpsonCom.ERROR_CODE.FAILED;
        	}
        }
        else
        {
            retval = EpsonCom.ERROR_CODE.TIMEOUT;
        }
        
    	return retval;
    }
    
    
    // ====================================================================================
    /** 
	Function
		Check if device communication is open and configured.
		
	@retval		boolean (true -- configured and opened, false -- not)

		**/
    @Override boolean isPortOpen()
    {
    	boolean retval = true;
    	
    	// The endpoints are never cleared on close, so after closing, this rests on m_connection
    	// alone.
    	if ((m_connection != null) &&
    		(m_sendEndpoint != null) &&
    		(m_receiveEndpoint != null))
    	{
    		retval = true;
    	}
    	else
    	{
    		retval = false;
    	}

    	return retval;
    }
    
    
    // ====================================================================================
    /** 
	Function
		Write data out to the port (queue into send loop).
	
	@param		data		--	The data to be written
	@retval		EpsonCom.ERROR_CODE value
		**/
    @Override EpsonCom.ERROR_CODE writeData(Vector<Byte> data)
    {
    	EpsonCom.ERROR_CODE retval = EpsonCom.ERROR_CODE.SUCCESS;
        Date NowDate;
        Date TimeoutDate;
        
        // Null or empty data returns SUCCESS without sending anything or parsing it.
        if ((data != null) && (data.size() > 0))
        {
	        // Parse for commands before writing the data
	        parseOutgoingData(data);
	    	if ((m_connection != null) && (m_sendEndpoint != null))
	    	{
		        // Give time for any data transactions to finish
		        NowDate = new Date();
		        TimeoutDate = new Date(NowDate.getTime() + 3000); // Try for 3 seconds
		        // Only one buffer can be pending. This waits up to 3 s for the worker to take the
		        // previous one and returns TIMEOUT without queuing if it does not.
		        while (m_SendFlag == true && NowDate.before(TimeoutDate))
		        {
		        	try {Thread.sleep(50);} catch(InterruptedException e){}
		        	NowDate = new Date();
		        }
		        if (NowDate.before(TimeoutDate))
		        {
		        	// Setup byte array and wait for data to be sent by run thread and set flag to false
		        	m_SendData = new byte[data.size()];
		        	if (data.size() > 0)
		        	{
		            	for (int i=0; i < data.size(); i++)
		            	{
		            		m_SendData[i] = data.get(i);
		            	}
		            	m_SendFlag = true;
		        	}
		        }
		        else
		        {
		            retval = EpsonCom.ERROR_CODE.TIMEOUT;
		        }
	    	}
	        else
	        {
	        	retval = EpsonCom.ERROR_CODE.FAILED;
	        }
        }
    	
    	return retval;
    }
    
    // ====================================================================================
    /**writeDataImmediately
	Function
		Write data out to the port immediately (not queued into send loop).
	
	@param		data		--	The data to be written
	@retval		EpsonCom.ERROR_CODE value
		**/
    @Override protected EpsonCom.ERROR_CODE writeDataImmediately(Vector<Byte> data) 
    {
    	EpsonCom.ERROR_CODE retval = EpsonCom.ERROR_CODE.SUCCESS;
    	
        if ((data != null) && (data.size() > 0))
        {
        	byte[] sendData = new byte[data.size()];
	        	
	    	if (data.size() > 0)
	    	{
	        	for (int i=0; i < data.size(); i++)
	        	{
	        		sendData[i] = data.get(i);
	        	}
	    	}
    	
	    	try
	    	{
				// This sends on the caller's thread, outside the worker's queue, with a 100 ms
				// timeout. An exception, or a transfer that does not take all the data, is FAILED.
				if (m_connection.bulkTransfer(m_sendEndpoint, sendData, sendData.length, 100) != sendData.length)
				{
					retval = EpsonCom.ERROR_CODE.FAILED;
				}
	    	}
	    	catch(Exception e)
	    	{
	        	Log.d("USBPort", "Exception occured while sending data immediately: " + e.getMessage());
				retval = EpsonCom.ERROR_CODE.FAILED;
			}
        }
     
    	return retval;
    }

    
} // end class USBPort
