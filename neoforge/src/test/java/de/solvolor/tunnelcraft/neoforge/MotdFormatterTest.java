/*
 * Checks MotdFormatter.parse on legacy colour codes and a gradient tag, reading each run's style
 * from the siblings of the result's first sibling.
 */
package de.solvolor.tunnelcraft.neoforge;

import de.solvolor.tunnelcraft.neoforge.client.MotdFormatter;

import java.util.List;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MotdFormatterTest {
    @Test
    void colourCodesStyleTheTextThatFollows() {
        // "&a" makes "Hi " green, "§l" adds bold while keeping green, and "&r" resets, so "!" has
        // no colour.
        Component motd = MotdFormatter.parse("&aHi §lthere&r!");
        assertEquals("Hi there!", motd.getString());
        List<Component> parts = motd.getSiblings().get(0).getSiblings();
        assertEquals(0x55FF55, parts.get(0).getStyle().getColor().getValue());
        assertTrue(parts.get(1).getStyle().isBold());
        assertEquals(0x55FF55, parts.get(1).getStyle().getColor().getValue());
        assertEquals(null, parts.get(2).getStyle().getColor());
    }

    @Test
    void gradientColoursEachCharacterBetweenTheEnds() {
        Component motd = MotdFormatter.parse("<gradient:#FF0000:#0000FF>abc</gradient>");
        List<Component> chars = motd.getSiblings().get(0).getSiblings();
        assertEquals("abc", motd.getString());
        assertEquals(0xFF0000, chars.get(0).getStyle().getColor().getValue());
        // The middle of three characters sits halfway: red and blue are each (255+0)/2 = 127.5,
        // which is expected as 0x80, giving 0x800080.
        assertEquals(0x800080, chars.get(1).getStyle().getColor().getValue());
        assertEquals(0x0000FF, chars.get(2).getStyle().getColor().getValue());
    }
}
