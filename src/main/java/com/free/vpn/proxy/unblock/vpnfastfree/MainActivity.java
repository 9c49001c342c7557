/*
 * Runs the main screen of a VPN client: it signs up or logs in against a server, stores the
 * returned server addresses, port options and ad settings, and starts or stops an OpenVPN tunnel
 * from a single connect button. Connection state lives in the "connected" and "connecting"
 * booleans of the private preferences. toggleVpn, connect and the updateState callback write them,
 * and updateConnectionUi repaints from them. A connect goes through connect, requestVpnPermission
 * and onActivityResult to prepareProfile, which fills the profile and launches OpenVPN on a
 * background thread. The loading screen stays up until both the login data (dataLoaded) and the
 * launch ad (launchAdPending cleared) are done, and interstitials and banners appear according to
 * percentage rolls.
 */
package com.free.vpn.proxy.unblock.vpnfastfree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.proxy.unblock.vpnfastfree.util.AdManager;
import com.free.vpn.proxy.unblock.vpnfastfree.util.ApiClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements VpnStatus.StateListener {
   /**
    * Request codes that onActivityResult uses to tell results apart; importProfile passes
    * PROFILE_IMPORT_REQUEST when it starts the converter.
    */
   private static final int VPN_PERMISSION_REQUEST = 70;
	private static final int SELECT_PROFILE_REQUEST = 92;
	private static final int PROFILE_IMPORT_REQUEST = 231;

	/**
	 * Name of the private preferences file opened in onCreate, holding connection flags, ad
	 * settings, port options and the port index.
	 */
	public static final String PREFS_NAME = "MyPrefs";
	public static final String SHORTCUT_PROFILE_UUID_EXTRA = "vpn.openvpn.shortcutProfileUUID";
	public static final String SHORTCUT_PROFILE_NAME_EXTRA = "vpn.openvpn.shortcutProfileName";
	public static final String SHOW_NO_LOG_WINDOW_EXTRA = "vpn.openvpn.showNoLogWindow";

	private TextView infoText;
	private TextView timeText;
	private TextView ipText;
	private TextView speedText;
	private TextView titleText;
	private TextView subtitleText;

	private Button connectButton;
	/**
	 * Set by the service connection made in onResume, and reset to null on pause, destroy or
	 * service disconnect, so every use checks for null first.
	 */
	protected OpenVPNService vpnService;
	private ServiceConnection serviceConnection;
	/**
	 * The profile named "vpn", looked up in initMainScreen and again on each connect.
	 */
	private VpnProfile loadedProfile;
	/**
	 * True between onResume and onPause; interstitials are shown only while it is set.
	 */
	private boolean isResumed;

	/**
	 * Created in onCreate only after a first successful connection has been recorded
	 * ("connectedonce"), so it is null on earlier launches and every caller checks it.
	 */
	public AdManager adController;
	public ApiClient apiClient;

	AdView bannerAd;
	WebView contentWebView;
	SharedPreferences prefs;
	SharedPreferences defaultPrefs;

	private String username;


	/**
	 * Set by LoginTask once a valid server address has arrived; together with launchAdPending it
	 * decides when the loading screen is hidden.
	 */
	public boolean dataLoaded = false;
	/**
	 * Cleared by onLaunchAdDone when the launch ad is closed, skipped or given up on.
	 */
	public boolean launchAdPending = true;
	/**
	 * Once set by updateState after a TUN failure, updateConnectionUi stops repainting, so the
	 * error text stays visible.
	 */
	public boolean tunError=false;
	Random random = new Random();

	// the probabilities for appearance of stuff
	private int shareProb = 5;

	/**
	 * Percentages loaded from preferences and replaced by the login response, in the same 0..100
	 * scale as the ad probabilities.
	 */
	private int rateProb = 5;

	private boolean adsConfigured = true;

	int launchCount = 0;

	// default ad probabilities
	private int launchAdProb = 100;// on start
	/**
	 * Percentages checked with rollProbability, so 100 always shows and 0 never does; these
	 * defaults are overwritten from preferences and the login data.
	 */
	private int resumeAdProb = 100;// on resume
	private int connectAdProb = 100; // on connect
	private int bannerAdProb = 100;// for banner


	// interstitial ad units, replaced by the server configuration
	private String launchAdUnitId = "ca-app-pub-0000000000000000/0000000001";
	private String resumeAdUnitId = "ca-app-pub-0000000000000000/0000000002";
	private String connectAdUnitId = "ca-app-pub-0000000000000000/0000000003";

	// banner ad unit, replaced by the server configuration
	private String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000004";


	private boolean hasAdLoaded = false;

	// set once a root command succeeded
	private boolean rootGranted = false;

	/**
	 * Profile handed to connectWithProfile and filled by prepareProfile; StartVpnThread launches
	 * whatever it holds at run time.
	 */
	private VpnProfile vpnProfile;

	/**
	 * When true, finishPendingAction runs toggleVpn again after an ad; toggleVpn clears it at its
	 * end.
	 */
	private boolean disconnectPending = false;

	/**
	 * Count of empty login responses; it scales both the retry delay and the login request
	 * timeout.
	 */
	private int retryCount = 0;

	public InterstitialAd launchInterstitial;
	public InterstitialAd resumeInterstitial;

	// which port to use for connecting
	int portIndex;

	/**
	 * Converts density-independent pixels using the current display metrics; for example 10 dp at
	 * density 2.0 gives 20 px, truncated to int.
	 */
	public static int dpToPx(float dp, Context context){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Adds the view's top offset to each ancestor's offset, recursing until the parent is the root
	 * view; a view 30 px down inside a container at 100 px yields 130.
	 */
	private int getAbsoluteTop(View view) {
		if(view.getParent()==view.getRootView())
			return view.getTop();
		else
			return view.getTop() + getAbsoluteTop((View)view.getParent());
	}

	/**
	 * Splits seconds into hours, minutes and seconds, zero-padding each part below 10: 3725 gives
	 * "01:02:05" and 7 gives "00:00:07"; hours above 99 print with more digits.
	 */
	private String formatDuration(long seconds) {
		if(seconds<60) {
			return "00:00:"+(seconds<=9?"0":"")+seconds;
		}
		else {
			int hours = (int)(seconds/3600);
			int minutes = (int)((seconds%3600)/60);
			int remainingSeconds = (int)((seconds%3600)%60);
			return (hours<=9?"0":"")+hours+":"+(minutes<=9?"0":"")+minutes+":"+(remainingSeconds<=9?"0":"")+remainingSeconds;
		}
	}

	/**
	 * Starts the config converter activity with the import action and the file URI from an
	 * AsyncTask, tagged with PROFILE_IMPORT_REQUEST; any exception is swallowed.
	 */
	private void importProfile(Uri uri) {
		class ImportProfileTask extends AsyncTask<Uri, Void, Void> {
			@Override
			protected Void doInBackground(Uri... args) {
				try {
					Uri uri = args[0];
					Intent startImport = new Intent(getApplicationContext(), VPNConfigConverter.class);
					startImport.setAction("vpn.openvpn.IMPORT_PROFILE");
					startImport.setData(uri);
					startActivityForResult(startImport, PROFILE_IMPORT_REQUEST);
				} catch(Exception ex) {
				}
				return null;
			}
		}

		new ImportProfileTask().execute(uri);
	}

	/**
	 * Stores the profile so requestVpnPermission and prepareProfile work on it, then starts the
	 * permission step.
	 */
	private void connectWithProfile(VpnProfile profile) {
		vpnProfile = profile;
		connectVpn();
	}

	/**
	 * Uses fixed notification id 1, so each call replaces the previous status notification;
	 * tapping it reopens this activity, and FLAG_CANCEL_CURRENT replaces any earlier pending
	 * intent.
	 */
	private void showNotification(String title, String msg) {
		try {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, notificationChannelId)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(title)
							.setContentText(msg);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, MainActivity.class);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			// Gets an instance of the NotificationManager service
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// builds the notification and issues it.
			mNotificationManager.notify(1, mBuilder.build());
		} catch (Exception ex) {
		}
	}

	/**
	 * commit writes synchronously, so the value is readable by the next prefs lookup.
	 */
	private void saveBoolean(String name, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * connectPrompt is true for user taps and finishPendingAction, and false for the automatic
	 * port retry in updateState, which therefore never rolls for an ad.
	 */
	private void toggleVpn(boolean connectPrompt) {
		if (rollProbability(connectAdProb) && connectPrompt) {
			// lets see if we can show our interstitial?
			maybeShowInterstitial(0);
		}

		// Clears both flags before stopping the tunnel so the repaint below already shows the
		// disconnected state.
		if (prefs.getBoolean("connected", false)) { // disconnect
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("connected", false);
			editor.putBoolean("connecting", false);
			editor.commit();

			ProfileManager.b(MainActivity.this);

			if (vpnService != null && vpnService.e() != null)
				vpnService.e().a();
		} else if (!prefs.getBoolean("connected", false)
			&& !prefs.getBoolean("connecting", false)) { // connect
			connect();
		} else if (prefs.getBoolean("connecting", false)) {// still connecting, do nothing
		}

		// Repaints for whichever branch ran, then clears any pending disconnect so
		// finishPendingAction does not toggle twice.
		updateConnectionUi(); // update UI
		disconnectPending = false;
	}

	/**
	 * Returns false when no activity can handle the intent, letting callers fall back to another
	 * intent.
	 */
	private boolean startActivitySafely(Intent intent) {

		try {
			startActivity(intent);

			return true;
		} catch (ActivityNotFoundException e) {

			return false;
		}
	}

	/**
	 * True when the FLAG_SYSTEM bit is set in the application flags.
	 */
	private boolean isSystemApp(ApplicationInfo ai) {
		return ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * Runs the command through su -c and blocks until it exits; only exit status 0 sets
	 * rootGranted, and failures just print the stack trace.
	 */
	private void runRootCommand(String command) {
		Process p;
		ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
		try {
			p = pb.start();
			int ret = p.waitFor();
			if (ret == 0) {
				rootGranted = true;
			}
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares dot-separated numbers part by part, treating missing parts as 0: "1.2" against
	 * "1.2.1" gives true, "1.10" against "1.9" gives false, and any non-numeric part gives false.
	 */
	private boolean isVersionOlder(String version1, String version2) {
		try {
			final String[] parts1 = version1.split("\\.");
			final String[] parts2 = version2.split("\\.");
			for (int i = 0, end = Math.max(parts1.length, parts2.length); i < end; i++) {
				final int a = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
				final int b = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
				if (a < b) return true;
				if (a > b) return false;
			}
			return false; // equal
		} catch (Exception ex) {
		}
		return false;
	}

	private void saveString(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}

	private boolean rollProbability(int probability) {
		// The roll is 0..99 and must be strictly below the probability. So 100 always passes, 50
		// passes 50 times in 100, and 0 never passes.
		return random.nextInt(100) < probability;
	}

	/**
	 * The same id is used to register the channel and to build every notification, so the two must
	 * match.
	 */
	String notificationChannelId = "1";

	/**
	 * Channels exist only from API 26; below that the id passed to the builder has no effect.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(notificationChannelId,
				"VPN Fast Notification", importance);
			channel.setDescription("VPN Fast Connection Notification");
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Restores the values LoginTask saved under the same keys, keeping the current field value
	 * when a key is absent; the banner percentage is stored under "bannerProb".
	 */
	private void loadAdProbabilities() {
		try {
			connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
			resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
			launchAdProb = prefs.getInt("launchAdProb", launchAdProb);
			bannerAdProb = prefs.getInt("bannerProb", bannerAdProb);
			shareProb = prefs.getInt("shareProb", shareProb);
			rateProb = prefs.getInt("rateProb", rateProb);
			launchAdUnitId = prefs.getString("launchIntId", launchAdUnitId);
			resumeAdUnitId = prefs.getString("resumeIntId", resumeAdUnitId);
			connectAdUnitId = prefs.getString("connectIntId", connectAdUnitId);
			bannerAdUnitId = prefs.getString("bannerId", bannerAdUnitId);
		} catch (Exception ex) {
		}
	}

	/**
	 * Read from the "autoPort" preference, which LoginTask sets from the server's "sap" value.
	 */
	boolean autoPort=true;//change port after a failed connection
	boolean cpAntiDPI=true;
	boolean cpUDP=false;
	/**
	 * Defaults for the manual port options, replaced from preferences in prepareProfile when
	 * autoPort is off.
	 */
	String cpPort="443";

	//443, 80, 45000, 4500, 5555, 8000
	String[] portList=new String[]{"443","80","45000","4500","5555","8000"};


	/**
	 * Runs after VPN permission is granted: it sets the username to the stored username plus a
	 * space plus the VPN group, picks one of three server addresses at random, applies the port
	 * and protocol, then launches OpenVPN.
	 */
	private void prepareProfile() {
		vpnProfile = ProfileManager.getInstance(this).getProfileByName("vpn");
		try {
			vpnProfile.username = apiClient.getValue("username") + " " + apiClient.getValue("vpnGroup");
			vpnProfile.password = "";

			// r is 0..99: 67..99 picks serverIp0, 34..66 serverIp1 and 0..33 serverIp2, so the
			// third address gets 34 of 100 draws.
			int r=new Random().nextInt(100);
			if(r > 66){
				vpnProfile.serverName = apiClient.getValue("serverIp0");
			}else  if(r > 33){
				vpnProfile.serverName = apiClient.getValue("serverIp1");
			}else {
				vpnProfile.serverName = apiClient.getValue("serverIp2");
			}

			// In auto mode portIndex runs 0..11 for six ports, since updateState advances it
			// modulo twice the list length.
			autoPort = prefs.getBoolean("autoPort",true);
			if(autoPort){
				portIndex=prefs.getInt("portIndex",0);

				// Even indexes use TCP with AntiDPI and odd indexes use UDP, on port
				// portList[portIndex/2]. For example, index 5 gives UDP on "45000" and index 4
				// gives TCP with AntiDPI on the same port.
				boolean isEven=portIndex%2==0;
				// Integer division maps each port to two consecutive indexes, for example 0 and 1
				// both to "443".
				int portListIndex=portIndex/2;

				//even enable AntiDPI
				if(isEven){
					vpnProfile.useAntiDpi=true;
					vpnProfile.useUdp=false;
				} else {
					vpnProfile.useAntiDpi=false;
					vpnProfile.useUdp=true;
				}
				// Guards against a stored index beyond the list by falling back to TCP with
				// AntiDPI on 443.
				try{
					vpnProfile.serverPort=portList[portListIndex];
				}catch (Exception ex){
					vpnProfile.useAntiDpi=true;
					vpnProfile.useUdp=false;
					vpnProfile.serverPort="443";
				}

			}else{
				//use configured options
				cpAntiDPI= prefs.getBoolean("cpAntiDPI",true);
				// Manual options come from the sdpi, sudp and sport values that LoginTask stored.
				cpUDP=prefs.getBoolean("cpUDP",false);
				cpPort=prefs.getString("cpPort","443");
				vpnProfile.useAntiDpi=cpAntiDPI;
				vpnProfile.useUdp=cpUDP;
				vpnProfile.serverPort=cpPort;
			}

		}catch (Exception ex){
			// A failure, for example a missing profile, is shown to the user, but the launch below
			// still proceeds.
			showMessage(ex.getMessage());
		}

		onProfileReady();

		// Launching happens off the UI thread, using whatever vpnProfile holds at that moment.
		new StartVpnThread().start();
	}

	/**
	 * Hands the prepared profile and the application context to the OpenVPN launcher.
	 */
	private class StartVpnThread extends Thread {
		@Override
		public void run() {
			VPNLaunchHelper.startOpenVpn(vpnProfile, getApplicationContext());
		}
	}



	/**
	 * Removes the task on API 21 and above, then finishes and ends the process, ignoring any
	 * exception.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void exitApp() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			}
			finish();
			System.exit(0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the loading screen while SignupTask runs; success continues in initMainScreen, and
	 * failure exits the app.
	 */
	private void signUpAccount() {
		showLoadingScreen();

		new SignupTask().execute();
	}

	/**
	 * Starts the login and the launch-ad roll, then resets both connection flags to false;
	 * updateState sets them again if a tunnel is already running.
	 */
	private void initMainScreen() {

		new LoginTask().execute();

		maybeShowLaunchAd();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("connecting", false);
		editor.putBoolean("connected", false);
		editor.commit();

		loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");

		if (loadedProfile == null) {
			// Imports the bundled asset config when no profile named "vpn" exists yet.
			importProfile(Uri.parse("file:///android_asset/vpn.ovpn"));
		}

		connectButton = findViewById(R.id.connectVpnButton);
		infoText = findViewById(R.id.infoText);


		findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayStore();
			}
		});

	// connectBusy blocks a nested call while toggleVpn runs and is reset right after it returns.
	connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!connectBusy) {
					connectBusy = true;
					toggleVpn(true);
				}
				connectBusy = false;
			}
		});


	}

	/**
	 * Tries the store app's market scheme first and falls back to the web store page when no app
	 * handles it.
	 */
	private void openPlayStore() {
		// Check whether Google Play Store is installed or not:

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + "com.free.vpn.proxy.unblock.vpnfastfree"));

		if (!startActivitySafely(intent)) {
			final Uri marketUri = Uri
				.parse("https://play.google.com/store/apps/details?id=" + "com.free.vpn.proxy.unblock.vpnfastfree");
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		}

	}

	/**
	 * Runs on the UI thread, creates the banner at most once (while bannerAd is null) and only
	 * when the bannerAdProb roll passes, then inserts it as the first child of the ad container.
	 */
	private void loadBannerAd() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdRequest adRequest;
				try {
					if (rollProbability(bannerAdProb) && bannerAd == null) {
						findViewById(R.id.adView).setVisibility(View.VISIBLE);

						LinearLayout layout = findViewById(R.id.adView);
						bannerAd = new AdView(getApplicationContext());
						bannerAd.setAdUnitId(bannerAdUnitId);
						bannerAd.setAdSize(AdSize.BANNER);
						layout.addView(bannerAd, 0);
						adRequest = new AdRequest.Builder()
								.build();
						bannerAd.loadAd(adRequest);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Called from onCreate only after a first connection has been recorded.
	 */
	private void handleOpenCount() {
		try {
			int openCount = defaultPrefs.getInt("openCount", 0);
			SharedPreferences.Editor editor = defaultPrefs.edit();
			// The stored count cycles 0..4 in the default prefs. The rate dialog appears when the
			// stored value was 4, which is every fifth counted opening.
			editor.putInt("openCount", (openCount + 1) % 5);
			editor.commit();

			if (openCount == 4) {
				// rate upsell
				showRateDialog();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Public with a View parameter so a layout onClick can target it; it uses the same
	 * market-then-web fallback as openPlayStore.
	 */
	public void NewVersionClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + "com.free.vpn.proxy.unblock.vpnfastfree"));
		if (!startActivitySafely(intent)) {
			final Uri marketUri =
					Uri.parse("https://play.google.com/store/apps/details?id=" + "com.free.vpn.proxy.unblock.vpnfastfree");
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		}
	}

	/**
	 * Setting "connecting" before anything else makes repeated calls do nothing until updateState
	 * or a disconnect clears it.
	 */
	public void connect() {
		// connect server
		if (!prefs.getBoolean("connecting", false)
			&& !prefs.getBoolean("connected", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("connecting", true);
			editor.commit();

			// get profile
			loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");

			// now connect
			connectWithProfile(loadedProfile);
		}
	}

	/**
	 * error is a string resource id returned by checkProfile; pressing OK finishes the activity.
	 */
	void showErrorDialog(int error) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle(R.string.config_error_found);
		dialog.setMessage(error);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Exceptions such as showing a dialog while the activity is finishing are swallowed.
	 */
	void showMessage(String message) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			dialog.setTitle("vpn fast");
			dialog.setMessage(message);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} catch (Exception ex) {
		}
	}

    // guards against repeated taps on the connect button
    boolean connectBusy = false;

	/**
	 * Maps OpenVPN levels onto the stored flags: not connected, unknown and auth failed clear
	 * both, connected sets "connected" and "firstconnected", and other levels leave the flags as
	 * they are.
	 */
	@Override
	public void updateState(String state, String logmessage, int vpnEventLogLevel, VpnStatus.ConnectionStatus level) {
		try {
			// we must update openvpn state
			if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL ||
				level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {// not connected
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("connected", false);
				editor.putBoolean("connecting", false);
				editor.commit();
			} else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {// connected
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("connected", true);
				editor.putBoolean("firstconnected", true);
				editor.putBoolean("connecting", false);
				editor.commit();
			}

			//changing port if connecting fails
			if(state.contains("FATAL")){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (autoPort) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("portIndex", ((portIndex + 1) % (portList.length * 2)));
								editor.commit();
								toggleVpn(false);
							}
						}catch (Exception ex){

						}
					}
				});
			}

			updateConnectionUi();

			// tun fix
			if(logmessage.contains("Cannot open TUN")){
				tunError=true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

								connectButton.setText("Connect");
								connectButton.setBackgroundResource(R.drawable.button_default);
								connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
								infoText.setTextColor(Color.RED);
								infoText.setText("Error: Cannot Open TUN. Possible solutions:\n1. You device maybe not supported tun interface.\n2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");

					}
				});

			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Connecting always begins with the profile check and the permission request.
	 */
	void connectVpn() {
		requestVpnPermission();
	}

	/**
	 * Shows an ad only when the ad controller is ready and more than adInterval seconds (default
	 * 180) have passed since "interstitialLastShow"; for example 200 s since the last show against
	 * 180 shows one. It returns true whenever that branch is taken, even when paused.
	 */
	public boolean maybeShowInterstitial(int activityCount) {
		try {
			// show an interstitial if the ad manager is ready and the ad interval has passed
			Time time = new Time();
			time.setToNow();
			int adInterval = 180;
			try {
				adInterval = Integer.parseInt(prefs.getString("adInterval", "180"));
			} catch (Exception ex2) {
			}
			if (adController != null &&
				adController.isReady() &&
				(TimeUnit.MILLISECONDS.toSeconds(time.toMillis(true) - prefs.getLong("interstitialLastShow", 0))) >
					adInterval) {
				showLoadingScreen();

				try {
					if (isResumed) {
						adController.show();
						return true;
					} else {
						disconnectPending = false;
						hideLoadingScreen();
						return true;
					}
				} catch (Exception ex) {
					// if something happens, consider the second activity is finished..
					disconnectPending = false;
					finishPendingAction();
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception ex) {
			// if something happens, consider the second activity is finished..
			disconnectPending = false;
			finishPendingAction();
			return false;
		}
	}

	/**
	 * Rejects a profile whose check returns an error resource, runs optional root steps from the
	 * default preferences, and asks for VPN consent; prepare returns null when consent already
	 * exists, so both paths reach prepareProfile through onActivityResult.
	 */
	void requestVpnPermission() {

			int vpnOk = vpnProfile.checkProfile(this);

			if (vpnOk != R.string.no_error_found) {
				showErrorDialog(vpnOk);
				return;
			}

		Intent intent = VpnService.prepare(MainActivity.this);
		boolean useCM9Fix = defaultPrefs.getBoolean("useCM9Fix", false);
		boolean loadTunModule = defaultPrefs.getBoolean("loadTunModule", false);
		if (loadTunModule) {
			runRootCommand("insmod /system/lib/modules/tun.ko");
		}
		if (useCM9Fix && !rootGranted) {
			runRootCommand("chown system /dev/tun");
		}
		if (intent != null) {
			try {
				VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
						VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

				startActivityForResult(intent, VPN_PERMISSION_REQUEST);
			} catch (ActivityNotFoundException ane) {
				// the system image has no VPN support
				VpnStatus.a(R.string.no_vpn_support_image);
				onProfileReady();
				finish();
				System.exit(0);
			}
		} else {
			onActivityResult(VPN_PERMISSION_REQUEST, Activity.RESULT_OK, null);
		}

	}

	/**
	 * Checks once a second whether the launch ad is loaded, showing it if so; it gives up through
	 * onLaunchAdDone when retries run out or loading has stopped, so a start value of 10 waits
	 * about 11 seconds at most.
	 */
	public void showInterstitialWithRetry(final int maxRetry) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						if (launchInterstitial != null &&
							launchInterstitial.isLoaded()) {
							launchInterstitial.show();
						} else if (maxRetry == 0 || launchInterstitial == null || !launchInterstitial.isLoading()) {
							// let us not wait for failed ads from startup
							onLaunchAdDone();
						} else {
							// still loading, try again
							showInterstitialWithRetry(maxRetry - 1);
						}
						}
					});
				}
			}, 1000);
	}

	void onProfileReady() {
	}

	/**
	 * The positive button is "Not now" and does nothing; the negative "Rate it" opens the store.
	 */
	void showRateDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle("Love using " + getString(R.string.app_name));
		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.setMessage("If you enjoy using " + getString(R.string.app_name) + ", please take a moment to rate us with a 5-stars. Thank you!");
		dialog.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openPlayStore();
			}
		});
		dialog.show();
	}

	/**
	 * Same layout as the rate dialog, with "Share" opening the system share chooser.
	 */
	void showShareDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle("Sharing is caring");
		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
		dialog.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				shareApp();
			}
		});
		dialog.show();
	}

	/**
	 * Called after an ad ends or fails: it hides the loading screen, dismisses the ad, and resumes
	 * the toggle if one was pending.
	 */
	public void finishPendingAction() {
		try {
			hideLoadingScreen();

			// dispose of ad screen
			if (adController != null)
				adController.dismiss();

			// show proper connect screen
			if (disconnectPending) {
				toggleVpn(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Paints one of three states from the stored flags on the UI thread and posts the matching
	 * notification; nothing is repainted while tunError is set. The first connected repaint
	 * records "connectedonce", which later launches use for ads and the open count.
	 */
	public void updateConnectionUi() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (!tunError) {
						if (prefs.getBoolean("connected", false)) {
							connectButton.setText("Disconnect");
							connectButton.setBackgroundResource(R.drawable.button_green);
							connectButton.setTextColor(getResources().getColor(R.color.button_green_color));
							infoText.setText("VPN connection established.");

							showNotification(getString(R.string.app_name), "Tap to disconnect.");
							if (!prefs.getBoolean("connectedonce", false)) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("connectedonce", true);
								editor.commit();
							}
						} else if (prefs.getBoolean("connecting", false)) {
							connectButton.setText("Connecting");
							connectButton.setBackgroundResource(R.drawable.button_red);
							connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
							infoText.setText("Waiting for VPN connection.");
						} else {
							connectButton.setText("Connect");
							connectButton.setBackgroundResource(R.drawable.button_default);
							connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
							infoText.setText("Tap button above to connect");

							showNotification(getString(R.string.app_name), "Tap to connect.");
						}
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Sends a plain-text share with the store link through a chooser, so the user picks the target
	 * app.
	 */
	void shareApp() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "vpn fast");
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"vpn fast unblocks websites and apps, secures your internet connection when using public wifi hotspots.\nGet it for free on Android!" +
						"\n\nhttps://play.google.com/store/apps/details?id=" + "com.free.vpn.proxy.unblock.vpnfastfree");
		startActivity(Intent.createChooser(sendIntent, "Share vpn fast"));
	}

	/**
	 * Adds a WebView showing remote content tagged with the package name; links whose URL lacks
	 * "appcontent" open in an external app, URLs containing "close" hide the view, and load errors
	 * hide it too.
	 */
	public void loadContentWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					contentWebView = new WebView(getApplicationContext());
					RelativeLayout layout = findViewById(R.id.webView);
					layout.addView(contentWebView);
					contentWebView.loadUrl("https://cdn.appcontent.example/content.php?v=" + getPackageName());
					contentWebView.setWebViewClient(new WebViewClient() {
						public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
							webView.setVisibility(View.GONE);
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if (!url.contains("appcontent")) {
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivitySafely(intent);
								return true;
							} else if (url.contains("close")) {
								view.setVisibility(View.GONE);
								return true;
							} else return false;
						}
					});
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Failures are swallowed, for example when the layout lacks the view.
	 */
	void showLoadingScreen() {
		try {
			RelativeLayout layout = findViewById(R.id.loadingScreen);
			layout.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	void hideLoadingScreen() {
		RelativeLayout layout = findViewById(R.id.loadingScreen);
		layout.setVisibility(View.GONE);
	}

	/**
	 * On a passing roll it keeps the loading screen up while the launch ad loads and polls for it;
	 * otherwise the loading screen is hidden at once.
	 */
	void maybeShowLaunchAd() {
		if (rollProbability(launchAdProb)) {
			showLoadingScreen();
			loadLaunchInterstitial();
			showInterstitialWithRetry(10);
		} else {
			hideLoadingScreen();
		}
	}

	/**
	 * The ad is normally shown by the showInterstitialWithRetry polling; onAdLoaded shows it only
	 * if that wait already ended and the activity is resumed. Closing it always calls
	 * onLaunchAdDone.
	 */
	public void loadLaunchInterstitial() {
		try {
			launchInterstitial = new InterstitialAd(this);
			launchInterstitial.setAdUnitId(launchAdUnitId);
			launchInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (!launchAdPending && isResumed) {
						launchInterstitial.show();
					}
				}

				@Override
				public void onAdClosed() {
					onLaunchAdDone();
				}
			});

			AdRequest adRequest = new AdRequest.Builder()
					.build();

			launchInterstitial.loadAd(adRequest);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reloads after each close so the next onStart can find a loaded ad; closing also runs
	 * onLaunchAdDone.
	 */
	public void loadResumeInterstitial() {
		try {
			resumeInterstitial = new InterstitialAd(this);
			resumeInterstitial.setAdUnitId(resumeAdUnitId);
			resumeInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {


				}

				@Override
				public void onAdClosed() {
					onLaunchAdDone();

					// load again for next try
					AdRequest adRequest = new AdRequest.Builder().build();
					resumeInterstitial.loadAd(adRequest);
				}
			});

			AdRequest adRequest = new AdRequest.Builder()
					.build();

			resumeInterstitial.loadAd(adRequest);
		} catch (Exception ex) {
		}
	}

	/**
	 * A granted VPN permission leads to prepareProfile, and a refusal ends the process; for a
	 * profile selection the returned UUID is passed on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VPN_PERMISSION_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				prepareProfile();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User does not want us to start, so we just vanish
				VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
						R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

				finish();
				System.exit(0);
			}

		} else if (requestCode == SELECT_PROFILE_REQUEST) {
			String profileUUID = data.getStringExtra("vpn.openvpn.profileUUID");
			ProfileManager.a(this, profileUUID);

		}
	}

	/**
	 * The ad controller gets the first chance to consume the back press.
	 */
	@Override
	public void onBackPressed() {
		if (adController != null && adController.handleBackPressed())
			return;
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the preferences must be open before loadAdProbabilities and the
		// username lookup, and an empty username sends the user to signup instead of login.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// Turns off HTTP keep-alive for HttpURLConnection in this process.
		System.setProperty("http.keepAlive", "false");

		try {
			random = new Random();
		} catch (Exception ex) {
		}

		apiClient = new ApiClient(this);

		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		loadAdProbabilities();

		try {
			username = apiClient.getValue("username");
		}catch(Exception ex){
			showMessage(ex.getMessage());
		}

		// The ad controller is created only once a connection has ever succeeded.
		if (prefs.getBoolean("connectedonce", false)) {

			// initialize advertising
			adController = new AdManager(this, connectAdUnitId);


		}

		loadBannerAd();

		loadContentWebView();

		if (username.isEmpty()) {
			signUpAccount();
		} else {
			initMainScreen();
		}

		if (prefs.getBoolean("connectedonce", false)) {
			handleOpenCount();
		}

		createNotificationChannel();
	}

	/**
	 * Waits retryCount times 2 seconds before logging in again, so 2 s after the first empty
	 * response and 4 s after the second.
	 */
	public class RetryLoginRunnable implements Runnable {

		public RetryLoginRunnable() {
		}

		@Override
		public void run() {
			try {
				Thread.sleep(retryCount * 2000);
			} catch (Exception ex) {
			}

			new LoginTask().execute();
		}
	}

	/**
	 * Requests a new account; the returned username must be exactly 32 characters to be stored,
	 * and any other outcome shows an error and exits the app.
	 */
	class SignupTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				return apiClient.request("signup");
			} catch (Exception ex) {
			}
			return "";
		}

		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!result.isEmpty()) {
							try {
								JSONObject json = (JSONObject) new JSONParser().parse(result);
								if (((String) json.get("status")).equals("OK")) {
									JSONObject info = (JSONObject) json.get("info");
									username = (String) info.get("username");

									if (username.length() == 32) {
										apiClient.setValue("username", username);
										initMainScreen();
									} else {
										showMessage("VPN Server connection failed!");
										exitApp();
									}
								} else {
									showMessage("VPN Server connection failed!");
									exitApp();
								}
							} catch (Exception ex) {
								showMessage("VPN Server connection failed!");
								exitApp();
							}
						} else {
							showMessage("VPN Server connection failed!");
							exitApp();
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Logs in with the stored username; the timeout grows with retries, 30 at the first attempt,
	 * then 60 and 90.
	 */
	class LoginTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				String username = apiClient.getValue("username");

				apiClient.timeout = (retryCount + 1) * 30;// request timeout grows with each retry

				return apiClient.request("login", username);
			} catch (Exception ex) {
			}
			return "";
		}

		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!result.isEmpty()) {
							try {

								JSONObject json = (JSONObject) new JSONParser().parse(result);
								if (((String) json.get("status")).equals("OK")) {
									JSONObject info = (JSONObject) json.get("info");

									String ip0 = (String) info.get("ip0");
									String ip1 = (String) info.get("ip1");
									String ip2 = (String) info.get("ip2");
									String sap = (String) info.get("sap");
									String sdpi = (String) info.get("sdpi");
									String sudp = (String) info.get("sudp");
									String sport = (String) info.get("sport");
									String adi = (String) info.get("adi");
									String adil = (String) info.get("adil");
									String adir = (String) info.get("adir");
									String adb = (String) info.get("adb");
									String adInterval =(String) info.get("mi");
									String timeout = (String) info.get("timeout");

									// read configuration parameters
									String group = (String) info.get("group");

									String rate = (String) info.get("rate");

									// A missing or non-numeric key throws and skips saving this
									// block, while fields already assigned keep their new values
									// for this session.
									try {
										JSONObject data = (JSONObject) info.get("data");

										connectAdProb = Integer.parseInt((String) data.get("connectAdProb"));
										resumeAdProb = Integer.parseInt((String) data.get("resumeAdProb"));
										launchAdProb = Integer.parseInt((String) data.get("launchAdProb"));
										bannerAdProb = Integer.parseInt((String) data.get("bannerProb"));

										/* Launch intADS */
										launchAdUnitId = (String) data.get("launchIntId");
										// Resume intADS
										resumeAdUnitId = (String) data.get("resumeIntId");

										// connect intADS
										connectAdUnitId = (String) data.get("connectIntId");

										/* Banner */
										bannerAdUnitId = (String) data.get("bannerId");

										shareProb = Integer.parseInt((String) data.get("shareProb"));

										rateProb = Integer.parseInt((String) data.get("rateProb"));

										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("connectAdProb", connectAdProb);
										editor.putInt("resumeAdProb", resumeAdProb);
										editor.putInt("launchAdProb", launchAdProb);
										editor.putInt("bannerProb", bannerAdProb);
										editor.putInt("shareProb", shareProb);
										editor.putInt("rateProb", rateProb);
										editor.putString("launchIntId", launchAdUnitId);
										editor.putString("resumeIntId", resumeAdUnitId);
										editor.putString("connectIntId", connectAdUnitId);
										editor.putString("bannerId", bannerAdUnitId);
										editor.commit();

									} catch (Exception ex2) {
									}


									// Each network index from 0 to networkCount minus 1 gets its
									// server weight, and a missing or non-numeric value becomes 0;
									// the weights are committed and recalculated only when the ad
									// controller exists.
									try {
										int ads = Integer.valueOf((String) info.get("ads"));

										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("firstAdNetwork", ads);
										if (adController != null) {
											for (int i = 0; i < AdManager.networkCount; i++) {
												if (!info.containsKey("ad" + String.valueOf(i))) {
													editor.putInt("adWeight" + String.valueOf(i), 0);
												} else {
													try {
														editor.putInt("adWeight" + String.valueOf(i), Integer
														.valueOf( (String) info.get("ad" + String.valueOf(i)))  );
													} catch (Exception ex3) {
														editor.putInt("adWeight" + String.valueOf(i), 0);
													}
												}
											}
											editor.commit();
											// calculate adweights
											AdManager.updateAdWeights();
										}

									} catch (Exception ex2) {
									}
									// Server settings are stored only when ip0 is a valid address;
									// the flags sap, sdpi and sudp count as true only for "1", and
									// a null value throws into the outer error path.
									if (ApiClient.isValidAddress(ip0)) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("adInterval", adInterval);
										editor.putString("timeout", timeout);
										editor.putBoolean("autoPort",sap.equals("1"));
										editor.putBoolean("cpAntiDPI",sdpi.equals("1"));
										editor.putBoolean("cpUDP",sudp.equals("1"));
										editor.putString("cpPort",sport);
										editor.commit();

										apiClient.setValue("serverIp0", ip0);
										apiClient.setValue("serverIp1", ip1);
										apiClient.setValue("serverIp2", ip2);
										apiClient.setValue("vpnGroup", group);
										dataLoaded = true;
										// The loading screen is hidden only once both the login
										// data is in and the launch ad is finished. Whichever
										// finishes second does the hiding; onLaunchAdDone covers the
										// other order.
										if (!launchAdPending) {
											RelativeLayout layout = findViewById(R.id.loadingScreen);
											layout.setVisibility(View.GONE);
											updateConnectionUi();
										}
									} else {

										showMessage("VPN Server connection failed!");
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean("connecting", false);
										editor.commit();
									}
								} else {
									showMessage("VPN Server connection failed!");
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("connecting", false);
									editor.commit();
								}

							} catch (Exception ex) {
								showMessage("VPN Server connection failed!");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("connecting", false);
								editor.commit();
							}
						} else {
							// An empty response counts as a failure: retries run while the count
							// stays below 3, so the third empty response in a row shows the error
							// and clears "connecting".
							retryCount++;
							// retry login
							if (retryCount < 3)
								new Thread(new RetryLoginRunnable()).start();
							else {
								showMessage("VPN Server connection failed!");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("connecting", false);
								editor.commit();

							}
						}
					} catch (Exception ex) {
						showMessage("VPN Server connection failed!");
					}

				}
			});
		}
	}

	/**
	 * Releases the banner, the state listener, the service binding and the ad controller; each is
	 * nulled so later callbacks see them as gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}

		try {
			VpnStatus.removeStateListener(this);
		} catch (Exception ex) {
		}

		try {
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				serviceConnection = null;
				vpnService = null;
			}
		} catch (Exception ex) {
		}

		if (adController != null) {
			adController.destroy();
			adController = null;
		}

		apiClient = null;
	}

	/**
	 * On the first pause after a recorded connection it preloads the resume ad, if its percentage
	 * is nonzero, then stops listening to VPN state and unbinds the service.
	 */
	public void onPause() {
		super.onPause();

		isResumed = false;

		if (resumeAdProb != 0 &&
			resumeInterstitial == null && prefs.getBoolean("connectedonce", false)) {
			loadResumeInterstitial();
		}

		if (bannerAd != null) {
			bannerAd.pause();
			bannerAd.setEnabled(false);
		}

		try {
			VpnStatus.removeStateListener(this);
		} catch (Exception ex) {
		}

		try {
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				serviceConnection = null;
				vpnService = null;
			}
		} catch (Exception ex) {
		}

		if (adController != null) {
			adController.pause();
		}
	}

	/**
	 * Rebinds the OpenVPN service with its start action, registers for state updates, and repaints
	 * from the stored flags.
	 */
	public void onResume() {
		super.onResume();
		isResumed = true;

		if (bannerAd != null) {
			bannerAd.resume();
			bannerAd.setEnabled(true);
		}

		if (adController != null) {
			adController.resume();
		}


		try {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
					vpnService = binder.getService();
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					vpnService = null;
				}
			};

			VpnStatus.addStateListener(this);

			Intent intent = new Intent(this, OpenVPNService.class);
			intent.setAction("de.blinkt.openvpn.START_SERVICE");
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			updateConnectionUi();
		} catch (Exception ex) {

		}
	}

	/**
	 * onStart runs before onResume, and the resume ad appears only if one was preloaded during an
	 * earlier pause.
	 */
	protected void onStart() {
		super.onStart();

		if (adController != null) {
			adController.start();
		}

		// show the resume interstitial with the configured probability
		if (rollProbability(resumeAdProb)) {
			showResumeInterstitial();
		}
	}

	/**
	 * Stops the ad controller and VPN state updates while the activity is hidden.
	 */
	public void onStop() {
		super.onStop();

		if (adController != null) {
			adController.stop();
		}


		try {

			VpnStatus.removeStateListener(this);

			if (vpnService != null)
				unbindService(serviceConnection);
		} catch (Exception ex) {
		}

	}

	/**
	 * Does nothing when no resume ad has been loaded yet.
	 */
	public void showResumeInterstitial() {
		if (resumeInterstitial != null && resumeInterstitial.isLoaded()) {
			resumeInterstitial.show();
		}
	}

	/**
	 * Marks the launch ad finished; if login data has already arrived it hides the loading screen
	 * now, and otherwise LoginTask does so when it completes.
	 */
	public void onLaunchAdDone() {
		try {
			launchAdPending = false;
			if (dataLoaded) {
				RelativeLayout layout = findViewById(R.id.loadingScreen);
				layout.setVisibility(View.GONE);
				updateConnectionUi();
			}
		} catch (Exception ex) {
		}
	}
}
