// Stand-in for Minecraft's Style: colour and the format flags of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * An immutable style except for clickEvent; withColor, withUnderlined and applyFormat build styles
 * without the click event, whereas Minecraft's Style keeps it through such changes.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final TextColor color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;
    private ClickEvent clickEvent;

    private Style(TextColor color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(formatting.getColor());
    }

    public Style withColor(int rgb) {
        return new Style(TextColor.fromRgb(rgb), bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    /** A copy of this style that also carries the click event. */
    public Style withClickEvent(ClickEvent event) {
        Style copy = new Style(color, bold, italic, underlined, strikethrough, obfuscated);
        copy.clickEvent = event;
        return copy;
    }
}
