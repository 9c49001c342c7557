// Stand-in for the OpenVPN engine's ProfileManager (the engine is not served): the app's VPN
// profiles, kept in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import com.free.vpn.proxy.unblock.vpnfastfree.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
	private static ProfileManager instance;
	private static VpnProfile connectedProfile;
	private static String pickedProfileUuid;

	private final Context context;
	/**
	 * Profiles exist only in this map and are gone when the process ends, while the engine's
	 * ProfileManager saves them to the app's storage.
	 */
	private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

	private ProfileManager(Context context) {
		this.context = context;
	}

	/** The one instance of the app's process. */
	public static synchronized ProfileManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new ProfileManager(app);
		return instance;
	}

	public VpnProfile getProfileByName(String name) {
		return profiles.get(name);
	}

	public void addProfile(VpnProfile profile) {
		profiles.put(profile.name, profile);
	}

	static void setConnectedProfile(VpnProfile profile) {
		connectedProfile = profile;
	}

	/** The connected profile is now disconnected. */
	public static void b(Context context) {
		connectedProfile = null;
	}

	/** Remembers the profile the user picked. */
	public static void a(Context context, String uuid) {
		pickedProfileUuid = uuid;
	}
}
