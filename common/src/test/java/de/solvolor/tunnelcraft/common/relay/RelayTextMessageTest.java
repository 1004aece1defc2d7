/*
 * Checks that parse keeps the type and the full object, gives "" when the type is absent, and
 * throws on valid non-object JSON and on malformed text.
 */
package de.solvolor.tunnelcraft.common.relay;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RelayTextMessageTest {

    @Test
    void parseKeepsTypeAndWholeObject() {
        RelayTextMessage message = RelayTextMessage.parse("{\"type\":\"address_update\",\"address\":\"plpx-ab12cd\"}");
        assertEquals("address_update", message.type());
        assertEquals("address_update", message.payload().get("type").getAsString());
        assertEquals("plpx-ab12cd", message.payload().get("address").getAsString());

        assertEquals("", RelayTextMessage.parse("{\"address\":\"x\"}").type());
        // RuntimeException covers both failures: an array parses but is not an object, while
        // broken text fails inside Gson.
        assertThrows(RuntimeException.class, () -> RelayTextMessage.parse("[1,2]"));
        assertThrows(RuntimeException.class, () -> RelayTextMessage.parse("not json {"));
    }
}
