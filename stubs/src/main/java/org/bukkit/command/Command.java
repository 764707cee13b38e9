// Stand-in for Bukkit's Command.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    /**
     * Kept but never exposed; Bukkit's Command returns aliases through getAliases().
     */
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }
}
