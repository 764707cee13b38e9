// Stand-in for Bukkit's PluginCommand: a plugin.yml command with its executor and completer.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases) {
        super(name, aliases);
    }

    public CommandExecutor getExecutor() {
        // Null until setExecutor is called; Bukkit's PluginCommand starts with its owning plugin
        // as executor.
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
