// Stand-in for Bukkit's org.bukkit.ChatColor: the chat colours the plug-ins use, each giving its
// section-sign formatting code as text.
package org.bukkit;

public enum ChatColor {
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * The formatting code as it is put into chat text, for example "§e" for YELLOW.
     */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
