/*
 * Converts a raw MOTD string into a styled chat Component. parseGradients splits the input at
 * non-nested gradient tags, giving each character inside a tag a color interpolated between the
 * tag's two colors. Text between and around tags goes through parseLegacy, which turns &- or
 * §-prefixed codes into styles. All pieces are appended in input order to one empty root
 * component.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

public final class MotdFormatter {
    /**
     * Each color token is 7 to 9 characters drawn from hex digits and '#'. The lazy inner group
     * stops at the first closing tag, and DOTALL lets it span newlines. A tag that doesn't match
     * stays as literal text and passes through parseLegacy.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("<gradient:([#a-fA-F0-9]{7,9}):([#a-fA-F0-9]{7,9})>(.*?)</gradient>", Pattern.DOTALL);

    private MotdFormatter() {
    }

    public static Component parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Component.empty();
        }
        return parseGradients(raw);
    }

    private static Component parseGradients(String input) {
        Matcher matcher = GRADIENT_PATTERN.matcher(input);
        MutableComponent result = Component.empty();
        int lastEnd = 0;
        while (matcher.find()) {
            // Text before each tag is parsed separately, so legacy styles never carry across a
            // gradient.
            if (matcher.start() > lastEnd) {
                result.append(parseLegacy(input.substring(lastEnd, matcher.start())));
            }
            int startColor = parseColor(matcher.group(1));
            int endColor = parseColor(matcher.group(2));
            String inner = matcher.group(3);
            // The inner text skips parseLegacy, so & codes inside a gradient appear literally.
            result.append(applyGradient(inner, startColor, endColor));
            lastEnd = matcher.end();
        }
        if (lastEnd < input.length()) {
            result.append(parseLegacy(input.substring(lastEnd)));
        }
        return result;
    }

    private static Component parseLegacy(String input) {
        MutableComponent root = Component.empty();
        Style current = Style.EMPTY;
        // § becomes & so both prefixes work. A literal & followed by a valid code letter therefore
        // also turns into formatting.
        String text = input.replace('§', '&');
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing & is kept as text. An unknown code such as "&z" keeps the & and then
            // treats the z as an ordinary character.
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                ChatFormatting fmt = mapChatFormatting(code);
                if (fmt != null) {
                    if (buffer.length() > 0) {
                        root.append(Component.literal(buffer.toString()).withStyle(current));
                        buffer.setLength(0);
                    }
                    // Styles accumulate across codes: "&lA&cB" renders A bold and B bold red,
                    // because a color replaces only the color. &r clears everything.
                    current = applyFormatting(current, fmt);
                    i++;
                    continue;
                }
            }
            buffer.append(c);
        }
        if (buffer.length() > 0) {
            root.append(Component.literal(buffer.toString()).withStyle(current));
        }
        return root;
    }

    private static MutableComponent applyGradient(String text, int startColor, int endColor) {
        MutableComponent root = Component.empty();
        if (text == null || text.isEmpty()) {
            return root;
        }
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // Example: for a gradient from 0xFF0000 to 0x0000FF over "abc", t is 0, 0.5 and 1,
            // giving red, 0x800080 (127.5 rounds to 128 per channel) and blue.
            float t = len == 1 ? 0.0f : (float) i / (float) (len - 1);
            int rgb = lerpColor(startColor, endColor, t);
            root.append(Component.literal(String.valueOf(text.charAt(i))).withStyle(Style.EMPTY.withColor(rgb)));
        }
        return root;
    }

    private static ChatFormatting mapChatFormatting(char code) {
        return switch (code) {
            case '0' -> ChatFormatting.BLACK;
            case '1' -> ChatFormatting.DARK_BLUE;
            case '2' -> ChatFormatting.DARK_GREEN;
            case '3' -> ChatFormatting.DARK_AQUA;
            case '4' -> ChatFormatting.DARK_RED;
            case '5' -> ChatFormatting.DARK_PURPLE;
            case '6' -> ChatFormatting.GOLD;
            case '7' -> ChatFormatting.GRAY;
            case '8' -> ChatFormatting.DARK_GRAY;
            case '9' -> ChatFormatting.BLUE;
            case 'a' -> ChatFormatting.GREEN;
            case 'b' -> ChatFormatting.AQUA;
            case 'c' -> ChatFormatting.RED;
            case 'd' -> ChatFormatting.LIGHT_PURPLE;
            case 'e' -> ChatFormatting.YELLOW;
            case 'f' -> ChatFormatting.WHITE;
            case 'k' -> ChatFormatting.OBFUSCATED;
            case 'l' -> ChatFormatting.BOLD;
            case 'm' -> ChatFormatting.STRIKETHROUGH;
            case 'n' -> ChatFormatting.UNDERLINE;
            case 'o' -> ChatFormatting.ITALIC;
            case 'r' -> ChatFormatting.RESET;
            default -> null;
        };
    }

    private static Style applyFormatting(Style current, ChatFormatting fmt) {
        if (fmt == ChatFormatting.RESET) {
            return Style.EMPTY;
        }
        if (fmt.isColor()) {
            return current.withColor(fmt);
        }
        return current.applyFormat(fmt);
    }

    /**
     * Example: "#ff8800" yields 0xFF8800. A null token, or one that still has a non-hex character
     * after one leading '#' is removed (such as "##12345"), falls back to white, 0xFFFFFF.
     */
    private static int parseColor(String raw) {
        if (raw == null) {
            return 0xFFFFFF;
        }
        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        if (cleaned.startsWith("#")) {
            cleaned = cleaned.substring(1);
        }
        long value;
        try {
            value = Long.parseLong(cleaned, 16);
        } catch (NumberFormatException ex) {
            return 0xFFFFFF;
        }
        if (cleaned.length() <= 6) {
            return (int) value & 0xFFFFFF;
        }
        // Longer values carry an extra byte; only the low RGB bits are kept.
        return (int) (value & 0xFFFFFFL);
    }

    /**
     * Each 8-bit channel is interpolated on its own, then rounded and clamped to 0–255 before
     * being repacked into a 0xRRGGBB int.
     */
    private static int lerpColor(int start, int end, float t) {
        int sr = (start >> 16) & 0xFF;
        int sg = (start >> 8) & 0xFF;
        int sb = start & 0xFF;
        int er = (end >> 16) & 0xFF;
        int eg = (end >> 8) & 0xFF;
        int eb = end & 0xFF;
        int r = Mth.clamp(Math.round(Mth.lerp(t, sr, er)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(t, sg, eg)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(t, sb, eb)), 0, 255);
        return (r << 16) | (g << 8) | b;
    }
}
