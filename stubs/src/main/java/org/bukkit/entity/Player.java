// Stand-in for Bukkit's Player: a connected player of the stand-in server. Messages print as "[name] text".
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online = true;

    public Player(String name, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Every message this player was sent, colour codes stripped. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops hold every permission and others none; Bukkit also grants non-ops any permission
        // whose default is true.
        return op;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
