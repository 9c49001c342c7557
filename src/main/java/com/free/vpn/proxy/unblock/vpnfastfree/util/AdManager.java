/*
 * Wraps one interstitial ad for MainActivity. The constructor loads it, and show records the show
 * time in the shared preferences and opens it. Closing it, by the ad's own close or by back, calls
 * MainActivity.finishPendingAction. After every close a new ad is requested, so one is usually
 * ready for the next show. The weights are held statically and reread by updateAdWeights, and
 * isReady looks only at the first.
 */
package com.free.vpn.proxy.unblock.vpnfastfree.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.free.vpn.proxy.unblock.vpnfastfree.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The connect ad: one interstitial ad unit of the linked ad network, shown on MainActivity's
 * request while that network's weight from the login is above 0.
 */
public class AdManager {
	// ad networks linked in, addressed by the login's weights ad0..ad{networkCount-1}
	public static int networkCount = 1;

	/**
	 * Static and set by each constructor, so updateAdWeights needs a constructor to have run
	 * first.
	 */
	private static SharedPreferences prefs;
	private static int[] weights = new int[networkCount];

	private final Activity activity;
	private InterstitialAd interstitial;
	/**
	 * True from show until dismiss; it decides whether a close or a back press belongs to the ad.
	 */
	private boolean adScreenOpen = false;

	public AdManager(Activity activity, String adUnitId) {
		this.activity = activity;
		prefs = activity.getApplicationContext().getSharedPreferences(MainActivity.PREFS_NAME, 0);
		updateAdWeights();
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(adUnitId);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// The pending action is finished only if show opened the ad; the reload runs in
				// either case.
				if (adScreenOpen)
					((MainActivity) AdManager.this.activity).finishPendingAction();
				interstitial.loadAd(new AdRequest.Builder().build());
			}
		});
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	/** Reads the weights that LoginTask stored as adWeight0..; a network of weight 0 is not shown. */
	public static void updateAdWeights() {
		for (int i = 0; i < networkCount; i++)
			weights[i] = prefs.getInt("adWeight" + i, 1);
	}

	public boolean isReady() {
		return interstitial != null && interstitial.isLoaded() && weights[0] > 0;
	}

	public void show() {
		// the clock that MainActivity.maybeShowInterstitial reads the time back with
		Time time = new Time();
		time.setToNow();
		prefs.edit().putLong("interstitialLastShow", time.toMillis(true)).commit();
		adScreenOpen = true;
		interstitial.show();
	}

	public void dismiss() {
		adScreenOpen = false;
	}

	public boolean handleBackPressed() {
		if (!adScreenOpen)
			return false;
		((MainActivity) activity).finishPendingAction();
		return true;
	}

	public void start() {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void stop() {
	}

	public void destroy() {
		if (interstitial != null)
			interstitial.setAdListener(null);
		interstitial = null;
	}
}
