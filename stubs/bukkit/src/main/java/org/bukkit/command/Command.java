// Stand-in for Bukkit's org.bukkit.command.Command: a command declared in plugin.yml.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    /**
     * The usage line from plugin.yml, with "<command>" standing for the label typed.
     */
    public String getUsage() {
        return usage;
    }
}
