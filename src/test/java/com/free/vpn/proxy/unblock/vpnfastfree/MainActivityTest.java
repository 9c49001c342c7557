/*
 * Checks MainActivity's start-up path: signup on a first start, the login that stores server
 * addresses and settings, the failure dialog when the login is refused or unanswered, and the
 * import of the vpn profile.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.free.vpn.proxy.unblock.vpnfastfree.util.ApiClient;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final Host host = new Host();
	private ApiClient apiClient;

	@Before
	public void setUp() throws Exception {
		apiClient = new ApiClient(host.app);
	}

	private String failureShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null until a dialog is shown, so runUntil can wait on it.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartSignsUpAndLogsIn() throws Exception {
		host.launch();
		// With no signedUp here, the app itself must sign up before the login stores serverIp0.
		host.runUntil(20, () -> !apiClient.getValue("serverIp0").isEmpty());

		assertEquals(32, apiClient.getValue("username").length());
	}

	@Test
	public void loginStoresServersAndSettingsAndShowsMainScreen() throws Exception {
		host.signedUp();
		MainActivity activity = host.loggedIn();

		// Each server address is stored under serverIp plus its index.
		assertEquals("127.0.0.1", apiClient.getValue("serverIp0"));
		assertEquals("127.0.0.1", apiClient.getValue("serverIp2"));
		assertEquals("free", apiClient.getValue("vpnGroup"));
		assertEquals(false, host.prefs().getBoolean("autoPort", true));
		assertEquals("1194", host.prefs().getString("cpPort", ""));
		assertEquals("180", host.prefs().getString("adInterval", ""));
		assertEquals(100, host.prefs().getInt("connectAdProb", 0));
		assertEquals(5, host.prefs().getInt("rateProb", 0));
		assertEquals("Connect", ((TextView) activity.findViewById(R.id.connectVpnButton)).getText().toString());
		assertEquals("Tap button above to connect", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
	}

	@Test
	public void refusedLoginShowsFailureAndStoresNoServer() throws Exception {
		// A username the freshly started API never handed out, so the login is refused.
		apiClient.setValue("username", "unknownunknownunknownunknown0000");
		host.launch();
		host.runUntil(20, () -> failureShown() != null);

		assertEquals("VPN Server connection failed!", failureShown());
		// A refused login stores no server, so the key still reads empty.
		assertEquals("", apiClient.getValue("serverIp0"));
	}

	@Test
	public void loginWithoutReplyRetriesTwiceThenShowsFailure() throws Exception {
		// With no server running, every request fails, unlike the refusal above, which did get a
		// reply.
		host.stopApi();
		apiClient.setValue("username", "unknownunknownunknownunknown0000");
		long start = System.currentTimeMillis();
		host.launch();
		host.runUntil(30, () -> failureShown() != null);

		// the two retries wait 2 s and 4 s
		assertTrue(System.currentTimeMillis() - start >= 6000);
		assertEquals("VPN Server connection failed!", failureShown());
	}

	@Test
	public void startImportsBundledProfile() throws Exception {
		host.signedUp();
		host.launch();
		// The wait covers only the import, not the login.
		host.runUntil(20, () -> ProfileManager.getInstance(host.app).getProfileByName("vpn") != null);

		VpnProfile profile = ProfileManager.getInstance(host.app).getProfileByName("vpn");
		assertEquals("127.0.0.1", profile.serverName);
		assertEquals("1194", profile.serverPort);
	}
}
