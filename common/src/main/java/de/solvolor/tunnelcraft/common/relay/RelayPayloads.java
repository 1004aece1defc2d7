/*
 * Builds the JSON control messages sent to the relay: a role-specific registration, a latency
 * report and a server status advertisement. Each method returns a new JsonObject, ready for
 * RelayJson.stringify.
 */
package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;

import java.time.Instant;

public final class RelayPayloads {
    private RelayPayloads() {
    }

    /**
     * A SERVER role gets register_server with the isOp flag. Any other role gets register_client
     * with optional player fields and capability flags. Both then receive the same three version
     * fields.
     */
    public static JsonObject registration(RelaySessionRequest request) {
        JsonObject json = new JsonObject();
        if (request.role() == RelayRole.SERVER) {
            json.addProperty("type", "register_server");
            json.addProperty("tunnelAddress", request.address().value());
            // UUIDs are sent without dashes, so 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000.
            json.addProperty("serverUuid", request.nodeUuid().toString().replace("-", ""));
            json.addProperty("isOp", request.op());
        } else {
            json.addProperty("type", "register_client");
            json.addProperty("tunnelAddress", request.address().value());
            if (request.playerUuid() != null) {
                json.addProperty("playerUuid", request.playerUuid().toString().replace("-", ""));
            }
            // A null name and a blank name such as "  " are both left out, so the key is absent
            // rather than empty.
            if (request.playerName() != null && !request.playerName().isBlank()) {
                json.addProperty("playerName", request.playerName());
            }
            // The same two capabilities are declared twice: once as an array of names and once as
            // boolean flags.
            JsonArray capabilities = new JsonArray();
            capabilities.add("relay_chat");
            capabilities.add("tc_achievements");
            json.add("capabilities", capabilities);
            json.addProperty("supportsRelayChat", true);
            json.addProperty("supportsRelayAchievements", true);
        }
        json.addProperty("modVersion", request.modVersion());
        json.addProperty("minecraftVersion", request.minecraftVersion());
        json.addProperty("minecraftProtocol", request.minecraftProtocol());
        return json;
    }

    public static JsonObject latency(long pingMillis) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "latency");
        // timestamp is the wall-clock time the report is built, in epoch millis; value carries the
        // measured ping.
        json.addProperty("timestamp", Instant.now().toEpochMilli());
        json.addProperty("value", pingMillis);
        return json;
    }

    /**
     * Keys here are snake_case, unlike the camelCase registration keys; snapshot values are copied
     * unchanged.
     */
    public static JsonObject serverAdvertisement(String tunnelAddress, ServerStatusSnapshot snapshot) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "server_ping_update");
        json.addProperty("address", tunnelAddress);
        json.addProperty("motd", snapshot.motd());
        json.addProperty("players_online", snapshot.onlinePlayers());
        json.addProperty("players_max", snapshot.maxPlayers());
        json.addProperty("latency_ms", snapshot.latencyMs());
        json.addProperty("icon", snapshot.iconBase64());
        json.addProperty("online", snapshot.online());
        return json;
    }
}
