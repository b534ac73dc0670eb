package com.velmeno.smartwear.bluetooth.csr.gaiacontrol.implementations;

/**
 * One GAIA reconnect attempt each time it runs, counted as the SPP link's are (the nested
 * IConnectionListener is inherited). It does not post itself again; GaiaControl posts it.
 */
public class ConnectionRunnable extends com.velmeno.smartwear.bluetooth.spp.sppcontrol.implementations.ConnectionRunnable {

	public ConnectionRunnable(IConnectionListener listener) {
		super(listener);
	}
}
