/*
 * Checks MainActivity's connect and disconnect path against the OpenVPNService that Host holds,
 * and how the profile named vpn is filled from the login's settings. connected is the shared path:
 * tap connect, grant the VPN permission, and run until the button reads Disconnect.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.free.vpn.proxy.unblock.vpnfastfree.util.ApiClient;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public final Host host = new Host();
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		host.signedUp();
	}

	private VpnProfile profile() {
		// The profile that the start-up import stores under the name vpn, which every connect
		// fills in.
		return ProfileManager.getInstance(host.app).getProfileByName("vpn");
	}

	private void tapButton() {
		activity.findViewById(R.id.connectVpnButton).performClick();
	}

	private String button() {
		return ((TextView) activity.findViewById(R.id.connectVpnButton)).getText().toString();
	}

	private TextView info() {
		return activity.findViewById(R.id.infoText);
	}

	private String notification() {
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		return shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString();
	}

	private void connected() throws Exception {
		activity = host.loggedIn();
		tapButton();
		// The first tap asks Android for VPN permission; allowVpn answers it with RESULT_OK.
		host.allowVpn();
		host.runUntil(20, () -> button().equals("Disconnect"));
	}

	@Test
	public void connectFillsProfileAndConnects() throws Exception {
		connected();

		// The profile's username is the stored username followed by a space and the login's
		// vpnGroup, free.
		assertEquals(new ApiClient(host.app).getValue("username") + " free", profile().username);
		assertEquals("127.0.0.1", profile().serverName);
		assertEquals("1194", profile().serverPort);
		assertTrue(profile().useAntiDpi && !profile().useUdp);
		assertEquals("VPN connection established.", info().getText().toString());
		assertEquals("Tap to disconnect.", notification());
		// connectedonce is stored once a connection is up; other tests set it directly to reach a
		// post-connection start.
		assertTrue(host.prefs().getBoolean("connectedonce", false));
	}

	@Test
	public void disconnectClosesTheEngineConnection() throws Exception {
		connected();
		tapButton();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(host.service.e());
		assertEquals("Connect", button());
		assertEquals("Tap button above to connect", info().getText().toString());
		assertEquals("Tap to connect.", notification());
	}

	@Test
	public void failedConnectionRetriesOnTheNextPortAndProtocol() throws Exception {
		// The settings are changed, with sap set to 1, before signup and login so that the login
		// picks them up.
		host.startApi("sap", "1");
		host.signedUp();
		activity = host.loggedIn();
		tapButton();
		host.allowVpn();
		// nothing listens on the first port, 443
		host.runUntil(20, () -> host.prefs().getInt("portIndex", 0) == 1 && profile().useUdp);

		// Index 1 keeps port 443 but switches to UDP, as indices 4 and 5 do for 45000 in the test
		// below.
		assertEquals("443", profile().serverPort);
	}

	@Test
	public void configWithoutServerShowsErrorAndStartsNoEngine() throws Exception {
		// A config with a proto line but no remote line, so the imported profile has no server.
		Path config = Files.createTempDirectory("config").resolve("vpn.ovpn");
		Files.writeString(config, "client\nproto udp\n");
		// Opened through a file: URI, the config is read by the content resolver, not from assets.
		Robolectric.buildActivity(VPNConfigConverter.class,
			new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.fromFile(config.toFile()))).setup();
		activity = host.loggedIn();
		tapButton();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// checkProfile's no_server_found becomes the message of the config error dialog.
		assertEquals(activity.getString(R.string.config_error_found), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.no_server_found), shadowOf(dialog).getMessage().toString());
		// the VPN permission comes before the engine
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void tunErrorFromTheEngineIsShownInRed() throws Exception {
		activity = host.loggedIn();
		// Feeds an engine status of a TUN device that could not be opened; idling lets it reach
		// the screen.
		VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Color.RED, info().getCurrentTextColor());
		assertTrue(info().getText().toString().startsWith("Error: Cannot Open TUN."));
		assertEquals("Connect", button());
	}

	@Test
	public void portAndProtocolFollowPortIndexOrConfiguredPort() throws Exception {
		activity = host.loggedIn();
		host.prefs().edit().putBoolean("autoPort", true).putInt("portIndex", 4).commit();
		activity.onActivityResult(70, Activity.RESULT_OK, null); // VPN allowed: prepareProfile
		// Index 4 gives 45000 over TCP with anti-DPI and index 5 the same port over UDP without
		// it, so each even and odd pair covers one port's TCP and UDP tries.
		assertProfile("45000", false, true);
		host.prefs().edit().putInt("portIndex", 5).commit();
		activity.onActivityResult(70, Activity.RESULT_OK, null);
		assertProfile("45000", true, false);
		host.prefs().edit().putInt("portIndex", 12).commit();
		activity.onActivityResult(70, Activity.RESULT_OK, null);
		// Index 12 comes back to 443 over TCP.
		assertProfile("443", false, true);
		host.prefs().edit().putBoolean("autoPort", false).putString("cpPort", "5555")
			.putBoolean("cpUDP", true).putBoolean("cpAntiDPI", false).commit();
		activity.onActivityResult(70, Activity.RESULT_OK, null);
		// With autoPort off, the cpPort, cpUDP and cpAntiDPI values win whatever portIndex holds.
		assertProfile("5555", true, false);
	}

	private void assertProfile(String port, boolean udp, boolean antiDpi) {
		assertEquals(port, profile().serverPort);
		assertEquals(udp, profile().useUdp);
		assertEquals(antiDpi, profile().useAntiDpi);
	}
}
