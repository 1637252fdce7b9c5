package stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the VPN protocol library and the device's tun interface, which no registry
 * serves. It speaks a line protocol over TCP to the gateway (Panel plays it): "LOGIN user pass"
 * is answered "OK address" or "ERR why", and each "PING" keepalive "PONG" or "ERR why". It
 * counts every byte it carries each way.
 */
public class Tunnel implements Closeable {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    private volatile long txBytes;
    private volatile long rxBytes;

    public Tunnel(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
    }

    // Sends one line and returns the answer; an "ERR" answer is thrown with the gateway's reason.
    private synchronized String ask(String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
        txBytes += bytes.length;
        String answer = in.readLine();
        if (answer == null) throw new IOException("The gateway closed the connection");
        rxBytes += answer.getBytes(StandardCharsets.UTF_8).length + 1;
        if (answer.startsWith("ERR ")) throw new IOException(answer.substring(4));
        return answer;
    }

    // Logs in and returns the address the gateway gives this end of the tunnel.
    public String login(String user, String password) throws IOException {
        return ask("LOGIN " + user + " " + password).substring(3);
    }

    public void keepalive() throws IOException {
        ask("PING");
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
