// Stand-in for the merapi bridge library (not available): answers <policy-file-request/> with a
// cross-domain policy that allows the listed "domain:port" entries.
package merapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;

public class PolicyServer extends Thread {
    private static final Logger log = Logger.getLogger(PolicyServer.class);
    private final int port;
    private final List<String> ports;
    private volatile ServerSocket serverSocket;

    public PolicyServer(int port, List<String> ports) {
        super("PolicyServer-" + port);
        this.port = port;
        this.ports = ports;
    }

    public void requestStop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log.warn("Error stopping policy server", e);
        }
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(port)) {
            serverSocket = server;
            while (true) {
                Socket client = server.accept();
                new Thread(() -> attend(client), "PolicyServer-client").start();
            }
        } catch (IOException e) {
            log.info("Policy server stopped: " + e.getMessage());
        }
    }

    private void attend(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) > 0) {
                request.write(b);
            }
            if (request.toString(StandardCharsets.UTF_8.name()).trim().startsWith("<policy-file-request/>")) {
                out.write(policy().getBytes(StandardCharsets.UTF_8));
                out.write(0);
                out.flush();
            }
        } catch (IOException e) {
            log.warn("Error answering policy request", e);
        }
    }

    private String policy() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><cross-domain-policy>");
        for (String entry : ports) {
            int colon = entry.lastIndexOf(':');
            xml.append("<allow-access-from domain=\"").append(entry, 0, colon)
                    .append("\" to-ports=\"").append(entry.substring(colon + 1)).append("\"/>");
        }
        return xml.append("</cross-domain-policy>").toString();
    }
}
