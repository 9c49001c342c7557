/*
 * Drives MainActivity under Robolectric through Host to check its ads, its share and rate links,
 * and its content panel. Every test starts with a signed-up user so that the login succeeds.
 * idleFor moves only the main looper's clock, which reaches the ad intervals and the once-a-second
 * launch-ad check without real waiting. The pages the app opens are read back from the shadow's
 * started intents.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private static final String STORE_PAGE = "details?id=com.free.vpn.proxy.unblock.vpnfastfree";

	@Rule
	public final Host host = new Host();
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The login that launch and loggedIn wait for needs a username the running API knows.
		host.signedUp();
	}

	/** As a start after the first connection: connectedonce is stored then. */
	private void connectedBefore() {
		host.prefs().edit().putBoolean("connectedonce", true).commit();
	}

	private View loading() {
		return activity.findViewById(R.id.loadingScreen);
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The page that the app last opened in another app; the profile import is started too. */
	private String nextStartedPage() {
		Intent started;
		// Skips started intents that are not ACTION_VIEW, such as the VPNConfigConverter import,
		// until a VIEW intent turns up.
		do
			started = shadowOf(activity).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(started.getAction()));
		return started.getData().toString();
	}

	@Test
	public void launchAdKeepsLoadingScreenUntilLoginAndAdAreDone() throws Exception {
		activity = host.launch();
		// A zero step keeps the looper clock still, so the login finishes while the once-a-second
		// ad check has not yet run.
		host.runUntil(20, Duration.ZERO, () -> activity.dataLoaded);
		assertEquals(View.VISIBLE, loading().getVisibility());

		// the ad is checked once a second
		idleFor(1);
		// After that check neither the launch ad nor the loading screen holds up the main screen.
		assertFalse(activity.launchAdPending);
		assertEquals(View.GONE, loading().getVisibility());
	}

	@Test
	public void connectAdShowsAfterIntervalAndBackClosesIt() throws Exception {
		connectedBefore();
		activity = host.loggedIn();
		// 181 s is just past the login's adInterval of 180 s, so the connect ad is due.
		idleFor(181);
		activity.findViewById(R.id.connectVpnButton).performClick();
		assertEquals(View.VISIBLE, loading().getVisibility());
		// AdManager.show wrote this time when it opened the ad.
		long shown = host.prefs().getLong("interstitialLastShow", 0);
		assertTrue(shown > 0);

		// Back while the ad is open runs finishPendingAction, which hides the loading screen
		// without leaving the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, loading().getVisibility());
		assertFalse(activity.isFinishing());

		// the next ad waits for the interval, then closes by itself
		activity.findViewById(R.id.connectVpnButton).performClick();
		// An unchanged time shows that no ad opened within the 180 s.
		assertEquals(shown, host.prefs().getLong("interstitialLastShow", 0));
		idleFor(181);
		activity.findViewById(R.id.connectVpnButton).performClick();
		assertEquals(View.VISIBLE, loading().getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading().getVisibility());
	}

	@Test
	public void resumeAdAndBannerAfterFirstConnection() throws Exception {
		connectedBefore();
		activity = host.loggedIn();
		LinearLayout adView = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertTrue(adView.getChildAt(0) instanceof AdView);

		host.controller.pause().stop();
		assertTrue(activity.resumeInterstitial.isLoaded());
		host.controller.start();
		assertFalse(activity.resumeInterstitial.isLoaded()); // shown; the next one loads when it closes
		host.controller.resume();
	}

	@Test
	public void loginAdSettingsAreStoredAndReadOnNextStart() throws Exception {
		// Both values go into the settings the API returns, so the login sees a launch ad
		// probability of 0 and stores ad0 as adWeight0.
		host.startApi("launchAdProb", "0", "ad0", "0");
		// startApi restarted the server, so the user signs up again against it.
		host.signedUp();
		connectedBefore();
		activity = host.loggedIn();
		// The defaults of 100 and 1 differ from 0, so these prove the login stored the values.
		assertEquals(0, host.prefs().getInt("launchAdProb", 100));
		assertEquals(0, host.prefs().getInt("adWeight0", 1));
		// isReady is false while the first weight is 0, even with an ad loaded.
		assertFalse(activity.adController.isReady());

		host.close();
		// On the next start the stored probability of 0 creates no launch ad, while the banner
		// still gets its unit.
		activity = host.launch();
		assertNull(activity.launchInterstitial);
		assertEquals("banner-ad", ((AdView) ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0)).getAdUnitId());
	}

	@Test
	public void shareAreaAndNewVersionOpenTheStorePage() throws Exception {
		activity = host.launch();
		activity.findViewById(R.id.shareLayout).performClick();
		// The share area tries the market: link first.
		assertEquals("market://" + STORE_PAGE, nextStartedPage());

		// no app takes market: links; a browser takes the web page
		String web = "https://play.google.com/store/apps/" + STORE_PAGE;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checking on, an intent that no activity resolves fails, so the market:
		// link finds no app and the web page, resolved by the browser entry, opens instead.
		shadowOf(host.app).checkActivities(true);
		ArrayList<View> newVersion = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(newVersion, "New version", View.FIND_VIEWS_WITH_TEXT);
		newVersion.get(0).performClick();
		assertEquals(web, nextStartedPage());
	}

	@Test
	public void rateDialogEveryFifthStartOpensStorePage() throws Exception {
		connectedBefore();
		// Starts one to four show no rate dialog; the fifth start, matching the login's rateProb
		// of 5, does.
		for (int start = 1; start < 5; start++) {
			host.close();
			activity = host.launch();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		host.close();
		activity = host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Love using VPN Fast", shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button's work runs on the looper, so idle before reading the started page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://" + STORE_PAGE, nextStartedPage());
	}

	@Test
	public void contentPanelLoadsContentAndFollowsItsLinks() throws Exception {
		activity = host.launch();
		WebView panel = (WebView) ((RelativeLayout) activity.findViewById(R.id.webView)).getChildAt(0);
		assertEquals("https://cdn.appcontent.example/content.php?v=com.free.vpn.proxy.unblock.vpnfastfree",
			shadowOf(panel).getLastLoadedUrl());
		WebViewClient client = shadowOf(panel).getWebViewClient();

		// A link to another host returns true and is opened outside the app.
		assertTrue(client.shouldOverrideUrlLoading(panel, "https://news.example/today"));
		assertEquals("https://news.example/today", nextStartedPage());
		assertFalse(client.shouldOverrideUrlLoading(panel, "https://cdn.appcontent.example/more.php"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The close path on the content host is handled by the app and hides the panel.
		assertTrue(client.shouldOverrideUrlLoading(panel, "https://cdn.appcontent.example/close"));
		assertEquals(View.GONE, panel.getVisibility());

		panel.setVisibility(View.VISIBLE);
		// A load error, here a failed host lookup, hides the panel as well.
		client.onReceivedError(panel, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://cdn.appcontent.example/");
		assertEquals(View.GONE, panel.getVisibility());
	}
}
