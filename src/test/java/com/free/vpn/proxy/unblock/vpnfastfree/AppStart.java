/*
 * Launches MainActivity without a prior signup, so the first-start signup and login run. It then
 * waits up to 30 seconds for the data to load and the loading screen to go, and prints the connect
 * button's text and the info line.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a new user would: the API stand-in, then MainActivity under Robolectric, and
 * prints what the main screen shows once it is up. Run by the README's start command, not by the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		MainActivity activity = host.launch();
		View loading = activity.findViewById(R.id.loadingScreen);
		TextView button = activity.findViewById(R.id.connectVpnButton);
		TextView info = activity.findViewById(R.id.infoText);
		host.runUntil(30, () -> activity.dataLoaded && loading.getVisibility() == View.GONE);
		System.out.println("Main screen: button \"" + button.getText() + "\", info \"" + info.getText() + "\"");
	}
}
