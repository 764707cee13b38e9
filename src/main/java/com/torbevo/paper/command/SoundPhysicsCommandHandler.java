/*
 * Handles the soundphysics command and its tab completion on top of the SoundPhysicsEngine
 * singleton. Console senders can only read or flip the global enabled flag. Players get a
 * room-acoustics report for their current position by default. They can flip the global flag if
 * they hold an admin permission or operator status, and they can switch a per-player debug
 * visualizer. Every path returns true, so Bukkit never falls back to printing the plugin.yml usage
 * text.
 */
package com.torbevo.paper.command;

import com.torbevo.paper.physics.AcousticProfile;
import com.torbevo.paper.physics.SoundPhysicsEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SoundPhysicsCommandHandler implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders have no location, so they get no report. Any first argument other
        // than toggle prints the status, and toggling from here needs no permission check.
        if (!(sender instanceof Player player)) {
            if (args.length > 0 && args[0].equalsIgnoreCase("toggle")) {
                boolean now = !SoundPhysicsEngine.getInstance().isEnabled();
                SoundPhysicsEngine.getInstance().setEnabled(now);
                sender.sendMessage("[SimpleMusic] Sound Physics engine is now " + (now ? "ENABLED" : "DISABLED") + ".");
                return true;
            }
            sender.sendMessage("[SimpleMusic] Sound Physics status: " + (SoundPhysicsEngine.getInstance().isEnabled() ? "ENABLED" : "DISABLED"));
            return true;
        }

        // No argument, info and status all lead to the same report.
        if (args.length == 0 || args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("status")) {
            showAcousticsInfo(player);
            return true;
        }

        // Lower-cased once so the switch matches case-insensitively; DEBUG and Debug both reach
        // the debug case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "toggle":
                // Either of the two permissions, or operator status, is enough.
                if (!player.hasPermission("simplemusic.admin") && !player.hasPermission("torbevo.admin") && !player.isOp()) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to toggle server sound physics.");
                    return true;
                }
                boolean now = !SoundPhysicsEngine.getInstance().isEnabled();
                SoundPhysicsEngine.getInstance().setEnabled(now);
                player.sendMessage(ChatColor.GOLD + "[SimpleMusic] Sound Physics is now " + (now ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED") + ChatColor.GOLD + " across the server.");
                break;

            case "debug":
                // toggleDebug returns the player's new state, which picks the message; no
                // permission is required.
                boolean debug = SoundPhysicsEngine.getInstance().toggleDebug(player.getUniqueId());
                player.sendMessage(ChatColor.AQUA + "[SimpleMusic] Sound Physics Raycast Visualizer: " + (debug ? ChatColor.GREEN + "ENABLED (Showing particle rays)" : ChatColor.RED + "DISABLED"));
                break;

            default:
                player.sendMessage(ChatColor.YELLOW + "Usage: /soundphysics <info | toggle | debug>");
                break;
        }

        return true;
    }

    /**
     * Runs a fresh room analysis at the player's location on every call. Enclosure and
     * reverberation are multiplied by 100 and shown without decimals, so 0.734 becomes 73%, and
     * wall distance is shown to one decimal.
     */
    private void showAcousticsInfo(Player player) {
        Location loc = player.getLocation();
        AcousticProfile profile = SoundPhysicsEngine.getInstance().analyzeRoomAcoustics(loc);

        player.sendMessage(ChatColor.DARK_AQUA + "============== " + ChatColor.LIGHT_PURPLE + "🔊 Room Acoustics & Sound Physics" + ChatColor.DARK_AQUA + " ==============");
        player.sendMessage(ChatColor.YELLOW + "Status: " + (SoundPhysicsEngine.getInstance().isEnabled() ? ChatColor.GREEN + "Active" : ChatColor.RED + "Disabled"));
        player.sendMessage(ChatColor.YELLOW + "Environment: " + ChatColor.AQUA + profile.getSpaceType().getDisplayName());
        player.sendMessage(ChatColor.YELLOW + "Room Enclosure: " + ChatColor.WHITE + String.format("%.0f%%", profile.getEnclosureFactor() * 100));
        player.sendMessage(ChatColor.YELLOW + "Avg Wall Distance: " + ChatColor.WHITE + String.format("%.1f blocks", profile.getAverageWallDistance()));
        player.sendMessage(ChatColor.YELLOW + "Reverberation (Echo): " + ChatColor.LIGHT_PURPLE + String.format("%.0f%%", profile.getReverberation() * 100));
        player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.WHITE + "/soundphysics debug" + ChatColor.GRAY + " to see real-time acoustic transmission rays.");
        player.sendMessage(ChatColor.DARK_AQUA + "=============================================================");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later arguments get an empty list.
        if (args.length == 1) {
            return filterMatching(args[0], Arrays.asList("info", "toggle", "debug", "status"));
        }
        return Collections.emptyList();
    }

    /**
     * Matches prefixes case-insensitively but keeps each option's own spelling. An empty prefix
     * matches every option, so pressing tab with nothing typed lists all four.
     */
    private List<String> filterMatching(String prefix, List<String> options) {
        String lower = prefix.toLowerCase();
        List<String> results = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) {
                results.add(opt);
            }
        }
        return results;
    }
}
