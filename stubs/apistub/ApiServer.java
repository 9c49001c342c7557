// Stand-in for the app's account and settings API server, on this machine: "signup" makes a
// user, "login" answers a known user with the settings it is given (those of
// stubs/apistub/settings.json). It also listens on the settings' VPN port ("sport"), so the engine
// stand-in has something to connect to.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

	private final Set<String> users = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final JSONObject settings;
	private final HttpServer http;
	private final ServerSocket vpnPort;
	private final Thread acceptor = new Thread(this::acceptVpnClients);

	/** Serves the API at http://127.0.0.1:port/api/ with the settings. */
	public ApiServer(int port, JSONObject settings) throws IOException {
		this.settings = settings;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		vpnPort = new ServerSocket(Integer.parseInt((String) settings.get("sport")), 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		http.createContext("/api/", this::handle);
		http.start();
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Stops serving; the ports are free again when it returns. */
	public void stop() throws Exception {
		http.stop(0);
		vpnPort.close();
		acceptor.join(); // the port is released once accept has returned
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
		JSONObject reply = new JSONObject();
		JSONObject info = new JSONObject();
		if (path[0].equals("signup")) {
			StringBuilder username = new StringBuilder();
			for (int i = 0; i < 32; i++)
				username.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
			users.add(username.toString());
			info.put("username", username.toString());
			reply.put("status", "OK");
			reply.put("info", info);
		} else if (path[0].equals("login") && path.length == 2 && users.contains(path[1])) {
			reply.put("status", "OK");
			reply.put("info", settings);
		} else {
			reply.put("status", "ERROR");
		}
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// Holds each VPN client's connection open until the client closes it.
	private void acceptVpnClients() {
		while (!vpnPort.isClosed()) {
			try {
				Socket client = vpnPort.accept();
				new Thread(() -> {
					try (Socket socket = client; InputStream in = socket.getInputStream()) {
						while (in.read() >= 0) {
						}
					} catch (IOException ex) {
					}
				}).start();
			} catch (IOException ex) {
			}
		}
	}
}
