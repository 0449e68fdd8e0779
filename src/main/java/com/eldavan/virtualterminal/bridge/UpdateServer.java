/*
 * Listens on a port through ServerSocketEx and starts one responder thread per accepted client. A
 * responder reads text requests and answers each one. An HTTP GET for crossdomain.xml gets a fixed
 * policy reply. Text containing "Status" returns the terminal information, text containing "Reset"
 * resets the terminal, and anything else is treated as a file path to send to the terminal. Call
 * start() before clients can connect. stop() ends the listener and, through the shared isStopped
 * flag, each responder.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.util.ModelLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.log4j.Logger;

public class UpdateServer {
    private final static Logger log = Logger.getLogger(UpdateServer.class);

    /**
     * registerBuffer() fills this map by token, and a repeated token replaces the earlier buffer.
     */
    private Map<String, String> data = new HashMap<>();
    private ServerSocketEx server;

    private ModelLocator modelLocator = ModelLocator.getInstance();

    private int portNumber;
    /**
     * Responder threads read this flag. Because their reads time out every 500 ms, each one
     * notices stop() within about that time.
     */
    private volatile boolean isStopped = false;

    public UpdateServer(int port) throws IOException {
        this.portNumber = port;
        this.server = new ServerSocketEx(port);
        this.server.addConnectionListener(this::onClientConnected);
    }

    /**
     * Runs on the ServerSocketEx accept thread. The 500 ms read timeout keeps the responder's
     * blocking read from hiding a stop request.
     */
    private void onClientConnected(Socket socket) {
        try {
            socket.setSoTimeout(500);
            InputStream streamI = socket.getInputStream();
            OutputStream streamO = socket.getOutputStream();
            Thread readerThread = new UpdateResponderThread(streamI, streamO);
            readerThread.start();

            log.info("Check scanner image data server got new client connected");
        } catch (Exception e) {
            log.error( "Error connecting to client", e);
        }
    }

    public void start() {
        isStopped = false;
        server.start();
        log.info("Legacy Scan Check Image server listening on port: " + this.server.getPort());
    }

    public void stop() {
        isStopped = true;
        server.stop();
        log.info("Legacy Scan Check Image server stop listen");
    }

    public void awaitForStop() {
        server.awaitForStop();
    }

    public void registerBuffer(String token, String buffer) {
        data.put(token, buffer);
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * This is an inner class, so it shares the outer isStopped flag and modelLocator. Lombok's
     * all-args constructor gives it the (input, output) constructor used above.
     */
    @Data
    @AllArgsConstructor
    class UpdateResponderThread extends Thread {
        private InputStream streamI;
        private OutputStream streamO;

        @Override
        public void run() {
            setName("ScanCheckDataResponderThread");

            // A read timeout only loops back to recheck the flag, and end of stream or a socket
            // error ends this client. Any other exception is logged, and the loop keeps serving.
            do {
                try {
                    final String url = readToken(streamI);
                    if (url == null) {
                        break;
                    }
                    else if (url.startsWith("GET /crossdomain.xml HTTP/")) {
                        responseCrossdomain(streamO);
                    }
                    else {
                        updateTerminal(url, streamO);
                    }
                } catch (SocketTimeoutException ex) {
                    // ignore
                } catch (SocketException ex) {
                    log.error("Error with socket, may be client disconnected without grace", ex);
                    break;
                } catch (Exception e) {
                    log.error("Error attending check image data request", e);
                }
            } while (!isStopped);

            log.info("Scan data responder client closed");
        }

        private void updateTerminal(String url, OutputStream streamO) throws IOException {
            log.debug("Action: Upload forms");
            // Drops the token's last character, so "Status\0" becomes "Status".
            url = url.substring(0, url.length() - 1);
            // A token holding both words takes the Status branch, because the Reset test is only
            // reached when "Status" is absent.
            if(!url.contains("Status") && !url.contains("Reset")) {
                File file = new File(url);
                // Only a file inside the working directory, where the program keeps its files, goes to the terminal.
                if (!file.toPath().toAbsolutePath().normalize().startsWith(Paths.get("").toAbsolutePath())) {
                    log.warn("Update file outside the working directory refused: " + url);
                    streamO.write("NAK".getBytes());
                    streamO.write(0);
                    return;
                }
                // The ACK goes out before the model update runs, so the client is answered even if
                // the update later throws.
                streamO.write("ACK".getBytes());
                streamO.write(0);

                String fileName = file.getName();
                String filePath = file.getPath();

                modelLocator.model.updateTerminal(filePath, fileName);
                log.debug("Url to download " + url);
            } else if(url.contains("Status")) {
                String terminalInformation = modelLocator.model.getTerminalInformation();
                log.debug("Status  " + terminalInformation);
                streamO.write(terminalInformation.getBytes());
                streamO.write(0);
            } else {
                modelLocator.model.resetTerminal();
                log.debug("Reset");
                streamO.write("ACK".getBytes());
                streamO.write(0);
            }
        }

        /**
         * Blocks for a first byte, or returns null at end of stream. It then waits 100 ms so the
         * rest of the message can arrive, and reads whatever is buffered as one request.
         */
        private String readToken(InputStream stream) throws IOException {
            int b = stream.read();
            if (b == -1) {
                return null;
            }

            try {
                Thread.sleep(100); // sleep for a while to get more data
            } catch (InterruptedException e) {
                log.error(e);
            }

            // For example, a first byte plus 9 buffered bytes gives a 10-byte buffer, and byte 0
            // is the one already read.
            int bytes = stream.available() + 1;

            byte[] buffer = new byte[bytes];
            buffer[0] = (byte)b;
            stream.read(buffer, 1, buffer.length - 1);

            return new String(buffer);
        }

        private void responseCrossdomain(OutputStream outputStream) throws IOException {
            String xml = "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" /></cross-domain-policy>";
            String httpHeaders = "HTTP/1.1 200 OK\nContent-Type: application/xml\nContent-Length: %d\n\n%s"; // empty line (\n\n) separates headers from data body

            // Content-Length is the character count of the XML. That matches the byte count here
            // because the text is all ASCII.
            String str = String.format(httpHeaders, xml.length(), xml);

            outputStream.write(str.getBytes());

            log.info("Crossdomain policy response sent");
        }

    }
}
