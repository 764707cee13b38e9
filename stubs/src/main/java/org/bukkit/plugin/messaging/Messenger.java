// Stand-in for Bukkit's Messenger: incoming plug-in channels.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // Keeps one listener per channel; a later one replaces the earlier.
        incoming.put(channel, listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin) {
        // Clears every channel whatever the plugin, whereas Bukkit drops only that plugin's.
        incoming.clear();
    }

    public boolean isIncomingChannelRegistered(String channel) {
        return incoming.containsKey(channel);
    }

    /** A client's message on a channel; false when nothing listens there. */
    public boolean dispatchIncomingMessage(Player player, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener == null) return false;
        listener.onPluginMessageReceived(channel, player, message);
        return true;
    }
}
