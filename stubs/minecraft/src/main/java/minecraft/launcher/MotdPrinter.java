// Stands in for the drawing of a styled text line: prints each part with its colour and formats.
package minecraft.launcher;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class MotdPrinter {
    private MotdPrinter() {
    }

    /** "A{#FF5555}B" style: each styled run is preceded by its colour and flags in braces. */
    public static String print(Component component) {
        StringBuilder out = new StringBuilder();
        walk(component, Style.EMPTY, out);
        return out.toString();
    }

    private static void walk(Component component, Style inherited, StringBuilder out) {
        // Only the colour is inherited from the parent here. Minecraft fills every unset style
        // property, bold and underline included, from the parent.
        Style style = component.getStyle().getColor() != null ? component.getStyle() : inheritColour(component.getStyle(), inherited);
        String own = component.copy().getString();
        int childText = 0;
        for (Component sibling : component.getSiblings()) {
            childText += sibling.getString().length();
        }
        String text = own.substring(0, own.length() - childText);
        if (!text.isEmpty()) {
            out.append(tag(style)).append(text);
        }
        for (Component sibling : component.getSiblings()) {
            walk(sibling, style, out);
        }
    }

    private static Style inheritColour(Style own, Style inherited) {
        return inherited.getColor() == null ? own : own.withColor(inherited.getColor().getValue());
    }

    private static String tag(Style style) {
        StringBuilder tag = new StringBuilder("{");
        if (style.getColor() != null) {
            tag.append(style.getColor());
        }
        if (style.isBold()) {
            tag.append(tag.length() > 1 ? "," : "").append("bold");
        }
        if (style.isUnderlined()) {
            tag.append(tag.length() > 1 ? "," : "").append("underlined");
        }
        return tag.length() == 1 ? "" : tag.append('}').toString();
    }
}
