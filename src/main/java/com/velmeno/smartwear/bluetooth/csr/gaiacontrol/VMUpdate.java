package com.velmeno.smartwear.bluetooth.csr.gaiacontrol;

import android.os.Handler;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.Gaia;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaPacket;
import com.velmeno.smartwear.util.Utils;

import java.io.FileInputStream;

/**
 * Sends the BT firmware file (BtManagerService.getBtUpgradeFile()) to the device over GAIA, with
 * opcodes in the first payload byte of VM upgrade control (0x0642) and in the second of VMU_PACKET
 * events:
 * 1. Register for VMU_PACKET, then VM upgrade connect (0x0640).
 * 2. START_REQ [size, 4 bytes big-endian], then DATA [bytes...] chunk by chunk, each sent on the
 *    acknowledgement of the one before; UPGRADE_PERCENTAGE follows the acknowledged bytes.
 * 3. The device's TRANSFER_COMPLETE_IND event: TRANSFER_COMPLETE goes out and
 *    TRANSFER_COMPLETE_RES is sent; once that is acknowledged, VM upgrade disconnect (0x0641),
 *    on which the device reboots.
 * 4. After GaiaControl reconnects, step 1 again; the device running the new firmware answers with
 *    the COMPLETE_IND event, and UPGRADE_COMPLETE goes out.
 */
public class VMUpdate {
	private static final String TAG = "VMUpdate";
	private static final int OP_START_REQ = 0x01;
	private static final int OP_DATA = 0x04;
	private static final int OP_TRANSFER_COMPLETE_IND = 0x0B;
	private static final int OP_TRANSFER_COMPLETE_RES = 0x0C;
	private static final int OP_COMPLETE_IND = 0x12;
	/** With the opcode byte the payload stays under the frame's one-byte length. */
	private static final int CHUNK_SIZE = 240;

	public enum Message {
		TRANSFER_COMPLETE,
		UPGRADE_COMPLETE,
		UPGRADE_PERCENTAGE;

		public static Message valueOf(int what) {
			return (what < 0 || what >= values().length ? null : values()[what]);
		}
	}

	public interface IUpdateVMListener {
		void sendPacket(int command, int... payload);

		void sendPacket(int command, byte[] payload);

		void disconnectDevice();

		void registerForNotifications(Gaia.EventId event);

		void unregisterForNotifications(Gaia.EventId event);
	}

	private IUpdateVMListener mListener;
	private Handler mReceiveHandler;
	private boolean mTransferComplete = false;
	private byte[] mData;
	private int mOffset;
	private int mPercentage;

	public static VMUpdate newInstance() {
		return new VMUpdate();
	}

	private VMUpdate() {
	}

	public void setVMListener(IUpdateVMListener listener) {
		mListener = listener;
	}

	public void setReceiveHandler(Handler handler) {
		mReceiveHandler = handler;
	}

	public boolean isUpdating() {
		return mData != null;
	}

	/** Starts the update, or goes on with it once the device is back after its reboot. */
	public void onDeviceConnected() {
		if (!isUpdating()) {
			try {
				mData = Utils.readStream(new FileInputStream(BtManagerService.getBtUpgradeFile()));
			} catch (Exception e) {
				Log.d(TAG, "Cannot read the upgrade file: " + e);
				mListener.disconnectDevice();
				return;
			}
			mTransferComplete = false;
			mOffset = 0;
			mPercentage = -1;
		}
		mListener.registerForNotifications(Gaia.EventId.VMU_PACKET);
		mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONNECT);
	}

	public void onDeviceDisconnected() {
		Log.d(TAG, "Device disconnected, updating: " + isUpdating());
	}

	/** After the reboot nothing is sent: the device reports COMPLETE_IND by itself. */
	public void onUpdateActivated() {
		if (!mTransferComplete) {
			mOffset = 0;
			int size = mData.length;
			mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONTROL, OP_START_REQ, size >> 24, size >> 16, size >> 8, size);
		}
	}

	public void onUpdateActivatedFailed() {
		fail();
	}

	/**
	 * Before the transfer completes this acknowledges START_REQ or a chunk; after it, only
	 * TRANSFER_COMPLETE_RES is ever sent.
	 */
	public void onVMControlSucceed() {
		if (mTransferComplete) {
			mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_DISCONNECT);
		} else {
			postPercentage();
			if (mOffset < mData.length) {
				sendChunk();
			}
		}
	}

	public void onVMControlFailed() {
		fail();
	}

	public void onVMDisconnected() {
		Log.d(TAG, "VM upgrade disconnected, transfer complete: " + mTransferComplete);
	}

	public void onVMUpgradeFailed() {
		mTransferComplete = false;
		mData = null;
	}

	public void handlerVMEvent(GaiaPacket packet) {
		int opcode = packet.getPayload()[1];
		switch (opcode) {
			case OP_TRANSFER_COMPLETE_IND:
				mTransferComplete = true;
				mReceiveHandler.obtainMessage(Message.TRANSFER_COMPLETE.ordinal()).sendToTarget();
				// The device reboots only on the VM disconnect sent once this is acknowledged, so
				// the service has taken TRANSFER_COMPLETE (and stopped counting the transfer) before
				// the link drops.
				mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONTROL, OP_TRANSFER_COMPLETE_RES);
				break;
			case OP_COMPLETE_IND:
				// Not updating any more, so the disconnect that follows brings no reconnect.
				mData = null;
				mListener.unregisterForNotifications(Gaia.EventId.VMU_PACKET);
				mReceiveHandler.obtainMessage(Message.UPGRADE_COMPLETE.ordinal()).sendToTarget();
				break;
			default:
				Log.d(TAG, "Unknown VM event " + opcode);
				break;
		}
	}

	private void sendChunk() {
		int length = Math.min(CHUNK_SIZE, mData.length - mOffset);
		byte[] payload = new byte[1 + length];
		payload[0] = OP_DATA;
		System.arraycopy(mData, mOffset, payload, 1, length);
		mOffset += length;
		mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONTROL, payload);
	}

	/** Of the whole remote upgrade: the MCU file, sent before over SPP, and this one. */
	private void postPercentage() {
		int mcuSize = BtManagerService.getRemoteUpgradeMcuDataSize();
		int percentage = (mcuSize + mOffset) * 100 / (mcuSize + mData.length);
		if (percentage != mPercentage) {
			mPercentage = percentage;
			mReceiveHandler.obtainMessage(Message.UPGRADE_PERCENTAGE.ordinal(), percentage, 0).sendToTarget();
		}
	}

	/**
	 * Not updating any more before the disconnect, so GaiaControl schedules no reconnect and the
	 * service hears of the failure.
	 */
	private void fail() {
		Log.d(TAG, "VM upgrade refused by the device");
		onVMUpgradeFailed();
		mListener.disconnectDevice();
	}
}
