/*
 * Checks single rules one at a time: the dotted address check, the profile check, a failed import,
 * and MainActivity's percentage roll. The roll is private and is reached by reflection, with the
 * random source replaced to force the highest and lowest rolls.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.free.vpn.proxy.unblock.vpnfastfree.util.ApiClient;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void loginKeepsServersOnlyForADottedAddress() {
		assertTrue(ApiClient.isValidAddress("10.0.255.1"));
		assertFalse(ApiClient.isValidAddress("10.0.256.1"));
		// Three groups fail the pattern before any range check.
		assertFalse(ApiClient.isValidAddress("10.0.1"));
		assertFalse(ApiClient.isValidAddress("vpn.example"));
		assertFalse(ApiClient.isValidAddress(null));
	}

	@Test
	public void profileNeedsServerAndPortInRange() {
		VpnProfile profile = new VpnProfile("vpn");
		Activity context = Robolectric.setupActivity(Activity.class);
		assertEquals(R.string.no_server_found, profile.checkProfile(context));
		profile.serverName = "127.0.0.1";
		// The default port 1194 makes a server alone enough.
		assertEquals(R.string.no_error_found, profile.checkProfile(context));
		profile.serverPort = "65536";
		assertEquals(R.string.invalid_port, profile.checkProfile(context));
		profile.serverPort = "udp";
		// A non-number fails parsing and is reported like an out-of-range port.
		assertEquals(R.string.invalid_port, profile.checkProfile(context));
	}

	@Test
	public void unreadableConfigIsCanceledAndAddsNoProfile() {
		// The asset path makes the converter open missing.ovpn from assets, which fails.
		Intent intent = new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.parse("file:///android_asset/missing.ovpn"));
		VPNConfigConverter converter = Robolectric.buildActivity(VPNConfigConverter.class, intent).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
		// No profile may be named after the file when the read failed.
		assertNull(ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfileByName("missing"));
	}

	@Test
	public void probabilityIsAPercentage() throws Exception {
		Method rollProbability = MainActivity.class.getDeclaredMethod("rollProbability", int.class);
		rollProbability.setAccessible(true);
		MainActivity activity = new MainActivity();
		activity.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1; // the highest roll
			}
		};
		// Even the highest roll, bound - 1, passes at 100 percent.
		assertTrue((boolean) rollProbability.invoke(activity, 100));
		activity.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return 0; // the lowest roll
			}
		};
		// Even the lowest roll, 0, fails at 0 percent.
		assertFalse((boolean) rollProbability.invoke(activity, 0));
	}
}
