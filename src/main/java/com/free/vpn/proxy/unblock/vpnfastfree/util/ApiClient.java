/*
 * Sends blocking HTTP GET requests to the API base URL from the app's resources. The values it
 * hands out are kept as strings in MainActivity's shared preferences, which getValue and setValue
 * read and write synchronously. isValidAddress checks dotted IPv4 text.
 */
package com.free.vpn.proxy.unblock.vpnfastfree.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.vpnfastfree.MainActivity;
import com.free.vpn.proxy.unblock.vpnfastfree.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's account and settings API, and the store of the values it hands out.
 */
public class ApiClient {
	// connect and read timeout of a request, in seconds
	public int timeout = 30;

	private final SharedPreferences prefs;
	private final String baseUrl;

	public ApiClient(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(MainActivity.PREFS_NAME, 0);
		baseUrl = context.getString(R.string.api_url);
	}

	public String getValue(String name) {
		// An unset name reads as the empty string, never null.
		return prefs.getString(name, "");
	}

	public void setValue(String name, String value) {
		prefs.edit().putString(name, value).commit();
	}

	/**
	 * Sends one request for the action, with the parameters as path segments, and returns the
	 * reply's body. Throws when there is no reply or the reply is not a success.
	 */
	public String request(String action, String... params) throws IOException {
		// request("signup") asks for the base URL followed by signup; each parameter is
		// URL-encoded and added as its own /segment.
		StringBuilder url = new StringBuilder(baseUrl).append(action);
		for (String param : params)
			url.append('/').append(URLEncoder.encode(param, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		// The field is in seconds, so the default 30 becomes 30000 ms for both connect and read.
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		// getInputStream throws IOException for an error status, so only successful replies are
		// read.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public static boolean isValidAddress(String address) {
		// The pattern needs exactly four groups of one to three digits, so 10.0.1 and host names
		// fail here; the loop then rejects any group above 255, such as 10.0.256.1.
		if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String part : address.split("\\."))
			if (Integer.parseInt(part) > 255)
				return false;
		return true;
	}
}
