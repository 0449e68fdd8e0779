/*
 * Runs a small socket server through which a remote client sends terminal commands. Each accepted
 * connection gets its own responder thread, which reads one request at a time. The thread answers
 * the Flash cross-domain policy request with an HTTP-style XML reply and passes any other text to
 * updateTerminal. That method dispatches on the words "Update", "Status" and "Reset" to the shared
 * model. stop sets a flag that each responder checks after every read attempt, ending both
 * listening and open conversations.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.log4j.Logger;

public class RemoteUpdate {
    private static final Logger log = Logger.getLogger(RemoteUpdate.class);
    private Map<String, String> data = new HashMap<String, String>();
    private ServerSocketEx server;
    public ICardReaderService cardReaderService;
    /**
     * The shared model is taken once when this object is built; updateTerminal uses it for form
     * upload and reset.
     */
    private ModelLocator modelLocator = ModelLocator.getInstance();
    private int portNumber;
    private volatile boolean isStopped = false;

    public RemoteUpdate(int port) throws IOException {
        portNumber = port;
        server = new ServerSocketEx(port);
        server.addConnectionListener(this::onClientConnected);
    }

    private void onClientConnected(Socket socket) {
        try {
            // The 500 ms read timeout wakes an idle responder so it can check isStopped about
            // twice a second.
            socket.setSoTimeout(500);
            InputStream streamI = socket.getInputStream();
            OutputStream streamO = socket.getOutputStream();
            Thread readerThread = new RemoteUpdateThread(streamI, streamO);
            readerThread.start();
            log.info("Remote update server got new client connected");
        } catch (Exception e) {
            log.error("Error connecting to client", e);
        }
    }

    public void start() {
        isStopped = false;
        server.start();
        log.info("Remote update server listening on port: " + server.getPort());
    }

    public void stop() {
        isStopped = true;
        server.stop();
        log.info("Remote update server stop listen");
    }

    public void awaitForStop() {
        server.awaitForStop();
    }

    @Data
    @AllArgsConstructor
    class RemoteUpdateThread extends Thread {
        private InputStream streamI;
        private OutputStream streamO;

        @Override
        public void run() {
            setName("RemoteUpdateThread");
            while (true) {
                try {
                    String url = readToken(streamI);
                    if (url != null) {
                        if (url.startsWith("GET /crossdomain.xml HTTP/")) {
                            responseCrossdomain(streamO);
                        } else {
                            // handle update, status or reset commands
                            updateTerminal(url, streamO);
                        }
                    } else {
                        // A null request means the client closed the stream, which ends this
                        // conversation.
                        break;
                    }
                } catch (SocketTimeoutException stex) {
                    // Timeout reached
                } catch (SocketException exSocket) {
                    log.error("Error with socket, may be client disconnected without grace", exSocket);
                    break;
                } catch (Exception ex) {
                    log.error("Error attending check image data request", ex);
                }

                if (isStopped) {
                    break;
                }
            }

            log.info("Scan data responder client closed");
        }

        private void updateTerminal(String url, OutputStream streamO) throws IOException {
            log.debug("Action: Upload forms");

            url = url.substring(0, url.length());
            // The checks run in this order, so a request containing both "Update" and "Status" is
            // treated as an update; a request matching none gets no reply.
            if (url.contains("Update")) {
                // Splits at the first ':' only, so later colons stay in tokens[1]; e.g.
                // "Update:a:b" passes "a:b" on. A request with no ':' makes tokens[1] throw, which
                // the general catch in run logs before reading the next request.
                String[] tokens = url.split(":", 2);
                File file = new File(url);
                String fileName = file.getName();
                String filePath = file.getPath();
                // The update path writes nothing back to the client.
                modelLocator.model.uploadFormWithTerminalConfiguration(tokens[1]);

                log.debug("Url to download " + url);
            } else if (url.contains("Status")) {
                log.debug("Status active");
                streamO.write("Active".getBytes());
                // The zero byte marks the end of the reply for the client.
                streamO.write(0);
            } else if (url.contains("Reset")) {
                modelLocator.model.resetTerminal();
                log.debug("Reset");
                streamO.write("ACK".getBytes());
                streamO.write(0);
            }
        }

        private String readToken(InputStream stream) throws IOException {
            int b = stream.read();
            if (b == -1) return null;

            // Wait a little bit for the client to send the complete token
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.error(e);
            }

            // The buffer holds the first byte plus whatever arrived during the 100 ms pause; e.g.
            // 30 more bytes available gives a 31-byte buffer. Later bytes start the next request.
            int bytes = stream.available() + 1;
            byte[] buffer = new byte[bytes];

            buffer[0] = (byte) b;
            stream.read(buffer, 1, buffer.length - 1);

            return new String(buffer);
        }

        private void responseCrossdomain(OutputStream outputStream) throws IOException {
            String xml = "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" /></cross-domain-policy>";
            String httpHeaders = "HTTP/1.1 200 OK\nContent-Type: application/xml\nContent-Length: %d\n\n%s";
            // Content-Length uses the character count, which equals the byte count because the
            // policy text is ASCII.
            String response = String.format(httpHeaders, xml.length(), xml);

            outputStream.write(response.getBytes());
            log.info("Crossdomain policy response sent");
        }
    }

    public void registerBuffer(String token, String buffer) {
        data.put(token, buffer);
    }

    public int getPortNumber() {
        return portNumber;
    }
}
