// Stand-in for the OpenVPN engine's OpenVPNService (the engine is not served): instead of a
// tunnel it opens a TCP connection to the profile's server and port, and reports the state.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.vpnfastfree.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This extends plain Service and opens no tunnel interface, whereas the engine's OpenVPNService
 * extends VpnService and routes device traffic through the tunnel.
 */
public class OpenVPNService extends Service {
	static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.profileName";
	private static final int CONNECT_TIMEOUT_MS = 3000;

	private final IBinder binder = new LocalBinder();
	private volatile Connection connection;

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	/** Control of one running connection. */
	public class Connection {
		private final Socket socket = new Socket();

		/** Stops the connection. */
		public void a() {
			try {
				socket.close();
			} catch (IOException ex) {
			}
			connection = null;
			ProfileManager.setConnectedProfile(null);
			VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final VpnProfile profile = ProfileManager.getInstance(this)
			.getProfileByName(intent.getStringExtra(EXTRA_PROFILE_NAME));
		new Thread(() -> connect(profile)).start();
		return START_NOT_STICKY;
	}

	/** The running connection's control, or null when none runs. */
	public Connection e() {
		return connection;
	}

	private void connect(VpnProfile profile) {
		VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
		Connection attempt = new Connection();
		try {
			// Reaching the TCP port is enough to report CONNECTED here; the engine reports it only
			// after the OpenVPN handshake completes.
			attempt.socket.connect(new InetSocketAddress(profile.serverName, Integer.parseInt(profile.serverPort)),
				CONNECT_TIMEOUT_MS);
		} catch (Exception ex) {
			VpnStatus.updateStateString("FATAL", String.valueOf(ex.getMessage()), 0,
				VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
			return;
		}
		connection = attempt;
		ProfileManager.setConnectedProfile(profile);
		VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
	}
}
