package com.free.vpn.proxy.unblock.vpnfastfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does what Android would do for the app under Robolectric, and no more: binds and starts
 * OpenVPNService, runs the VPNConfigConverter that MainActivity starts for a result, and lets the
 * main looper's clock run.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
	ActivityController<MainActivity> controller;
	MainActivity activity;

	static ApiServer startApi() throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
		return new ApiServer(port, "stubs/apistub/settings.json");
	}

	MainActivity launch() {
		Intent bind = new Intent(app, OpenVPNService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
			service.onBind(bind));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	/** Runs the app until done holds; fails after seconds. */
	void runUntil(int seconds, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
			if (started != null && new ComponentName(app, VPNConfigConverter.class).equals(started.intent.getComponent()))
				Robolectric.buildActivity(VPNConfigConverter.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
			// Robolectric records MainActivity's bindService as a start too; that intent has an action
			Intent startedService = shadowOf(app).getNextStartedService();
			if (startedService != null && startedService.getAction() == null)
				service.onStartCommand(startedService, 0, 1);
			Thread.sleep(10);
		}
	}

	/** Ends the activity as Android does when it leaves. */
	void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}
}
