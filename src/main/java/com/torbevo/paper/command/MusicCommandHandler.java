/*
 * Turns chat commands into calls on the PaperMusicAudioEngine singleton, and shows the engine's
 * state back as chat text and clickable Adventure components. onCommand picks a branch from the
 * typed label. The short commands act directly, and every other label goes through the /music
 * subcommand switch, whose cases make the same engine calls. Song arguments in both places pass
 * through parseRequest, which splits an optional trailing volume off the query. The hub, volume
 * and queue views pick which session to show in one order: the player's own following session,
 * then the player's own speaker within 48.0, then any speaker within 32.0. onTabComplete offers
 * fixed word lists filtered by prefix.
 */
package com.torbevo.paper.command;

import com.torbevo.paper.PaperMusicAudioEngine;
import com.torbevo.paper.PaperMusicAudioEngine.PlayerSession;
import com.torbevo.paper.PaperMusicAudioEngine.QueuedSong;
import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance acts as both executor and tab completer. It holds no fields, so every call reads
 * current state from the engine singleton. Every return in onCommand yields true, so Bukkit never
 * prints the command's usage text; usage hints are sent here instead.
 */
public class MusicCommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Result of parseRequest: the song text to look up and the volume to play it at.
     */
    public static class SongRequest {
        /**
         * The space-joined, trimmed arguments, minus any accepted trailing volume. It may be
         * empty, as when the only argument was "60%"; callers then send usage or, for queue, show
         * the queue.
         */
        public final String query;
        /**
         * As built by parseRequest, always 1 to 100, and 50 when no valid trailing volume was
         * found.
         */
        public final int volume;

        public SongRequest(String query, int volume) {
            this.query = query;
            this.volume = volume;
        }
    }

    /**
     * Reads args from startIndex on and may peel off the last token as a volume in 1..100. A token
     * ending in '%' always counts; a bare number counts only when at least one other token is left
     * for the query. So "never gonna 60%" and "never gonna 60" both give ("never gonna", 60). A
     * lone "60" stays the query ("60", 50), so numeric titles still work, while a lone "60%"
     * becomes the volume and leaves an empty query.
     */
    public static SongRequest parseRequest(String[] args, int startIndex) {
        // With no tokens after startIndex this returns an empty query at 50, and it keeps the
        // last-token read below from indexing an empty array.
        if (args.length <= startIndex) return new SongRequest("", 50);

        int volume = 50;
        int endIdx = args.length;
        
        // Only the final token is ever examined, so a volume written mid-query such as "song 60%
        // remix" stays part of the query.
        String lastArg = args[args.length - 1].trim();
        if (lastArg.endsWith("%")) {
            try {
                // Strips just the single trailing '%'. A bare "%" becomes an empty string, fails
                // to parse, and is kept in the query. parseInt accepts a sign, so "-5%" parses but
                // then fails the range test.
                int parsed = Integer.parseInt(lastArg.substring(0, lastArg.length() - 1));
                // Out-of-range values are not clamped here. "150%" stays in the query and the
                // volume remains 50.
                if (parsed >= 1 && parsed <= 100) {
                    volume = parsed;
                    // Lowering endIdx excludes the token from the copyOfRange below.
                    endIdx = args.length - 1;
                }
            } catch (NumberFormatException ignored) {}
        } else if ((args.length - startIndex) > 1) {
            try {
                // A bare number is read only when another token remains. With a single token after
                // startIndex, that token is the query itself.
                int parsed = Integer.parseInt(lastArg);
                if (parsed >= 1 && parsed <= 100) {
                    volume = parsed;
                    endIdx = args.length - 1;
                }
            } catch (NumberFormatException ignored) {}
        }

        // When startIndex equals endIdx, copyOfRange yields an empty array and join returns "",
        // which is how a volume-only request ends with an empty query.
        String query = String.join(" ", Arrays.copyOfRange(args, startIndex, endIdx)).trim();
        return new SongRequest(query, volume);
    }

    /**
     * Players are required in most branches. The exceptions are the stop aliases, which stop every
     * stream for a non-player sender, and the /music fallback, which lets a non-player run only
     * "stopall". A non-player using the now-playing aliases gets no reply at all.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatch goes by the label the sender typed, not the registered command name, so each
        // alias is matched by its own string here, less any "plugin:" namespace. Any label not
        // matched below falls through to the /music hub handling at the end.
        String cmdName = label.substring(label.indexOf(':') + 1).toLowerCase();
        
        // 1. Quick Volume commands
        if (cmdName.equals("volume") || cmdName.equals("vol") || cmdName.equals("v")) {
            // A bare command shows the current level with preset buttons. Otherwise only args[0]
            // is read, and later tokens are ignored.
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    displayVolumeControls(player);
                    return true;
                }
                try {
                    // Removes every '%' character, so "60%" parses as 60.
                    String vStr = args[0].replace("%", "");
                    int vol = Integer.parseInt(vStr);
                    // Unlike parseRequest, this clamps out-of-range numbers: 150 becomes 100, and
                    // 0 or -20 becomes 1. The engine stores the value under the player's UUID.
                    int clamped = Math.max(1, Math.min(100, vol));
                    PaperMusicAudioEngine.getInstance().setVolume(player.getUniqueId(), clamped);
                    player.sendMessage(ChatColor.GREEN + "[SimpleMusic] 🔊 Volume set to: " + ChatColor.GOLD + clamped + "%");
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Usage: /volume <1-100>");
                }
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can adjust playback volume.");
            return true;
        }

        // 2. Quick Play commands
        if (cmdName.equals("play") || cmdName.equals("p") || cmdName.equals("playhere") || cmdName.equals("playpos")) {
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    player.sendMessage(ChatColor.RED + "Usage: /play <song name, YouTube URL, or Spotify link> [volume%]");
                    return true;
                }
                SongRequest req = parseRequest(args, 0);
                if (req.query.isEmpty()) {
                    player.sendMessage(ChatColor.RED + "Usage: /play <song name, YouTube URL, or Spotify link> [volume%]");
                    return true;
                }
                // Anchors the speaker at the centre of the block the player stands in, so block
                // coordinates (10, 64, -3) become (10.5, 64.5, -2.5).
                Location blockLoc = player.getLocation().getBlock().getLocation().add(0.5, 0.5, 0.5);
                // This branch sends nothing itself on success. Track lookup and any reply about
                // the result are left to the engine.
                PaperMusicAudioEngine.getInstance().playStationarySpeaker(player, blockLoc, req.query, 48.0f, req.volume);
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can play 3D music.");
            return true;
        }

        // 3. Quick Queue commands
        if (cmdName.equals("queue") || cmdName.equals("q")) {
            if (sender instanceof Player player) {
                // Only a single exact "list" shows the queue. "list" followed by more words falls
                // through to parseRequest and is queued as a query such as "list of songs".
                if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("list"))) {
                    displayQueue(player);
                    return true;
                }
                // "clear" as the first word clears the queue whatever follows, so "/queue clear
                // skies" clears rather than queues.
                if (args[0].equalsIgnoreCase("clear")) {
                    boolean cleared = PaperMusicAudioEngine.getInstance().clearQueue(player);
                    // Only the already-empty case is reported; a successful clear sends no message
                    // from this branch.
                    if (!cleared) player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] Your music queue is already empty.");
                    return true;
                }
                SongRequest req = parseRequest(args, 0);
                // A volume-only argument such as "70%" leaves an empty query, which shows the
                // queue instead of adding to it.
                if (req.query.isEmpty()) {
                    displayQueue(player);
                    return true;
                }
                PaperMusicAudioEngine.getInstance().queueTrack(player, req.query, req.volume);
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can manage the queue.");
            return true;
        }

        // 4. Quick Skip commands
        if (cmdName.equals("skip") || cmdName.equals("next") || cmdName.equals("fs")) {
            if (sender instanceof Player player) {
                // A false result is reported as nothing to skip. A successful skip sends no
                // message from here.
                boolean skipped = PaperMusicAudioEngine.getInstance().skip(player);
                if (!skipped) player.sendMessage(ChatColor.RED + "[SimpleMusic] No active music stream or queue to skip.");
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can skip songs.");
            return true;
        }

        // 5. Quick Pause commands
        if (cmdName.equals("pause")) {
            if (sender instanceof Player player) {
                // The engine decides which of the player's streams is paused; this branch only
                // reports the boolean result.
                boolean done = PaperMusicAudioEngine.getInstance().pausePlayback(player);
                if (done) {
                    player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏸ Playback paused. Type " + ChatColor.GREEN + "/resume" + ChatColor.YELLOW + " to unpause.");
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] No active music stream to pause near you.");
                }
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can pause playback.");
            return true;
        }

        // 6. Quick Resume commands
        if (cmdName.equals("resume") || cmdName.equals("unpause")) {
            if (sender instanceof Player player) {
                boolean done = PaperMusicAudioEngine.getInstance().resumePlayback(player);
                if (done) {
                    player.sendMessage(ChatColor.GREEN + "[SimpleMusic] ▶ Playback resumed.");
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] No paused music stream to resume near you.");
                }
                return true;
            }
            sender.sendMessage("[SimpleMusic] Only players can resume playback.");
            return true;
        }

        // 7. Quick Stop commands
        if (cmdName.equals("stopmusic") || cmdName.equals("mstop") || cmdName.equals("stopaudio")) {
            if (sender instanceof Player player) {
                // Stops only music tied to this player's UUID.
                boolean stopped = PaperMusicAudioEngine.getInstance().stopPlayerOwnMusic(player.getUniqueId());
                if (stopped) {
                    player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏹ Stopped your music playback.");
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] You don't have any active music playing to stop.");
                }
                return true;
            }
            // Non-player senders, such as the console, land here and stop every stream on the
            // server.
            PaperMusicAudioEngine.getInstance().stopAll();
            sender.sendMessage("[SimpleMusic] Stopped all music streams across the server.");
            return true;
        }

        // 8. Now Playing / Interactive Hub command
        if (cmdName.equals("nowplaying") || cmdName.equals("np")) {
            if (sender instanceof Player player) {
                sendInteractiveHub(player);
            }
            return true;
        }

        // 9. Main /music Hub logic
        if (sender instanceof Player player) {
            // With no subcommand, or with "hub" or "menu", the player gets the same board as /np.
            if (args.length == 0 || args[0].equalsIgnoreCase("hub") || args[0].equalsIgnoreCase("menu")) {
                sendInteractiveHub(player);
                return true;
            }

            // Lowercased once, so every case label below matches regardless of case. Arrow cases
            // do not fall through, and each case that does not return early ends at the return
            // after the switch.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "play", "playhere", "playpos", "speaker", "anchor", "block" -> {
                    // One word after the subcommand is required, but it may still be volume-only.
                    // "/music play 60%" passes this check and is then rejected by the empty-query
                    // test.
                    if (args.length < 2) {
                        player.sendMessage(ChatColor.RED + "Usage: /music play <song name, YouTube URL, or Spotify link> [volume%]");
                        return true;
                    }
                    SongRequest req = parseRequest(args, 1);
                    if (req.query.isEmpty()) {
                        player.sendMessage(ChatColor.RED + "Usage: /music play <song name, YouTube URL, or Spotify link> [volume%]");
                        return true;
                    }
                    // Makes the same block-centred engine call as the quick /play branch, so both
                    // spellings place a speaker the same way.
                    Location blockLoc = player.getLocation().getBlock().getLocation().add(0.5, 0.5, 0.5);
                    PaperMusicAudioEngine.getInstance().playStationarySpeaker(player, blockLoc, req.query, 48.0f, req.volume);
                }
                case "follow" -> {
                    if (args.length < 2) {
                        player.sendMessage(ChatColor.RED + "Usage: /music follow <song name, YouTube URL, or Spotify link> [volume%]");
                        return true;
                    }
                    SongRequest req = parseRequest(args, 1);
                    if (req.query.isEmpty()) {
                        player.sendMessage(ChatColor.RED + "Usage: /music follow <song name, YouTube URL, or Spotify link> [volume%]");
                        return true;
                    }
                    // Unlike play, this passes no anchor location; the engine receives only the
                    // player, the query and the volume.
                    PaperMusicAudioEngine.getInstance().playEntityAudio(player, req.query, req.volume);
                }
                case "volume", "vol" -> {
                    if (args.length < 2) {
                        displayVolumeControls(player);
                        return true;
                    }
                    try {
                        // Same parsing and clamping as the quick /volume branch, reading args[1]
                        // because args[0] is the subcommand.
                        String vStr = args[1].replace("%", "");
                        int vol = Integer.parseInt(vStr);
                        int clamped = Math.max(1, Math.min(100, vol));
                        PaperMusicAudioEngine.getInstance().setVolume(player.getUniqueId(), clamped);
                        player.sendMessage(ChatColor.GREEN + "[SimpleMusic] 🔊 Your music volume set to: " + ChatColor.GOLD + clamped + "%");
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Usage: /music volume <1-100>");
                    }
                }
                case "queue", "q" -> {
                    // Mirrors the quick /queue branch shifted by one argument. Exactly "list"
                    // shows the queue, "clear" clears whatever follows, and a volume-only request
                    // shows the queue.
                    if (args.length < 2 || (args.length == 2 && args[1].equalsIgnoreCase("list"))) {
                        displayQueue(player);
                        return true;
                    }
                    if (args[1].equalsIgnoreCase("clear")) {
                        boolean cleared = PaperMusicAudioEngine.getInstance().clearQueue(player);
                        if (!cleared) player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] Your music queue is already empty.");
                        return true;
                    }
                    SongRequest req = parseRequest(args, 1);
                    if (req.query.isEmpty()) {
                        displayQueue(player);
                        return true;
                    }
                    PaperMusicAudioEngine.getInstance().queueTrack(player, req.query, req.volume);
                }
                case "skip", "next" -> {
                    boolean skipped = PaperMusicAudioEngine.getInstance().skip(player);
                    if (!skipped) player.sendMessage(ChatColor.RED + "[SimpleMusic] You don't have any active music stream or queue to skip.");
                }
                // Same engine call as "queue clear".
                case "clear", "clearqueue" -> {
                    boolean cleared = PaperMusicAudioEngine.getInstance().clearQueue(player);
                    if (!cleared) player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] Your music queue is already empty.");
                }
                case "pause" -> {
                    boolean done = PaperMusicAudioEngine.getInstance().pausePlayback(player);
                    if (done) {
                        player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏸ Playback paused. Type " + ChatColor.GREEN + "/resume" + ChatColor.YELLOW + " to unpause.");
                    } else {
                        player.sendMessage(ChatColor.RED + "[SimpleMusic] You don't have any active music playing to pause.");
                    }
                }
                case "resume", "unpause" -> {
                    boolean done = PaperMusicAudioEngine.getInstance().resumePlayback(player);
                    if (done) {
                        player.sendMessage(ChatColor.GREEN + "[SimpleMusic] ▶ Playback resumed.");
                    } else {
                        player.sendMessage(ChatColor.RED + "[SimpleMusic] You don't have any paused music to resume.");
                    }
                }
                case "stop", "stoppos", "stopspeaker", "stophere" -> {
                    // All four spellings stop only the caller's own music. Stopping other players'
                    // speakers goes through stopnearby or stopall.
                    boolean stopped = PaperMusicAudioEngine.getInstance().stopPlayerOwnMusic(player.getUniqueId());
                    if (stopped) {
                        player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏹ Stopped your music playback.");
                    } else {
                        player.sendMessage(ChatColor.RED + "[SimpleMusic] You don't have any active music playing to stop.");
                    }
                }
                case "stopnearby" -> {
                    // Admin access means either of two permission nodes or operator status. The
                    // same test gates stopall, the admin help lines and the admin tab completions.
                    if (!player.hasPermission("simplemusic.admin") && !player.hasPermission("torbevo.admin") && !player.isOp()) {
                        player.sendMessage(ChatColor.RED + "You do not have permission to stop nearby speakers. Use /stopmusic to stop your own music.");
                        return true;
                    }
                    // The default radius is 32.0, and a non-numeric argument silently keeps it.
                    // Anything Double.parseDouble accepts, such as "10.5" or "1e2", is passed on
                    // as given.
                    double radius = 32.0;
                    if (args.length >= 2) {
                        try { radius = Double.parseDouble(args[1]); } catch (NumberFormatException ignored) {}
                    }
                    int stopped = PaperMusicAudioEngine.getInstance().stopNearbySpeakers(player.getLocation(), radius);
                    // The (int) cast affects only the message: a radius of 10.7 is searched as
                    // 10.7 but reported as 10.
                    player.sendMessage(ChatColor.GOLD + "[SimpleMusic Admin] Stopped " + stopped + " speaker(s) within " + (int) radius + " blocks.");
                }
                case "stopall" -> {
                    if (!player.hasPermission("simplemusic.admin") && !player.hasPermission("torbevo.admin") && !player.isOp()) {
                        player.sendMessage(ChatColor.RED + "You do not have permission to stop all server music.");
                        return true;
                    }
                    PaperMusicAudioEngine.getInstance().stopAll();
                    player.sendMessage(ChatColor.GOLD + "[SimpleMusic Admin] All 3D music speakers and streams stopped across the server.");
                }
                case "list", "speakers" -> {
                    // Only the speaker values are listed, and all of them are printed with no
                    // paging.
                    var speakers = PaperMusicAudioEngine.getInstance().getActiveSpeakers();
                    if (speakers.isEmpty()) {
                        player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] No active 3D speakers currently playing on the server.");
                        return true;
                    }
                    player.sendMessage(ChatColor.GOLD + "=== Active 3D Music Speakers (" + speakers.size() + ") ===");
                    for (var s : speakers.values()) {
                        Location l = s.location;
                        // Block coordinates drop the 0.5 centring added at placement, so a speaker
                        // at (10.5, 64.5, -2.5) is shown as 10, 64, -3.
                        String coords = String.format("%d, %d, %d", l.getBlockX(), l.getBlockY(), l.getBlockZ());
                        player.sendMessage(ChatColor.AQUA + "• " + ChatColor.WHITE + s.currentTrackTitle);
                        player.sendMessage(ChatColor.GRAY + "   Placed by: " + ChatColor.YELLOW + s.ownerName +
                                           ChatColor.GRAY + " at " + ChatColor.GREEN + "[" + coords + "] " +
                                           ChatColor.DARK_GRAY + "(" + s.volume + "% vol, " + s.distance + "m range, " + s.queue.size() + " queued)");
                    }
                }
                case "np", "nowplaying" -> sendInteractiveHub(player);
                case "help" -> sendHelp(player);
                default -> {
                    // An unrecognised first word is treated as the start of a song query, so
                    // "/music never gonna 60%" plays "never gonna" at 60%. A lone volume such as
                    // "/music 60%" leaves an empty query and shows usage, as the other play paths do.
                    SongRequest req = parseRequest(args, 0);
                    if (req.query.isEmpty()) {
                        player.sendMessage(ChatColor.RED + "Usage: /music play <song name, YouTube URL, or Spotify link> [volume%]");
                        return true;
                    }
                    Location blockLoc = player.getLocation().getBlock().getLocation().add(0.5, 0.5, 0.5);
                    PaperMusicAudioEngine.getInstance().playStationarySpeaker(player, blockLoc, req.query, 48.0f, req.volume);
                }
            }
            return true;
        }

        // Non-player senders reach this point only for labels no branch above matched. Of those,
        // only "stopall" does anything, stopping every stream; everything else gets the in-game
        // notice.
        if (args.length > 0 && args[0].equalsIgnoreCase("stopall")) {
            PaperMusicAudioEngine.getInstance().stopAll();
            sender.sendMessage("[SimpleMusic] Stopped all 3D audio streams across the server.");
            return true;
        }

        sender.sendMessage("[SimpleMusic] Please run music commands in-game.");
        return true;
    }

    /**
     * Builds the clickable control board. All three engine lookups run up front, and the first one
     * that is playing wins: own following session, then own speaker within 48.0, then any speaker
     * within 32.0. If none is playing, a short board with Play and Help buttons is sent instead.
     */
    private void sendInteractiveHub(Player player) {
        PlayerSession pSession = PaperMusicAudioEngine.getInstance().getPlayerSession(player.getUniqueId());
        SpeakerSession ownSpeaker = PaperMusicAudioEngine.getInstance().getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);
        SpeakerSession nearest = PaperMusicAudioEngine.getInstance().getNearestSpeaker(player.getLocation(), 32.0);

        String trackTitle = null;
        String progress = null;
        String progressBar = null;
        // These defaults are never displayed. Each value is set together with trackTitle, and the
        // full layout is chosen only when trackTitle is non-null.
        int currentVol = 50;
        int queueSize = 0;
        String modeTag = "";

        if (pSession != null && pSession.isPlaying) {
            trackTitle = pSession.currentTrackTitle;
            progress = pSession.getProgressFormatted();
            progressBar = pSession.getProgressBar(12);
            currentVol = pSession.volume;
            queueSize = pSession.queue.size();
            // The mode tag tells the player which of the three sources is shown; the third names
            // the speaker's owner.
            modeTag = " (Following You)";
        } else if (ownSpeaker != null && ownSpeaker.isPlaying) {
            trackTitle = ownSpeaker.currentTrackTitle;
            progress = ownSpeaker.getProgressFormatted();
            progressBar = ownSpeaker.getProgressBar(12);
            currentVol = ownSpeaker.volume;
            queueSize = ownSpeaker.queue.size();
            modeTag = " (Your 3D Speaker)";
        } else if (nearest != null && nearest.isPlaying) {
            trackTitle = nearest.currentTrackTitle;
            progress = nearest.getProgressFormatted();
            progressBar = nearest.getProgressBar(12);
            currentVol = nearest.volume;
            queueSize = nearest.queue.size();
            modeTag = " (Speaker by " + nearest.ownerName + ")";
        }

        player.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        player.sendMessage(Component.text("             ♬ SimpleMusic Hub ♬", NamedTextColor.GREEN, TextDecoration.BOLD));

        // Only the title is tested, so a playing session whose title is null still gets the
        // no-music layout.
        if (trackTitle != null) {
            player.sendMessage(Component.text("▶ Now Playing: ", NamedTextColor.GOLD)
                    .append(Component.text(trackTitle, NamedTextColor.WHITE, TextDecoration.BOLD))
                    .append(Component.text(modeTag, NamedTextColor.GRAY)));
            player.sendMessage(Component.text("⏱ Progress: ", NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text(progress + " ", NamedTextColor.WHITE))
                    .append(Component.text(progressBar, NamedTextColor.GREEN)));
            player.sendMessage(Component.text("🔊 Volume: ", NamedTextColor.YELLOW)
                    .append(Component.text(currentVol + "%", NamedTextColor.GREEN))
                    .append(Component.text("  |  📜 Queue: ", NamedTextColor.DARK_AQUA))
                    .append(Component.text(queueSize + " upcoming", NamedTextColor.YELLOW)));
            player.sendMessage(Component.text(""));

            // The volume buttons carry absolute targets computed at render time and clamped to
            // 1..100. At 95% they run /volume 85 and /volume 100; at 5% they run /volume 1 and
            // /volume 15. A later click sets that snapshot value, not the current volume plus or
            // minus 10.
            int volMinus = Math.max(1, currentVol - 10);
            int volPlus = Math.min(100, currentVol + 10);

            // Each button runs a short command back through onCommand, so clicking has the same
            // effect as typing it. Pause, Resume and Skip are always offered, whatever the
            // session's state.
            Component row1 = Component.text("  ")
                    .append(button("[ ⏸ Pause ]", "/pause", "Click to pause your playback", NamedTextColor.YELLOW))
                    .append(Component.text("  "))
                    .append(button("[ ▶ Resume ]", "/resume", "Click to resume your playback", NamedTextColor.GREEN))
                    .append(Component.text("  "))
                    .append(button("[ ⏭ Skip ]", "/skip", "Click to skip your song", NamedTextColor.AQUA));
            player.sendMessage(row1);

            Component row2 = Component.text("  ")
                    .append(button("[ 🔉 -10% ]", "/volume " + volMinus, "Set your volume to " + volMinus + "%", NamedTextColor.GOLD))
                    .append(Component.text("  "))
                    .append(button("[ 🔊 +10% ]", "/volume " + volPlus, "Set your volume to " + volPlus + "%", NamedTextColor.GOLD))
                    .append(Component.text("  "))
                    .append(button("[ 📜 Queue (" + queueSize + ") ]", "/queue", "View upcoming songs", NamedTextColor.LIGHT_PURPLE));
            player.sendMessage(row2);

            // Add Song only pre-fills "/play " so the player can type the query. Every other
            // button on the board runs its command at once.
            Component row3 = Component.text("  ")
                    .append(buttonSuggest("[ ➕ Add Song ]", "/play ", "Click to type a song or playlist to play", NamedTextColor.GREEN))
                    .append(Component.text("  "))
                    .append(button("[ 🗑 Clear Q ]", "/queue clear", "Clear your music queue", NamedTextColor.GRAY))
                    .append(Component.text("  "))
                    .append(button("[ ⏹ Stop ]", "/stopmusic", "Stop your music playback", NamedTextColor.RED));
            player.sendMessage(row3);
        } else {
            player.sendMessage(Component.text("   No music is currently playing near you.", NamedTextColor.YELLOW));
            player.sendMessage(Component.text(""));
            Component playRow = Component.text("  ")
                    .append(buttonSuggest("[ ▶ Play a Song or Playlist ]", "/play ", "Click to type a song or playlist link", NamedTextColor.GREEN))
                    .append(Component.text("   "))
                    .append(button("[ 📜 View Help ]", "/music help", "View commands list", NamedTextColor.AQUA));
            player.sendMessage(playRow);
        }
        player.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    /**
     * Shows the volume header and preset buttons. The header takes the volume of the first session
     * that exists, in the hub's order, without checking whether it is playing. It falls back to 50
     * when none exists.
     */
    private void displayVolumeControls(Player player) {
        PlayerSession pSession = PaperMusicAudioEngine.getInstance().getPlayerSession(player.getUniqueId());
        SpeakerSession ownSpeaker = PaperMusicAudioEngine.getInstance().getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);
        SpeakerSession nearest = PaperMusicAudioEngine.getInstance().getNearestSpeaker(player.getLocation(), 32.0);

        int current = pSession != null ? pSession.volume : (ownSpeaker != null ? ownSpeaker.volume : (nearest != null ? nearest.volume : 50));

        player.sendMessage(ChatColor.GOLD + "=== 🔊 SimpleMusic Volume (" + current + "%) ===");
        player.sendMessage(ChatColor.YELLOW + "Adjust your music volume: " + ChatColor.WHITE + "/volume <1-100>");
        
        Component volButtons = Component.text("Presets: ")
                .append(button("[ 25% ]", "/volume 25", "Set your volume to 25%", NamedTextColor.GREEN))
                .append(Component.text(" "))
                .append(button("[ 50% ]", "/volume 50", "Set your volume to 50%", NamedTextColor.GREEN))
                .append(Component.text(" "))
                .append(button("[ 75% ]", "/volume 75", "Set your volume to 75%", NamedTextColor.GREEN))
                .append(Component.text(" "))
                .append(button("[ 100% ]", "/volume 100", "Set your volume to 100%", NamedTextColor.GREEN));
        player.sendMessage(volButtons);
    }

    /**
     * Bold label that runs the given command as the clicking player and shows the tooltip in white
     * on hover.
     */
    private Component button(String text, String command, String tooltip, NamedTextColor color) {
        return Component.text(text, color, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(tooltip, NamedTextColor.WHITE)));
    }

    /**
     * Same look as button, but a click only places the text in the player's chat input for
     * editing. That is why callers pass "/play " with a trailing space.
     */
    private Component buttonSuggest(String text, String commandToSuggest, String tooltip, NamedTextColor color) {
        return Component.text(text, color, TextDecoration.BOLD)
                .clickEvent(ClickEvent.suggestCommand(commandToSuggest))
                .hoverEvent(HoverEvent.showText(Component.text(tooltip, NamedTextColor.WHITE)));
    }

    /**
     * Lists the queue of the first playing session, checking the player's following session, then
     * their speaker within 48.0, then any speaker within 32.0. Unlike the hub, each later lookup
     * runs only when the earlier ones found nothing playing. Each view shows the current title and
     * progress, then the upcoming songs.
     */
    private void displayQueue(Player player) {
        PlayerSession pSession = PaperMusicAudioEngine.getInstance().getPlayerSession(player.getUniqueId());
        if (pSession != null && pSession.isPlaying) {
            List<QueuedSong> qList = pSession.getQueueList();
            player.sendMessage(ChatColor.DARK_AQUA + "=== " + ChatColor.GREEN + "♬ Your Following Queue (" + qList.size() + " upcoming)" + ChatColor.DARK_AQUA + " ===");
            player.sendMessage(ChatColor.GOLD + "▶ Now Playing: " + ChatColor.WHITE + pSession.currentTrackTitle + ChatColor.GRAY + " [" + pSession.getProgressFormatted() + "]");

            if (qList.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "Your upcoming queue is empty. Add songs with /queue <song>!");
            } else {
                // Caps the listing at ten. With 14 queued, entries 1 to 10 are printed followed by
                // "... and 4 more songs."; with exactly 10, no trailer is shown.
                int max = Math.min(qList.size(), 10);
                for (int i = 0; i < max; i++) {
                    QueuedSong s = qList.get(i);
                    player.sendMessage(ChatColor.AQUA + "" + (i + 1) + ". " + ChatColor.WHITE + s.getDisplayName());
                }
                if (qList.size() > 10) {
                    player.sendMessage(ChatColor.GRAY + "... and " + (qList.size() - 10) + " more songs.");
                }
            }
            player.sendMessage(ChatColor.DARK_AQUA + "========================================");
            return;
        }

        SpeakerSession ownSpeaker = PaperMusicAudioEngine.getInstance().getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);
        if (ownSpeaker != null && ownSpeaker.isPlaying) {
            List<QueuedSong> qList = ownSpeaker.getQueueList();
            player.sendMessage(ChatColor.DARK_AQUA + "=== " + ChatColor.GREEN + "♬ Your 3D Speaker Queue (" + qList.size() + " upcoming)" + ChatColor.DARK_AQUA + " ===");
            player.sendMessage(ChatColor.GOLD + "▶ Now Playing: " + ChatColor.WHITE + ownSpeaker.currentTrackTitle + ChatColor.GRAY + " [" + ownSpeaker.getProgressFormatted() + "]");

            if (qList.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "Your upcoming queue is empty. Add songs with /queue <song>!");
            } else {
                int max = Math.min(qList.size(), 10);
                for (int i = 0; i < max; i++) {
                    QueuedSong s = qList.get(i);
                    player.sendMessage(ChatColor.AQUA + "" + (i + 1) + ". " + ChatColor.WHITE + s.getDisplayName());
                }
                if (qList.size() > 10) {
                    player.sendMessage(ChatColor.GRAY + "... and " + (qList.size() - 10) + " more songs.");
                }
            }
            player.sendMessage(ChatColor.DARK_AQUA + "========================================");
            return;
        }

        SpeakerSession nearest = PaperMusicAudioEngine.getInstance().getNearestSpeaker(player.getLocation(), 32.0);
        if (nearest != null && nearest.isPlaying) {
            List<QueuedSong> qList = nearest.getQueueList();
            // For another owner's speaker, the header names the owner instead of giving a count,
            // and the empty-queue line leaves out the /queue hint.
            player.sendMessage(ChatColor.DARK_AQUA + "=== " + ChatColor.GREEN + "♬ Speaker Queue (Owner: " + nearest.ownerName + ")" + ChatColor.DARK_AQUA + " ===");
            player.sendMessage(ChatColor.GOLD + "▶ Now Playing: " + ChatColor.WHITE + nearest.currentTrackTitle + ChatColor.GRAY + " [" + nearest.getProgressFormatted() + "]");

            if (qList.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "The upcoming queue is empty.");
            } else {
                int max = Math.min(qList.size(), 10);
                for (int i = 0; i < max; i++) {
                    QueuedSong s = qList.get(i);
                    player.sendMessage(ChatColor.AQUA + "" + (i + 1) + ". " + ChatColor.WHITE + s.getDisplayName());
                }
                if (qList.size() > 10) {
                    player.sendMessage(ChatColor.GRAY + "... and " + (qList.size() - 10) + " more songs.");
                }
            }
            player.sendMessage(ChatColor.DARK_AQUA + "========================================");
            return;
        }
        // Reached when none of the three lookups found a session with isPlaying set, including
        // when sessions exist but are not playing.
        player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] No active music playing near you to view queue.");
    }

    /**
     * Fixed help text. The two admin lines appear only for players who pass the admin test used by
     * stopnearby and stopall.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.DARK_AQUA + "================= " + ChatColor.GREEN + "♬ SimpleMusic Commands" + ChatColor.DARK_AQUA + " =================");
        player.sendMessage(ChatColor.YELLOW + "/music [hub]" + ChatColor.WHITE + " - Open interactive clickable control board");
        player.sendMessage(ChatColor.YELLOW + "/music play <song/URL> [vol%]" + ChatColor.WHITE + " (or /play) - Play 3D music at position");
        player.sendMessage(ChatColor.YELLOW + "/music follow <song/URL> [vol%]" + ChatColor.WHITE + " - Play audio attached to you");
        player.sendMessage(ChatColor.YELLOW + "/music volume <1-100>" + ChatColor.WHITE + " (or /volume) - Adjust your music volume");
        player.sendMessage(ChatColor.YELLOW + "/music queue <song/URL>" + ChatColor.WHITE + " (or /queue) - Add song to your queue");
        player.sendMessage(ChatColor.YELLOW + "/music queue list / clear" + ChatColor.WHITE + " - View or clear your upcoming queue");
        player.sendMessage(ChatColor.YELLOW + "/music skip" + ChatColor.WHITE + " (or /skip) - Skip your current song");
        player.sendMessage(ChatColor.YELLOW + "/music pause / resume" + ChatColor.WHITE + " - Pause or resume your music");
        player.sendMessage(ChatColor.YELLOW + "/music stop" + ChatColor.WHITE + " (or /stopmusic) - Stop your music playback");
        player.sendMessage(ChatColor.YELLOW + "/music list" + ChatColor.WHITE + " - List all active 3D speakers on the server");
        player.sendMessage(ChatColor.YELLOW + "/music np" + ChatColor.WHITE + " (or /np) - View now playing & controls");
        if (player.hasPermission("simplemusic.admin") || player.hasPermission("torbevo.admin") || player.isOp()) {
            player.sendMessage(ChatColor.GOLD + "/music stopnearby [radius]" + ChatColor.WHITE + " - Stop all speakers in radius (Admin)");
            player.sendMessage(ChatColor.GOLD + "/music stopall" + ChatColor.WHITE + " - Stop all music server-wide (Admin)");
        }
        player.sendMessage(ChatColor.DARK_AQUA + "=======================================================");
    }

    /**
     * Keys on the registered command name, not on the typed label that onCommand uses, so an alias
     * completes with the lists of the command it belongs to. Returning an empty list rather than
     * null means no suggestions at all, instead of Bukkit's default player-name list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("volume") || cmd.equals("vol") || cmd.equals("v")) {
            if (args.length == 1) {
                // These are only suggestions; any number can still be typed.
                return filterMatching(args[0], Arrays.asList("25", "50", "75", "100"));
            }
            return Collections.emptyList();
        }

        if (cmd.equals("queue") || cmd.equals("q")) {
            if (args.length == 1) {
                return filterMatching(args[0], Arrays.asList("list", "clear"));
            }
            return Collections.emptyList();
        }

        if (cmd.equals("music") || cmd.equals("m") || cmd.equals("sm") || cmd.equals("musichub")) {
            if (args.length == 1) {
                // First-word choices for /music. A fresh ArrayList is needed because the admin
                // entries are appended, and the fixed-size list from Arrays.asList would throw on
                // add.
                List<String> opts = new ArrayList<>(Arrays.asList("hub", "play", "playhere", "playpos", "speaker", "anchor", "follow", "volume", "queue", "skip", "pause", "resume", "stop", "clear", "list", "np", "nowplaying", "help"));
                if (sender.hasPermission("simplemusic.admin") || sender.hasPermission("torbevo.admin") || sender.isOp()) {
                    opts.add("stopnearby");
                    opts.add("stopall");
                }
                return filterMatching(args[0], opts);
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("queue") || args[0].equalsIgnoreCase("q"))) {
                return filterMatching(args[1], Arrays.asList("list", "clear"));
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("volume") || args[0].equalsIgnoreCase("vol"))) {
                return filterMatching(args[1], Arrays.asList("25", "50", "75", "100"));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter that keeps each option's original spelling and list order,
     * and an empty prefix returns every option. For "st" on an admin's /music list, it returns
     * stop, stopnearby and stopall.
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
