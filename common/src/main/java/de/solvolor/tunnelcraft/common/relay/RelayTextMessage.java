package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One text frame from the relay: its "type" and the whole JSON object it came in.
 */
public record RelayTextMessage(String type, JsonObject payload) {

    /**
     * Throws a RuntimeException (IllegalArgumentException or Gson's JsonParseException) for text
     * that is not a JSON object. A missing or non-string "type" gives "".
     */
    public static RelayTextMessage parse(String text) {
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Relay message is not a JSON object");
        }
        JsonObject payload = element.getAsJsonObject();
        JsonElement type = payload.get("type");
        boolean named = type != null && type.isJsonPrimitive() && type.getAsJsonPrimitive().isString();
        return new RelayTextMessage(named ? type.getAsString() : "", payload);
    }
}
