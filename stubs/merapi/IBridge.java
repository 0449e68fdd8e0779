// Stand-in for the merapi bridge library (not available): a socket bridge that hands each message
// to the handlers registered for its type.
package merapi;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merapi.messages.IBridgeMessageHandler;

public interface IBridge {
    void addMessageListener(String type, IBridgeMessageHandler handler);

    void addStartListener(Consumer<IBridge> listener);

    void addStopListener(Consumer<IBridge> listener);

    void addErrorListener(BiConsumer<IBridge, Exception> listener);

    void start();

    void requestStop();

    boolean isActive();

    int getPortNumber();
}
