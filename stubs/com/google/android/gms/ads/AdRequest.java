// Stand-in for the ads SDK's AdRequest (the ads SDK is not served; ads are a service).
package com.google.android.gms.ads;

public class AdRequest {
	/**
	 * This builder takes no options, while the SDK's builder also accepts settings such as
	 * keywords before build.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
