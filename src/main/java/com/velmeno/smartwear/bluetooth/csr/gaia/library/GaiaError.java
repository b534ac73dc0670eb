package com.velmeno.smartwear.bluetooth.csr.gaia.library;

/**
 * What went wrong on the GAIA link; GaiaLink posts it in the obj of an ERROR message.
 */
public class GaiaError {
	public enum Type {
		CONNECTION_FAILED
	}

	private final Type mType;

	public GaiaError(Type type) {
		mType = type;
	}

	public Type getType() {
		return mType;
	}
}
