// Stand-in for the merapi bridge library (not available): receives the messages of a type.
package merapi.messages;

import merapi.IBridgeConnection;

public interface IBridgeMessageHandler {
    void handleMessage(IMessage message, IBridgeConnection connection) throws Exception;
}
