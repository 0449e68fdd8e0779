// Stand-in for the merapi bridge library (not available): one client connection of a bridge.
package merapi;

import merapi.messages.IMessage;

public interface IBridgeConnection {
    void sendMessage(IMessage message) throws Exception;
}
