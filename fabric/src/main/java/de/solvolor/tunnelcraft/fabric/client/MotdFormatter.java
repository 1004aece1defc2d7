/*
 * Turns an MOTD string into a chat component in two passes. Gradient tags are found first, and
 * only the text between and around them is parsed for ampersand or section-sign codes. Gradient
 * text is coloured one character at a time by interpolating between the two tag colours, and any
 * formatting codes inside a gradient stay literal text. Null or blank input returns an empty
 * component.
 */
package de.solvolor.tunnelcraft.fabric.client;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

/**
 * Translates server MOTD strings into Text components while supporting simple MiniMessage gradients.
 */
public final class MotdFormatter {

	/**
	 * The lazy body ends each span at the first closing tag, and DOTALL lets a span cross line
	 * breaks. Each colour is 7 to 9 characters drawn from the hex digits and '#'.
	 */
	private static final Pattern GRADIENT_PATTERN = Pattern.compile("<gradient:([#a-fA-F0-9]{7,9}):([#a-fA-F0-9]{7,9})>(.*?)</gradient>", Pattern.DOTALL);

	private MotdFormatter() {
	}

	public static Component parse(final String raw) {
		if (raw == null || raw.isBlank()) {
			return Component.empty();
		}
		return parseGradients(raw);
	}

	private static Component parseGradients(final String input) {
		final Matcher matcher = GRADIENT_PATTERN.matcher(input);
		final MutableComponent result = Component.empty();
		int lastEnd = 0;
		while (matcher.find()) {
			// Skips empty gaps, for example between two adjacent gradient tags.
			if (matcher.start() > lastEnd) {
				result.append(parseLegacy(input.substring(lastEnd, matcher.start())));
			}
			final int startColor = parseColor(matcher.group(1));
			final int endColor = parseColor(matcher.group(2));
			final String inner = matcher.group(3);
			result.append(applyGradient(inner, startColor, endColor));
			lastEnd = matcher.end();
		}
		if (lastEnd < input.length()) {
			result.append(parseLegacy(input.substring(lastEnd)));
		}
		return result;
	}

	private static Component parseLegacy(final String input) {
		final MutableComponent root = Component.empty();
		Style current = Style.EMPTY;
		// Mapping the section sign to '&' lets both prefixes share one scan.
		final String normalised = input.replace('\u00A7', '&');
		final StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < normalised.length(); i++) {
			final char c = normalised.charAt(i);
			// A prefix followed by an unknown code, like &z, or sitting at the very end stays in
			// the text.
			if (c == '&' && i + 1 < normalised.length()) {
				final char code = Character.toLowerCase(normalised.charAt(i + 1));
				final ChatFormatting formatting = mapChatFormatting(code);
				if (formatting != null) {
					// Text gathered so far is flushed with the old style before the style changes.
					if (buffer.length() > 0) {
						root.append(Component.literal(buffer.toString()).withStyle(current));
						buffer.setLength(0);
					}
					current = applyFormatting(current, formatting);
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

	private static MutableComponent applyGradient(final String text, final int startColor, final int endColor) {
		final MutableComponent root = Component.empty();
		if (text == null || text.isEmpty()) {
			return root;
		}
		final int len = text.length();
		for (int i = 0; i < len; i++) {
			// t runs from 0 to 1 across the string, and a single character takes the start colour.
			// Example: "abc" from 0xFF0000 to 0x0000FF gives t = 0, 0.5 and 1, and the middle
			// colour is 0x800080 because 127.5 rounds to 128.
			final float t = len == 1 ? 0f : i / (float) (len - 1);
			final int rgb = lerpColor(startColor, endColor, t);
			root.append(Component.literal(String.valueOf(text.charAt(i))).withStyle(Style.EMPTY.withColor(rgb)));
		}
		return root;
	}

	private static ChatFormatting mapChatFormatting(final char code) {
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

	/**
	 * A colour code changes only the colour and keeps any bold or italic already set, so "&lHi
	 * &cthere" makes both words bold and the second one red; only &r clears everything.
	 */
	private static Style applyFormatting(final Style style, final ChatFormatting formatting) {
		if (formatting == ChatFormatting.RESET) {
			return Style.EMPTY;
		}
		if (isColor(formatting)) {
			return style.withColor(formatting);
		}
		return style.applyFormat(formatting);
	}

	private static boolean isColor(final ChatFormatting formatting) {
		return switch (formatting) {
			case BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
			     DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE -> true;
			default -> false;
		};
	}

	/**
	 * Strips one leading '#', parses the rest as hex and keeps the low 24 bits, so "#ff8800" gives
	 * 0xFF8800 and "#12345678" gives 0x345678. A '#' anywhere else, as in "ff#8800", fails to
	 * parse and yields white.
	 */
	private static int parseColor(final String raw) {
		if (raw == null) {
			return 0xFFFFFF;
		}
		String cleaned = raw.trim().toLowerCase(Locale.ROOT);
		if (cleaned.startsWith("#")) {
			cleaned = cleaned.substring(1);
		}
		try {
			final long value = Long.parseLong(cleaned, 16);
			if (cleaned.length() <= 6) {
				return (int) value & 0xFFFFFF;
			}
			return (int) (value & 0xFFFFFFL);
		} catch (NumberFormatException ex) {
			return 0xFFFFFF;
		}
	}

	/**
	 * Each channel is interpolated and rounded separately, then clamped to 0..255 and repacked as
	 * 0xRRGGBB.
	 */
	private static int lerpColor(final int start, final int end, final float t) {
		final int sr = (start >> 16) & 0xFF;
		final int sg = (start >> 8) & 0xFF;
		final int sb = start & 0xFF;
		final int er = (end >> 16) & 0xFF;
		final int eg = (end >> 8) & 0xFF;
		final int eb = end & 0xFF;
		final int r = Mth.clamp(Math.round(Mth.lerp(t, sr, er)), 0, 255);
		final int g = Mth.clamp(Math.round(Mth.lerp(t, sg, eg)), 0, 255);
		final int b = Mth.clamp(Math.round(Mth.lerp(t, sb, eb)), 0, 255);
		return (r << 16) | (g << 8) | b;
	}
}
