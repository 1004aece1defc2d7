/*
 * Checks that TunnelAddress.from trims, drops the port and lower-cases before matching, and that
 * it rejects null and hosts outside the pattern.
 */
package de.solvolor.tunnelcraft.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TunnelAddressTest {

    @Test
    void fromNormalizesTunnelHostsAndRejectsOthers() {
        assertEquals("plpx-ab12cd", TunnelAddress.from("plpx-ab12cd").orElseThrow().value());
        // Records compare by value, so both spellings normalise alike.
        assertEquals(TunnelAddress.from("plpx-ab12cd"), TunnelAddress.from(" PLPX-AB12CD:25565 "));
        assertFalse(TunnelAddress.from("mc.example.org:25565").isPresent());
        assertFalse(TunnelAddress.from(null).isPresent());
        // A bare prefix with nothing after the dash does not match.
        assertFalse(TunnelAddress.isTunnelAddress("plpx-"));
        assertTrue(TunnelAddress.isTunnelAddress("plpx-my-server"));
    }
}
