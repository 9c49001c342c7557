// Stand-in for the ads SDK's InterstitialAd (the ads SDK is not served; ads are a service): no
// network; loadAd makes the ad loaded and show closes it, each telling the listener on the main
// thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		mainThread.post(() -> {
			if (listener != null)
				listener.onAdLoaded();
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLoading() {
		return false;
	}

	/**
	 * Nothing is displayed here and onAdClosed follows at once, while the SDK shows a full-screen
	 * ad and reports closing only once the user dismisses it.
	 */
	public void show() {
		loaded = false;
		mainThread.post(() -> {
			if (listener != null)
				listener.onAdClosed();
		});
	}
}
