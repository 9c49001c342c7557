/*
 * Imports one OpenVPN config as a VpnProfile and finishes at once with a result. The file is read
 * from assets or through the content resolver and scanned line by line for remote and proto. The
 * profile is added only after the whole read succeeds, so any failure, a missing URI included,
 * leaves no profile and returns RESULT_CANCELED.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Imports the OpenVPN config given as the intent's data into a VpnProfile named after the file.
 */
public class VPNConfigConverter extends Activity {
	private static final String ASSET_PREFIX = "/android_asset/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		try {
			String path = uri.getPath();
			InputStream in = path.startsWith(ASSET_PREFIX)
				? getAssets().open(path.substring(ASSET_PREFIX.length()))
				: getContentResolver().openInputStream(uri);
			// vpn.ovpn becomes the profile vpn; only a trailing .ovpn is cut.
			VpnProfile profile = new VpnProfile(uri.getLastPathSegment().replaceAll("\\.ovpn$", ""));
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Trimming first keeps words[0] the keyword on indented lines; a blank line
					// gives one empty word and matches nothing.
					String[] words = line.trim().split("\\s+");
					if (words[0].equals("remote") && words.length > 1) {
						profile.serverName = words[1];
						if (words.length > 2)
							profile.serverPort = words[2];
					} else if (words[0].equals("proto") && words.length > 1) {
						profile.useUdp = words[1].startsWith("udp");
					}
				}
			}
			ProfileManager.getInstance(this).addProfile(profile);
			setResult(RESULT_OK);
		} catch (Exception ex) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
