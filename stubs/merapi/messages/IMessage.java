// Stand-in for the merapi bridge library (not available): a message with a type and a payload.
package merapi.messages;

public interface IMessage {
    String getType();

    void setType(String type);

    Object getData();

    void setData(Object data);
}
