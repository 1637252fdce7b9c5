package stub;

import app.aladin.ConfigAPI;
import app.aladin.McryptData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reseller panel, which can't be had here, and for the VPN gateways it lists.
 * On this machine, from stubs/panel.json: at ConfigAPI's endpoints it serves the server list
 * (encrypted as the app expects), user validity and time left, to requests with the right token
 * header; at each listed server's port it plays that gateway (see Tunnel), letting a PIN in only
 * while the panel holds it, with that password and unexpired.
 */
public class Panel {
    private static final ConfigAPI CONFIG = new ConfigAPI();

    private final JSONObject data;

    private Panel(JSONObject data) {
        this.data = data;
    }

    // Starts the panel and its gateways, unless they are up already.
    public static synchronized void start() throws IOException, JSONException {
        InetAddress localhost = InetAddress.getByName("localhost");
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(localhost, URI.create(CONFIG.serverEndpoints[0]).getPort()), 0);
        } catch (BindException e) {
            return;
        }
        Panel panel = new Panel(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel.json")), StandardCharsets.UTF_8)));
        http.createContext("/", panel::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        JSONArray servers = panel.data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            String ip = servers.getJSONObject(i).getString("ip");
            ServerSocket gateway = new ServerSocket(Integer.parseInt(ip.substring(ip.indexOf(':') + 1)), 50, localhost);
            daemon(() -> {
                while (true) {
                    try {
                        Socket socket = gateway.accept();
                        daemon(() -> panel.session(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    // Why the panel refuses this user, or null where it holds the PIN, with that password, unexpired.
    private String refusal(String pin, String password) {
        JSONObject user = user(pin);
        if (user == null) return "Unknown PIN";
        if (!user.optString("password").equals(password)) return "Wrong password";
        if (LocalDate.now().isAfter(LocalDate.parse(user.optString("expiry")))) return "Your account has expired";
        return null;
    }

    private JSONObject user(String pin) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("pin").equals(pin)) return users.optJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        String prefix = "/" + CONFIG.API_VERSION + "/";
        int code = 200;
        String body;
        try {
            if (!CONFIG.API_KEY.equals(exchange.getRequestHeaders().getFirst("token"))) {
                code = 403;
                body = "Invalid token";
            } else if (path.equals(prefix + CONFIG.serverList)) {
                body = new McryptData(CONFIG.SECRET_KEY).encrypt(new JSONObject().put("data", data.getJSONArray("servers")).toString());
            } else if (path.startsWith(prefix + CONFIG.userValidity)) {
                String[] login = login(path.substring(prefix.length() + CONFIG.userValidity.length()));
                String why = refusal(login[0], login[1]);
                body = answer(new JSONObject().put("status", String.valueOf(why == null)).put("message", why == null ? "Valid user" : why));
            } else if (path.startsWith(prefix + CONFIG.duration)) {
                String[] login = login(path.substring(prefix.length() + CONFIG.duration.length()));
                JSONObject user = user(login[0]);
                String left = user == null || !user.optString("password").equals(login[1]) ? "-"
                        : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(user.optString("expiry"))) + " days";
                body = answer(new JSONObject().put("duration", left));
            } else {
                code = 404;
                body = "Not found";
            }
        } catch (JSONException e) {
            code = 500;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // "<user>/<password>" as sent, decoded; both empty where a part is missing.
    private static String[] login(String rest) throws UnsupportedEncodingException {
        String[] parts = rest.split("/");
        if (parts.length != 2) return new String[]{"", ""};
        return new String[]{URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8")};
    }

    private static String answer(JSONObject item) throws JSONException {
        return new JSONObject().put("data", new JSONArray().put(item)).toString();
    }

    // One gateway connection: LOGIN, then keepalives while the panel still lets the user in.
    private void session(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = s.getOutputStream()) {
            String line = in.readLine();
            String[] login = line == null ? new String[0] : line.split(" ", 3);
            String why = login.length == 3 && login[0].equals("LOGIN") ? refusal(login[1], login[2]) : "Bad login";
            String reply = why == null ? "OK 10.8.0.2" : "ERR Refused by the gateway: " + why;
            while (true) {
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (why != null || in.readLine() == null) return;
                why = refusal(login[1], login[2]);
                reply = why == null ? "PONG" : "ERR Refused by the gateway: " + why;
            }
        } catch (IOException ignored) {
        }
    }
}
