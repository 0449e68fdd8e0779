// Stand-in for the merapi bridge library (not available): decodes a JSON message, building its
// data as the class registered for the message type, else with Gson's generic decoding.
package merapi.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import merapi.messages.Message;

public class JsonDecoder {
    private final Map<String, Class<?>> classHints = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public void registerClassHint(String type, Class<?> dataClass) {
        classHints.put(type, dataClass);
    }

    public Message decode(String json) {
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        String type = object.get("type").getAsString();
        JsonElement data = object.get("data");
        Class<?> dataClass = classHints.getOrDefault(type, Object.class);
        return new Message(type, data == null ? null : gson.fromJson(data, dataClass));
    }
}
