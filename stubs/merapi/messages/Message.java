// Stand-in for the merapi bridge library (not available): the message sent both ways on a bridge.
package merapi.messages;

public class Message implements IMessage {
    private String type;
    private Object data;

    public Message() {
    }

    public Message(String type) {
        this.type = type;
    }

    public Message(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Message[" + type + ", " + data + "]";
    }
}
