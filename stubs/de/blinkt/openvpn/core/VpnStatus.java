// Stand-in for the OpenVPN engine's VpnStatus (the engine is not served): the connection state
// that the engine reports and the listeners it tells.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_CONNECTING,
		LEVEL_NOTCONNECTED,
		LEVEL_AUTH_FAILED,
		LEVEL_WAITING_FOR_USER_INPUT,
		UNKNOWN_LEVEL
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
	}

	private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

	public static void addStateListener(StateListener listener) {
		// A newly added listener hears nothing until the next update, unlike the engine, which
		// immediately replays its last known state to it.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeStateListener(StateListener listener) {
		listeners.remove(listener);
	}

	public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
		for (StateListener listener : listeners)
			listener.updateState(state, message, resId, level);
	}

	/** Logs the error whose text is the string resource resId. */
	public static void a(int resId) {
		Log.e("VpnStatus", "error, string resource " + resId);
	}
}
