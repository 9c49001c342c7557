/*
 * Holds one connection's settings as public fields, defaulting to TCP on port 1194; checkProfile
 * tells whether the server and port allow a connect.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import android.content.Context;

import java.util.UUID;

/**
 * One OpenVPN connection: what MainActivity fills in before a connect and what the engine reads.
 */
public class VpnProfile {
	public String uuid = UUID.randomUUID().toString();
	public String name;
	public String username;
	public String password;
	public String serverName;
	public String serverPort = "1194";
	public boolean useUdp;
	public boolean useAntiDpi;

	public VpnProfile(String name) {
		this.name = name;
	}

	/**
	 * Returns R.string.no_error_found when the profile can be connected, else the id of the string
	 * that tells what is wrong.
	 */
	public int checkProfile(Context context) {
		// The server is checked before the port, so a profile lacking both reports
		// no_server_found.
		if (serverName == null || serverName.trim().isEmpty())
			return R.string.no_server_found;
		try {
			// Non-numbers such as udp throw here and, like 65536, fall through to invalid_port.
			int port = Integer.parseInt(serverPort);
			if (port >= 1 && port <= 65535)
				return R.string.no_error_found;
		} catch (Exception ex) {
		}
		return R.string.invalid_port;
	}
}
