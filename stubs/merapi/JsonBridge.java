// Stand-in for the merapi bridge library (not available): each message, both ways, is one UTF-8
// JSON object {"type": ..., "data": ...} followed by a NUL byte.
package merapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import merapi.io.JsonDecoder;
import merapi.messages.IMessage;

public class JsonBridge extends Bridge {
    private final JsonDecoder reader = new JsonDecoder();

    public JsonBridge(int port) {
        super(port);
    }

    public JsonDecoder getReader() {
        return reader;
    }

    @Override
    protected IMessage read(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            frame.write(b);
        }
        if (b < 0 && frame.size() == 0) {
            return null;
        }
        return reader.decode(frame.toString(StandardCharsets.UTF_8.name()));
    }

    @Override
    protected void write(IMessage message, OutputStream out) throws Exception {
        out.write(new Gson().toJson(message).getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
