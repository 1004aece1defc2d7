/*
 * Holds one shared Gson with HTML escaping disabled, so characters such as <, > and = stay literal
 * in relay JSON.
 */
package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public final class RelayJson {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private RelayJson() {
    }

    public static String stringify(JsonObject object) {
        return GSON.toJson(object);
    }
}
