/*
 * Builds one request packet by appending property entries to a reusable 128-byte buffer, hands it
 * to the caller's Callbacks through an Android Handler, and reports failure if no completion
 * arrives within 10 seconds. Callers run startRequest, then setRequestProperty per entry, then
 * sendRequest. sendRequestContinue cancels the timeout, and sendRequestCompleted cancels it and
 * signals completion.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;

import com.velmeno.smartwear.bluetooth.spp.library.SppPacket;

public class SmartDeviceRequest {

	private static final String TAG = "SmartDeviceRequest";
	private static final boolean DEBUG = false;

	private static final int WAIT_COMPLETED_DURATION = 10000;

	private int mRequestCount = 0;
	private byte[] mRequestData;
	private Callbacks mCallbacks;
	
    private Handler mHandler;

	public SmartDeviceRequest(Callbacks callbacks) {
		super();

		// Handler() binds to the constructing thread's Looper, so that thread must have one, and
		// every callback is delivered on it.
		mHandler = new RequestHandler();

		mCallbacks = callbacks;

		mRequestData = new byte[SmartDeviceParam.ONE_PACKET_SIZE];
	}
	
	public interface Callbacks {
		/*-- comunication --*/

		public void sppSendPacket(SppPacket srpp);
		
		public void sppSendPacketCompleted();

		public void sppSendPacketFail();
	}
	private final class RequestHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SmartDeviceParam.SPP_SEND_PACKET:
				mCallbacks.sppSendPacket((SppPacket)msg.obj);
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_COMPLETED:
				mCallbacks.sppSendPacketCompleted();
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_FAIL:
				mCallbacks.sppSendPacketFail();
				break;
			
			}
		}
	}
	
	private Runnable mPacketRunnable = new Runnable() {
		
		@Override
		public void run() {
			sppSendPacketFail();
		}
	};
	
	private void sppSendPacket(SppPacket srpp) {
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET, srpp).sendToTarget();
	}

	private void sppSendPacketCompleted() {
		// Removing a still-queued completion before posting leaves at most one pending, so quick
		// repeated calls collapse into one notification.
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED).sendToTarget();
	}

	private void sppSendPacketFail() {
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_FAIL);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_FAIL).sendToTarget();
	}

	private void waitSppPacketCompleted() {
		// Removing first restarts the 10-second timer instead of stacking a second timeout.
		mHandler.removeCallbacks(mPacketRunnable);
		mHandler.postDelayed(mPacketRunnable, WAIT_COMPLETED_DURATION);
	}
	
	private void removeWaitSppPacket() {
		mHandler.removeCallbacks(mPacketRunnable);
	}
	
	public void startRequest() {
		for(int i=0; i<SmartDeviceParam.ONE_PACKET_SIZE; i++) {
			mRequestData[i]=0;
		}
		mRequestCount = 0;
	}

	/**
	 * Appends one entry: order byte, 0xFF, a 2-byte little-endian length, a 2-byte little-endian
	 * object number, then the property bytes. With an empty buffer and an 8-byte date-time
	 * payload, length = 2 + 2 + 8 = 12 and the entry takes 14 bytes.
	 */
	public void setRequestProperty(int order, int request, byte[] property) {
		int length = property.length;
		int objectLength = SmartDeviceParam.ORDER_OBJECT_LENGTH + SmartDeviceParam.ORDER_OBJECT_NUMBER_LENGTH + length;
		// The +2 covers the order and 0xFF bytes; an entry that would reach 128 bytes is dropped
		// without any signal.
		if (mRequestCount+objectLength+2 < SmartDeviceParam.ONE_PACKET_SIZE) {
			mRequestData[mRequestCount++] = (byte)(order);
			mRequestData[mRequestCount++] = -1;
			mRequestData[mRequestCount++] = (byte)((objectLength)&SmartDeviceParam.INT_1BYTE);
			mRequestData[mRequestCount++] = (byte)((objectLength&SmartDeviceParam.INT_2BYTE)>>SmartDeviceParam.OFF_SET_1BYTE);
			mRequestData[mRequestCount++] = (byte)(request&SmartDeviceParam.INT_1BYTE);
			mRequestData[mRequestCount++] = (byte)((request&SmartDeviceParam.INT_2BYTE)>>SmartDeviceParam.OFF_SET_1BYTE);
			System.arraycopy(property, 0, mRequestData, mRequestCount, length);
			mRequestCount += length;
		}
	}
	
	public void sendRequest() {
		SppPacket srpp = new SppPacket(mRequestData, mRequestCount);
		sppSendPacket(srpp);
		waitSppPacketCompleted();
	}

	/**
	 * Only cancels the timeout; no new timer starts until the next sendRequest.
	 */
	public void sendRequestContinue() {
		removeWaitSppPacket();
	}

	public void sendRequestCompleted() {
		removeWaitSppPacket();
		sppSendPacketCompleted();
	}
	
	/**
	 * Gives two-digit lowercase hex per byte, each followed by a space, so {0x01, (byte) 0xff}
	 * gives "01 ff "; null gives "null".
	 */
	private String getStringFromBytes(byte[] bytes){
		String tmp = "";
		if (bytes==null){
			tmp ="null";
		}else {
			for (byte b : bytes) {
				tmp += String.format("%02x ", b);
			}
		}
		return tmp;
	}

}
