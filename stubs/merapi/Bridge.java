// Stand-in for the merapi bridge library (not available): the TCP server shared by the AMF and
// JSON bridges. Each client gets its own thread; a message is handed to every handler registered
// for its type on that thread, and replies go back on the same connection.
package merapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merapi.messages.IBridgeMessageHandler;
import merapi.messages.IMessage;

import org.apache.log4j.Logger;

public abstract class Bridge implements IBridge {
    private static final Logger log = Logger.getLogger(Bridge.class);

    private final int port;
    private final Map<String, List<IBridgeMessageHandler>> handlers = new ConcurrentHashMap<>();
    private final List<Consumer<IBridge>> startListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<IBridge>> stopListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<IBridge, Exception>> errorListeners = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private volatile boolean active;

    protected Bridge(int port) {
        this.port = port;
    }

    /** Reads the next message, or returns null at the end of the stream. */
    protected abstract IMessage read(InputStream in) throws Exception;

    /** Writes one message. */
    protected abstract void write(IMessage message, OutputStream out) throws Exception;

    public void addMessageListener(String type, IBridgeMessageHandler handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void addStartListener(Consumer<IBridge> listener) {
        startListeners.add(listener);
    }

    public void addStopListener(Consumer<IBridge> listener) {
        stopListeners.add(listener);
    }

    public void addErrorListener(BiConsumer<IBridge, Exception> listener) {
        errorListeners.add(listener);
    }

    public int getPortNumber() {
        return port;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        Thread thread = new Thread(this::serve, getClass().getSimpleName() + "-" + port);
        thread.start();
    }

    public void requestStop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            log.warn("Error stopping bridge", e);
        }
    }

    private void serve() {
        try (ServerSocket server = new ServerSocket(port)) {
            serverSocket = server;
            active = true;
            startListeners.forEach(l -> l.accept(this));
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> attend(client), getClass().getSimpleName() + "-client").start();
            }
        } catch (Exception e) {
            if (!active) {
                errorListeners.forEach(l -> l.accept(this, e));
                return;
            }
        }
        active = false;
        stopListeners.forEach(l -> l.accept(this));
    }

    private void attend(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            IBridgeConnection connection = message -> {
                synchronized (out) {
                    write(message, out);
                    out.flush();
                }
            };
            IMessage message;
            while ((message = read(in)) != null) {
                for (IBridgeMessageHandler handler : handlers.getOrDefault(message.getType(), List.of())) {
                    try {
                        handler.handleMessage(message, connection);
                    } catch (Exception e) {
                        log.error("Error handling message " + message.getType(), e);
                    }
                }
            }
        } catch (SocketException e) {
            log.debug("Bridge client disconnected: " + e.getMessage());
        } catch (Exception e) {
            errorListeners.forEach(l -> l.accept(this, e));
        } finally {
            clients.remove(client);
        }
    }
}
