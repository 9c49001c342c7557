// Stand-in for the OpenVPN engine's VPNLaunchHelper (the engine is not served).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.free.vpn.proxy.unblock.vpnfastfree.VpnProfile;

public class VPNLaunchHelper {
	/** Starts OpenVPNService for the profile. */
	public static void startOpenVpn(VpnProfile profile, Context context) {
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.putExtra(OpenVPNService.EXTRA_PROFILE_NAME, profile.name);
		context.startService(intent);
	}
}
