/*
 * Lets the tests drive MainActivity end to end on Robolectric's single main looper while the API
 * server runs on its own port. A test launches through launch or loggedIn, then calls runUntil,
 * which alternates moving the looper clock with doing the system's share of the work. That share
 * is running the config import and passing plain service starts to the one OpenVPNService
 * instance. startApi may replace the server mid-test, and after stops the activity before the
 * server.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import apistub.ApiServer;
import com.free.vpn.proxy.unblock.vpnfastfree.util.ApiClient;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does what Android would do for the app under Robolectric, and no more: binds and starts
 * OpenVPNService, runs the VPNConfigConverter that MainActivity starts for a result, and lets the
 * main looper's clock run. As a test's rule it runs the API stand-in around the test and ends the
 * activity after it.
 */
final class Host extends ExternalResource {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One service for the whole test: launch binds MainActivity to this instance and runUntil
	 * starts it, so the tests can read its state.
	 */
	final OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
	ActivityController<MainActivity> controller;
	ApiServer api;
	/**
	 * The activity last launched; runUntil and allowVpn read its started intents, so launch must
	 * come first.
	 */
	MainActivity activity;

	@Override
	protected void before() throws Exception {
		startApi();
	}

	@Override
	protected void after() {
		close();
		try {
			stopApi();
		} catch (Exception ex) {
			// after cannot throw checked exceptions, so a failed stop is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/** Starts the API stand-in, in place of one that runs, with settings.json changed by key and value pairs (keys of its "data" too). */
	void startApi(String... changes) throws Exception {
		// The old server is stopped first so the new one can take the same port.
		stopApi();
		JSONObject settings = (JSONObject) JSONValue.parse(Files.readString(Path.of("stubs/apistub/settings.json")));
		// Changes come in key and value pairs: startApi("sap", "1") puts sap at the top level if
		// settings.json already has that key, else into its data object.
		for (int i = 0; i < changes.length; i += 2)
			(settings.containsKey(changes[i]) ? settings : (JSONObject) settings.get("data")).put(changes[i], changes[i + 1]);
		// The port comes from the app's api_url resource, so the app's ApiClient reaches this
		// server.
		api = new ApiServer(Uri.parse(app.getString(R.string.api_url)).getPort(), settings);
	}

	void stopApi() throws Exception {
		if (api != null)
			api.stop();
		api = null;
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
	}

	/** Stores a username that the API made, as a first start does. */
	void signedUp() throws Exception {
		ApiClient apiClient = new ApiClient(app);
		JSONObject reply = (JSONObject) JSONValue.parse(apiClient.request("signup"));
		apiClient.setValue("username", (String) ((JSONObject) reply.get("info")).get("username"));
	}

	MainActivity launch() {
		Intent bind = new Intent(app, OpenVPNService.class);
		// This registration is what lets MainActivity's bindService reach the service created
		// above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
			service.onBind(bind));
		// setup runs create, start and resume, so the activity is on screen when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	/** Launches the app and runs it until the main screen shows after login and the profile import. */
	MainActivity loggedIn() throws InterruptedException {
		launch();
		View loading = activity.findViewById(R.id.loadingScreen);
		runUntil(20, () -> activity.dataLoaded && loading.getVisibility() == View.GONE
			&& ProfileManager.getInstance(app).getProfileByName("vpn") != null);
		return activity;
	}

	/** Runs the app until done holds; fails after seconds. */
	void runUntil(int seconds, BooleanSupplier done) throws InterruptedException {
		runUntil(seconds, Duration.ofMillis(100), done);
	}

	/** Runs the app until done holds, moving the main looper's clock by step each round. */
	void runUntil(int seconds, Duration step, BooleanSupplier done) throws InterruptedException {
		// The deadline is wall-clock time, not looper time, because the API replies arrive in real
		// time.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(step);
			ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
			// MainActivity starts the config import for a result; it is run here as its own
			// activity, taking the intent off the queue.
			if (started != null && new ComponentName(app, VPNConfigConverter.class).equals(started.intent.getComponent()))
				Robolectric.buildActivity(VPNConfigConverter.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
			// Robolectric records MainActivity's bindService as a start too; that intent has an action
			Intent startedService = shadowOf(app).getNextStartedService();
			if (startedService != null && startedService.getAction() == null)
				service.onStartCommand(startedService, 0, 1);
			// A short real sleep lets background threads, such as the API calls, make progress
			// between rounds.
			Thread.sleep(10);
		}
	}

	/** The user allows the VPN that MainActivity asked for; Android asks no more after that. */
	void allowVpn() {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// With a null prepare result no further permission is asked, so later connects start
		// directly.
		ShadowVpnService.setPrepareResult(null);
	}

	/** Ends the activity as Android does when it leaves. */
	void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}
}
