// Stand-in for the merapi bridge library (not available): each message, both ways, is one AMF3
// value, a merapi.messages.Message, read and written with BlazeDS.
package merapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.validators.ClassDeserializationValidator;
import merapi.messages.IMessage;

public class AmfBridge extends Bridge {

    /** The context of this thread, letting a client send typed messages and the program's value objects. */
    public static SerializationContext context() {
        SerializationContext context = SerializationContext.getSerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("merapi\\.messages\\..*");
        validator.addAllowClassPattern("com\\.eldavan\\.virtualterminal\\.bridge\\.vo\\..*");
        context.setDeserializationValidator(validator);
        return context;
    }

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
        Amf3Input input = new Amf3Input(context());
        input.setInputStream(stream);
        Object value = input.readObject();
        if (!(value instanceof IMessage)) {
            throw new IllegalArgumentException("Not a merapi message: " + value);
        }
        return (IMessage) value;
    }

    @Override
    protected void write(IMessage message, OutputStream out) throws Exception {
        Amf3Output output = new Amf3Output(context());
        output.setOutputStream(out);
        output.writeObject(message);
        output.flush();
    }
}
