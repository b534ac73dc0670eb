package com.velmeno.smartwear.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the band's side of an RFCOMM link (a Robolectric shadow of BluetoothDevice; the band
 * itself can't be had here). A socket the app opens to a service UUID that an endpoint is registered
 * for is handed to that endpoint on a thread of its own: it reads what the app writes and writes what
 * the app reads. A socket to any other UUID fails to connect.
 */
@Implements(BluetoothDevice.class)
public class ShadowBandDevice extends ShadowBluetoothDevice {

	/** One service of the band, served over one socket. */
	public interface Endpoint {
		/** Called as the app's socket is made, with the stream serve will write to. */
		default void open(OutputStream toApp) {
		}

		void serve(InputStream fromApp, OutputStream toApp) throws IOException;
	}

	private static final Map<UUID, Endpoint> sEndpoints = new ConcurrentHashMap<UUID, Endpoint>();

	public static void register(UUID uuid, Endpoint endpoint) {
		sEndpoints.put(uuid, endpoint);
	}

	public static void clear() {
		sEndpoints.clear();
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// a new socket each time: the super's is one static socket for every device and UUID
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final Endpoint endpoint = sEndpoints.get(uuid);
		if (endpoint == null) {
			shadow.setConnectException(new IOException("no service " + uuid));
			// ShadowBluetoothSocket throws the connect exception only from a closed socket
			socket.close();
			return socket;
		}
		final InputStream fromApp = shadow.getOutputStreamSink();
		final OutputStream toApp = shadow.getInputStreamFeeder();
		endpoint.open(toApp);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					endpoint.serve(fromApp, toApp);
				} catch (IOException e) {
					// the link is gone
				}
			}
		}, "band-" + uuid);
		thread.setDaemon(true);
		thread.start();
		return socket;
	}
}
