// Stand-in for the ads SDK's AdListener (the ads SDK is not served; ads are a service).
package com.google.android.gms.ads;

/**
 * Only onAdLoaded and onAdClosed exist here; the SDK's AdListener also has others, such as
 * onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
