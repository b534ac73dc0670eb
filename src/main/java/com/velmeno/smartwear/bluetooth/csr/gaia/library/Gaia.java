package com.velmeno.smartwear.bluetooth.csr.gaia.library;

/**
 * GAIA protocol values: the vendor, the commands the app sends, the acknowledgement bit, the
 * events and the status bytes of acknowledgements.
 */
public class Gaia {
	public static final int VENDOR_CSR = 10;

	public static final int COMMAND_VM_UPGRADE_CONNECT = 0x0640;
	public static final int COMMAND_VM_UPGRADE_DISCONNECT = 0x0641;
	public static final int COMMAND_VM_UPGRADE_CONTROL = 0x0642;
	public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
	public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
	public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

	/** Set in the command of an acknowledgement, which answers the command of the other bits. */
	public static final int ACK_MASK = 0x8000;

	public enum EventId {
		VMU_PACKET(0x12);

		private final int mId;

		EventId(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		/** Null for an id the app never registers for. */
		public static EventId valueOf(int id) {
			for (EventId event : values()) {
				if (event.mId == id) {
					return event;
				}
			}
			return null;
		}
	}

	/** The first payload byte of an acknowledgement: 0 and 1, FAILED for any other value. */
	public enum Status {
		SUCCESS,
		NOT_SUPPORTED,
		FAILED;

		public static Status valueOf(int status) {
			return (status == 0 ? SUCCESS : status == 1 ? NOT_SUPPORTED : FAILED);
		}
	}
}
