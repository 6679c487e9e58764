/*
 * Drives a USB barcode reader whose vendor and product ids are both 273. scan() marks a decode as
 * running and calls initUsb(true), which finds the device, asks for permission if it lacks it,
 * claims interface index 1 and picks its interrupt-in endpoint. It then starts UsbReadThread and
 * sends a vendor control request. The thread polls that endpoint and compares each 8-byte read
 * with the three command patterns. It reports through the Notifications callbacks, which only fire
 * after setupActions. The volatile isDecoding flag is shared between the caller and the thread; it
 * blocks repeat scans and is cleared when setup fails or polling ends.
 */
package com.melmetor.scankeysdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public class BarcodeReader {
	
	/**
	 * The read thread calls these callbacks. initUsb also calls onFinish on the caller's thread
	 * when no usable device is found or an exception is thrown.
	 */
	public interface Notifications {
		public void onInput();
		public void onError();
		public void onFinish();
	}
	private static final String ACTION_USB_PERMISSION = "OTG1";
	/**
	 * Volatile because the read thread clears it while scan() and isDecoding() read it on another
	 * thread.
	 */
	volatile boolean isDecoding = false;
	UsbManager usbManager;
	UsbDevice usbDevice;
	UsbInterface Interface1,Interface2;
	UsbEndpoint epControl;
	UsbEndpoint epIntIn;
	UsbEndpoint epIntOut;
	UsbEndpoint epBulkOut;
	UsbEndpoint epBulkIn;
	UsbDeviceConnection conn = null;
	/**
	 * Set only after a successful claim; both the vendor request and the polling loop use this
	 * connection.
	 */
	UsbDeviceConnection myDeviceConnection;
	Notifications actions;
        boolean hasActions = false;
	/**
	 * Same length as the command patterns; Arrays.equals compares all 8 bytes, so a read matches a
	 * pattern only when every byte is equal.
	 */
	byte[] recvBuffer = new byte[8];
	static byte[] READ_OK = {0x52, 0x65, 0x61, 0x64, 0x20, 0x4f, 0x4b, 0x21};
	static byte[] TRANSNOW = {0x54, 0x52, 0x41, 0x4E, 0x53, 0x4e, 0x4f, 0x57};
	static byte[] BUZZERON = {0x42, 0x55, 0x5A, 0x5A, 0x45, 0x52, 0x4F, 0x4E};
        static String TAG2 = "SDK";
	UsbReadThread usbReadThread = null;
	Context context = null;
	
	
	/**
	 * Runs the polling loop once; the thread ends when the loop returns.
	 */
	public class UsbReadThread extends Thread {
	    @Override
	    public void run() {
	        receiveMessageFromEndpoint_poll();
	        Log.d(TAG2, "usb usbReadThread closed");
	    }
	}
	
	public BarcodeReader(Context _context) {
		context = _context;
	}
	
	public void setupActions(Notifications _actions) {
		actions = _actions;
                hasActions = true;
	}
        
	/**
	 * Returns true once the interface is claimed and an interrupt-in endpoint exists. With
	 * alsoScan false it neither asks for permission nor starts the read thread, and closes the
	 * connection again.
	 */
	public boolean initUsb(boolean alsoScan) {
		Log.d(TAG2, "init usb action");
		try
		{
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			// get usb device
			for (UsbDevice device : deviceList.values()) {
				Log.i(TAG2, "vid:" + device.getVendorId() + "   pid:" + device.getProductId() + "   " + device.getDeviceName());
				if(273 == device.getVendorId() && 273 == device.getProductId()) {
					usbDevice = device;

					// check usb device permission
					if(!usbManager.hasPermission(usbDevice)) {
						isDecoding = false;
                                		if (alsoScan) {
                                    			Intent t = new Intent(ACTION_USB_PERMISSION);
                                    			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, t, PendingIntent.FLAG_UPDATE_CURRENT);
                                    			usbManager.requestPermission(usbDevice, mPermissionIntent);
                                		}
						// Nothing is claimed without permission, so the check after the loop
						// fails.
						continue;
					}

					// Initialize Interface...
					if(!getDeviceInterface()) {
						isDecoding = false;
						return false;
					}

					// Open Interface...
					if(!openInterface(Interface2)) {
						isDecoding = false;
						return false;
					}

					// Assign Endpoint...
					if(assignEndpoint(Interface2) == null) {
						isDecoding = false;
						return false;
					}

                        		// With alsoScan false the freshly claimed connection is closed at
                        		// once, so the call only checks that the device can be set up.
                        		if (alsoScan) {
						// start usb read thread
						usbReadThread = new UsbReadThread();
						usbReadThread.start();

						// vendor control request to the reader
						myDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0x00, 2, 0, null, 0, 0);
                        		} else {
						myDeviceConnection.close();
                        		}
					return true;
				}				
			}
			
			// Reached when the loop set nothing up; it succeeds only if usbDevice, from this or an
			// earlier call, is still attached and now has permission. Otherwise onFinish is
			// reported.
			if (usbDevice != null && deviceList.containsValue(usbDevice) && usbManager.hasPermission(usbDevice)) {
				return true;
			}
			onFinish();
			isDecoding = false;
			Log.e(TAG2, "no device");
			return false;
		}
		catch (Exception e)
		{
			onFinish();
			isDecoding = false;
			e.printStackTrace();		
			Log.e(TAG2, "device error");
			return false;
		}
	}
	
	/**
	 * Returns at once while a decode is running; the result of initUsb is dropped, so callers
	 * learn the outcome only from the callbacks.
	 */
	public void scan() {		
		
		if (isDecoding) return;
		isDecoding = true;
		initUsb(true);
		
	}
	
	public boolean isDecoding() {
		return isDecoding;
	}
	
	
	private boolean getDeviceInterface(){
		
		if(usbDevice != null) {
			Log.i(TAG2, "interfaceCounts : " + usbDevice.getInterfaceCount());
			for(int i=0; i<usbDevice.getInterfaceCount(); i++) {
				
				UsbInterface ui = usbDevice.getInterface(i);

				if(i==0)
					Interface1 = ui;
				if(i==1)
					Interface2 = ui;
			} 
		}else{
			Log.e(TAG2, "\u672a\u9023\u7dda\u88dd\u7f6e\uff01");
			return false;
		}
		return true;
	}
	// Open Interface
	public boolean openInterface(UsbInterface mInterface){
		if (mInterface != null){
			conn = usbManager.openDevice(usbDevice);
			if (conn == null){
				return false;
			}

			if (conn.claimInterface(mInterface, true)){
				myDeviceConnection = conn;
				Log.d(TAG2, "\u958b\u555f\u4ecb\u9762\u6210\u529f\uff01");
				return true;
			}else{
				Log.d(TAG2, "Cannot Claim Interface\u3002");
				conn.close();
			}
		}
		return false;
	}
	
        
	/**
	 * All five endpoint fields are cleared first so none survives from an earlier setup; if
	 * several endpoints share a kind and direction, the last one wins.
	 */
	private UsbEndpoint assignEndpoint(UsbInterface mInterface){
		epIntIn = null;
		epIntOut = null;
		epControl = null;
		epBulkIn = null;
		epBulkOut = null;
		
		for (int i=0; i<mInterface.getEndpointCount(); i++){
			UsbEndpoint ep = mInterface.getEndpoint(i);
			// The else belongs to the direction test, so any bulk endpoint that is not OUT is
			// stored as bulk-in.
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT)	
					epBulkOut = ep;
				else
					epBulkIn = ep;
			
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL)
				epControl = ep;
			
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT )
					epIntOut = ep;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN )
					epIntIn = ep;
			}
		}
		if (epIntIn == null){
			Log.d(TAG2, "\u7aef\u9ede\u6709\u554f\u984c");
			return null;
		}else{
			Log.d(TAG2, "\u6210\u529f\u53d6\u5f97\u7aef\u9ede");
			return epIntIn;
		}
	}
        
        
	/**
	 * Each pass makes one 8-byte read with a 300 ms timeout and then sleeps 100 ms. TRANSNOW
	 * resets cnt, so 31 passes in a row without it end the session: at least 3.1 s and at most
	 * 12.4 s.
	 */
	private boolean receiveMessageFromEndpoint_poll() { 
		if (epIntIn != null) {
			int cnt=0;
			boolean isBuzz = false;
			while(true) {
				cnt++;
				recvBuffer[0] = 0;
				recvBuffer[1] = 0;
				int inMax = 8;
				// 300 ms timeout
				int recvLen = myDeviceConnection.bulkTransfer(epIntIn, recvBuffer, inMax, 300);
				if (recvLen >= 0){
					if(Arrays.equals(recvBuffer,TRANSNOW)) {
						Log.d(TAG2, "cmd TRANS");
						cnt = 0;
					} else if(Arrays.equals(recvBuffer,BUZZERON)) {
						Log.d(TAG2, "cmd BUZZ");
						isBuzz = true;
						onInput();
					} else {
						if(Arrays.equals(recvBuffer,READ_OK))
						{
							Log.d(TAG2, "cmd READ_OK");
							if (!isBuzz) {
								onInput();
							}
						} else {
							Log.d(TAG2, "cmd No input");
						}
						// finished;
						onFinish();
						myDeviceConnection.close();
						isDecoding = false;
						return false;
					}
				}
					
				if(cnt>30) {		
					myDeviceConnection.close();
					onFinish();
					onError();
					isDecoding = false;
					return false;
				}
				// An interrupt is only printed and polling continues, so interrupting this thread
				// does not stop it.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	    return false;
	}
        
        
        /**
         * These three wrappers skip the call when no Notifications object has been set.
         */
        private void onError() {
		if (hasActions) {
			actions.onError();
		}
        }
          
        private void onInput() {
            if (hasActions)
                actions.onInput();
        }
        
        private void onFinish() {
            Log.d(TAG2, "calling callback onfinish");
            if (hasActions)
                actions.onFinish();
        }

        
}
