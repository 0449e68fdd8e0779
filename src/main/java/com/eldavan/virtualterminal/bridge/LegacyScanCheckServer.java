/*
 * Runs a small socket server that answers legacy Flash clients with scan check image text
 * registered under a token. Each accepted connection gets its own responder thread. That thread
 * reads one request at a time and answers the Flash cross-domain policy request with an HTTP-style
 * XML reply. It treats any other text as a token to look up in the shared map that registerBuffer
 * fills. stop sets a flag that each responder checks after every read attempt, so stop ends both
 * listening and the open conversations.
 */
package com.eldavan.virtualterminal.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.log4j.Logger;

/**
 * Emulates a minimal http server that hands out registered scan check
 * image data to legacy Flash clients.
 */
public class LegacyScanCheckServer {
    private static final Logger log = Logger.getLogger(LegacyScanCheckServer.class);
    /**
     * Synchronized because registerBuffer writes from the caller's thread while responder threads
     * read at the same time.
     */
    private Map<String, String> data = Collections.synchronizedMap(new HashMap<String, String>());
    private ServerSocketEx server;
    private int portNumber;
    private volatile boolean isStopped = false;

    public LegacyScanCheckServer(int port) throws IOException {
        portNumber = port;
        server = new ServerSocketEx(port);
        server.addConnectionListener(this::onClientConnected);
    }

    private void onClientConnected(Socket socket) {
        try {
            // The 500 ms read timeout wakes an idle responder so it can check isStopped; after
            // stop, an idle conversation ends within about half a second.
            socket.setSoTimeout(500);
            InputStream streamI = socket.getInputStream();
            OutputStream streamO = socket.getOutputStream();
            Thread readerThread = new ScanCheckDataResponderThread(streamI, streamO);
            readerThread.start();
            log.info("Check scanner image data server got new client connected");
        } catch (Exception e) {
            log.error("Error connecting to client", e);
        }
    }

    public void start() {
        isStopped = false;
        server.start();
        log.info("Legacy Scan Check Image server listening on port: " + server.getPort());
    }

    public void stop() {
        isStopped = true;
        server.stop();
        log.info("Legacy Scan Check Image server stop listen");
    }

    public void awaitForStop() {
        server.awaitForStop();
    }

    @Data
    @AllArgsConstructor
    class ScanCheckDataResponderThread extends Thread {
        private InputStream streamI;
        private OutputStream streamO;

        @Override
        public void run() {
            setName("ScanCheckDataResponderThread");
            while (true) {
                try {
                    String token = readToken(streamI);
                    if (token != null) {
                        if (token.startsWith("GET /crossdomain.xml HTTP/")) {
                            responseCrossdomain(streamO);
                        } else {
                            responseCheckImage(token, streamO);
                        }
                    } else {
                        // A null token means the client closed the stream, which ends this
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

        private void responseCheckImage(String token, OutputStream streamO) throws IOException {
            // Example: "ABC\r\n" loses its last character to become "ABC\r", then the carriage
            // return is removed, giving the lookup key "ABC".
            token = token.substring(0, token.length() - 1);
            token = token.replaceAll("\\r", "");
            // An unknown token gets an empty answer.
            String image = data.getOrDefault(token, "");
            streamO.write(image.getBytes());
            // The zero byte marks the end of the message for the client and is sent even after an
            // empty answer.
            streamO.write(0);

            log.debug("Scanner image data sent " + image.length() + " bytes for token: " + token);
        }

        private String readToken(InputStream stream) throws IOException {
            // Blocks for the first byte only up to the socket timeout; a timeout reaches run as
            // SocketTimeoutException, which is ignored there.
            int b = stream.read();
            if (b==-1) return null;

            // Wait a little bit for the client to send the complete token
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.error(e);
            }

            // The buffer holds the first byte plus whatever arrived during the 100 ms pause; e.g.
            // 20 more bytes available gives a 21-byte buffer. Bytes arriving later are read as the
            // start of the next token.
            int bytes = stream.available() + 1;
            byte[] buffer = new byte[bytes];

            buffer[0] = (byte)b;
            stream.read(buffer, 1, buffer.length-1);

            // Decoded with the platform default charset.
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
