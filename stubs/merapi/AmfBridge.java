// Stand-in for the merapi bridge library (not available): each message, both ways, is one AMF3
// value, a merapi.messages.Message, read and written with BlazeDS.
package merapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import merapi.messages.IMessage;

public class AmfBridge extends Bridge {

    public AmfBridge(int port) {
        super(port);
    }

    @Override
    protected IMessage read(InputStream in) throws Exception {
        PushbackInputStream stream = new PushbackInputStream(in);
        int first = stream.read();
        if (first < 0) {
            return null;
        }
        stream.unread(first);
        Amf3Input input = new Amf3Input(SerializationContext.getSerializationContext());
        input.setInputStream(stream);
        Object value = input.readObject();
        if (!(value instanceof IMessage)) {
            throw new IllegalArgumentException("Not a merapi message: " + value);
        }
        return (IMessage) value;
    }

    @Override
    protected void write(IMessage message, OutputStream out) throws Exception {
        Amf3Output output = new Amf3Output(SerializationContext.getSerializationContext());
        output.setOutputStream(out);
        output.writeObject(message);
        output.flush();
    }
}
