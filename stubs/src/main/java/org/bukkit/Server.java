// Stand-in for Paper's server: one world, the online players, commands from plugin.yml, one plug-in.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;

    public Server() {
        Bukkit.setServer(this);
    }

    public World getWorld() {
        return world;
    }

    public Location getSpawn() {
        return new Location(world, 0.5, 64, 0.5);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public synchronized Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Matches the whole name only, ignoring case; Bukkit's getPlayer(String) also accepts the
     * closest name that starts with it.
     */
    public synchronized Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public synchronized Player join(String name) {
        return players.computeIfAbsent(name.toLowerCase(), k -> new Player(name, getSpawn()));
    }

    public void quit(String name) {
        Player p;
        synchronized (this) {
            // The player leaves the online list before PlayerQuitEvent fires, while Bukkit still
            // lists them during that event.
            p = players.remove(name.toLowerCase());
        }
        if (p != null) {
            pluginManager.callEvent(new PlayerQuitEvent(p));
            p.setOnline(false);
        }
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** The boss bars this player sees. */
    public List<BossBar> getBossBars(Player player) {
        return bossBars.stream().filter(b -> b.isVisible() && b.getPlayers().contains(player)).toList();
    }

    public PluginCommand getPluginCommand(String name) {
        PluginCommand c = commands.get(name.toLowerCase());
        // An alias gives null here, since the stored command's name must match; Bukkit's lookup
        // also finds a command by its alias.
        return c != null && c.getName().equalsIgnoreCase(name) ? c : null;
    }

    /** Reads plugin.yml from the classpath, creates its commands, then creates and enables its main class. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(in);
        }
        commands.clear();
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> e : cmds.entrySet()) {
            Object aliases = e.getValue() == null ? null : e.getValue().get("aliases");
            List<String> list = aliases instanceof List<?> l ? (List<String>) l : aliases != null ? List.of(aliases.toString()) : List.of();
            PluginCommand command = new PluginCommand(e.getKey(), list);
            commands.put(e.getKey().toLowerCase(), command);
            for (String alias : list) {
                commands.putIfAbsent(alias.toLowerCase(), command);
            }
        }
        String name = desc.get("name").toString();
        plugin = (JavaPlugin) Class.forName(desc.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        System.out.println("[INFO] Enabling " + name + " v" + desc.get("version"));
        // onLoad is never called; Bukkit calls it before enabling a plugin.
        plugin.setEnabled(true);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin() {
        if (plugin == null || !plugin.isEnabled()) return;
        System.out.println("[INFO] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } finally {
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll();
            messenger.unregisterIncomingPluginChannel(plugin);
        }
    }

    /** Runs a command line (without its slash) as the sender; false when no command has that label. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Empty words from repeated spaces are dropped; Bukkit passes them to the executor as
        // empty arguments.
        String[] args = Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        return command.getExecutor().onCommand(sender, command, parts[0], args);
    }

    /** Completions for a partial command line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            return commands.keySet().stream().filter(k -> k.startsWith(parts[0].toLowerCase())).toList();
        }
        Command command = commands.get(parts[0].toLowerCase());
        if (!(command instanceof PluginCommand pc) || pc.getTabCompleter() == null) return new ArrayList<>();
        return pc.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
