/*
 * Turns a player's query or link into audio played through Simple Voice Chat, either from a fixed
 * 3D speaker location or from a channel that follows the player. A query may first be resolved as
 * a Spotify or YouTube link off the main thread, then loaded by Lavaplayer with at most one
 * ytsearch retry, then handed to a start method. That method wires a Lavaplayer player, a
 * voice-chat channel and a PCM supplier into a session, which it registers in one of two
 * concurrent maps. Each session keeps its own queue, drained by its track-end listener and by
 * skip, while a repeating main-thread task reads the same maps to draw per-player boss bars. init
 * must run before any play or queue call, since every scheduled task is tied to the stored plugin.
 */
package com.torbevo.paper;

import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;
import com.torbevo.paper.audio.MediaUrlSanitizer;
import com.torbevo.paper.audio.SpotifyTrackResolver;
import com.torbevo.paper.audio.YouTubeTrackResolver;
import com.torbevo.paper.physics.SoundPhysicsDspProcessor;
import com.torbevo.paper.physics.SoundPhysicsEngine;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.AndroidVr;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Single shared engine; every play, queue, skip and stop command goes through INSTANCE, so the two
 * session maps and the boss-bar map are the one record of what is playing.
 */
public class PaperMusicAudioEngine {
    /**
     * Built eagerly at class load, so the Lavaplayer manager and its sources exist before init
     * supplies the plugin; anything that schedules Bukkit tasks only works after init.
     */
    private static final PaperMusicAudioEngine INSTANCE = new PaperMusicAudioEngine();

    /**
     * One manager creates every Lavaplayer player and performs every load, so the source
     * registration in the constructor applies to all sessions; shutdown closes it.
     */
    private final AudioPlayerManager playerManager;
    private final Logger logger = Logger.getLogger("SimpleMusic-Audio");
    /**
     * Set by init; null until then, which several methods test before scheduling Bukkit tasks.
     */
    private JavaPlugin plugin;

    // Active Sessions (synchronized/concurrency safe)
    private final Map<UUID, PlayerSession> activePlayerSessions = new ConcurrentHashMap<>();
    /**
     * Speaker sessions are keyed by a random id made per speaker, not by owner, so one owner can
     * hold many entries; ownership is found by scanning ownerUuid.
     */
    private final Map<UUID, SpeakerSession> activeSpeakerSessions = new ConcurrentHashMap<>();
    /**
     * Repeating boss-bar refresh task; created only through the synchronized
     * ensureBossBarTaskRunning and set back to null by shutdown so it can be scheduled again.
     */
    private BukkitTask bossBarTask;

    /**
     * Queue entry holding what to load later plus display text; identifier is what
     * playNextInSpeaker and playNextInEntity pass to loadItem, for example a ytsearch: query built
     * from a Spotify title and artist, or a track URI taken from a loaded playlist.
     */
    public static class QueuedSong {
        public final String identifier;
        public final String title;
        public final String artist;
        public final String requestedBy;

        /**
         * Null title, artist and requester become empty strings so later isEmpty checks never meet
         * null; identifier is stored exactly as given.
         */
        public QueuedSong(String identifier, String title, String artist, String requestedBy) {
            this.identifier = identifier;
            this.title = title != null ? title : "";
            this.artist = artist != null ? artist : "";
            this.requestedBy = requestedBy != null ? requestedBy : "";
        }

        /**
         * Label used by skip messages: with title 'X' and artist 'Y' it returns 'X by Y'; with no
         * artist it returns the title, or the identifier when the title is empty too. A
         * whitespace-only artist counts as absent.
         */
        public String getDisplayName() {
            if (artist != null && !artist.trim().isEmpty()) {
                return title + " by " + artist;
            }
            return title.isEmpty() ? identifier : title;
        }
    }

    /**
     * Output format is set before any player exists, so the frames every player produces arrive in
     * the big-endian 16-bit stereo layout that extractMonoFrame decodes.
     */
    private PaperMusicAudioEngine() {
        this.playerManager = new DefaultAudioPlayerManager();
        // Tell Lavaplayer to output Discord-compatible PCM (48kHz, 16-bit stereo signed big-endian)
        playerManager.getConfiguration().setOutputFormat(StandardAudioDataFormats.DISCORD_PCM_S16_BE);
        // High-quality resampling applies whenever a source's native rate differs from the 48 kHz
        // output.
        playerManager.getConfiguration().setResamplingQuality(AudioConfiguration.ResamplingQuality.HIGH);

        try {
            // Registered first, with only the AndroidVr client; if construction throws, the
            // warning is logged, YouTube links get no dedicated source, and the rest of the setup
            // still runs.
            YoutubeAudioSourceManager ytSource = new YoutubeAudioSourceManager(true, new Client[]{ new AndroidVr() });
            playerManager.registerSourceManager(ytSource);
        } catch (Exception e) {
            logger.log(Level.WARNING, "[SimpleMusic] Could not init Lavalink YouTube source manager: " + e.getMessage());
        }

        // Register the remaining remote sources (without the built-in YouTube source) and local sources
        AudioSourceManagers.registerRemoteSources(playerManager, com.sedmelluq.discord.lavaplayer.source.youtube.YoutubeAudioSourceManager.class);
        // Local files are added last, after the remote sources above, from which Lavaplayer's
        // built-in YouTube source is excluded so it does not compete with the one registered
        // first.
        AudioSourceManagers.registerLocalSource(playerManager);
    }

    public static PaperMusicAudioEngine getInstance() {
        return INSTANCE;
    }

    /**
     * One boss bar per player UUID, created lazily by updatePlayerBossBar and removed when nothing
     * is audible to that player or their music is stopped.
     */
    private final Map<UUID, BossBar> playerBossBars = new ConcurrentHashMap<>();

    /**
     * Stores the plugin and starts the boss-bar timer; must precede play and queue calls because
     * their async hops, main-thread returns and timers are all scheduled against this plugin.
     */
    public void init(JavaPlugin plugin) {
        this.plugin = plugin;
        ensureBossBarTaskRunning();
    }

    /**
     * Synchronized so two playback starts cannot each schedule a timer; schedules one only when
     * none exists or the previous one was cancelled, and does nothing while the plugin is null or
     * disabled. Both start methods call it, so the timer comes back after a cancel.
     */
    public synchronized void ensureBossBarTaskRunning() {
        if (plugin == null || !plugin.isEnabled()) return;
        if (bossBarTask == null || bossBarTask.isCancelled()) {
            // Update boss bars twice per second (every 10 ticks)
            bossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateBossBars, 5L, 10L);
        }
    }

    /**
     * Runs on the main thread every 10 ticks. Each online player sees their own follow session if
     * it is playing, otherwise the nearest playing speaker whose range reaches them, otherwise no
     * bar. Throwables are swallowed per player so one failure does not stop the refresh for
     * everyone else.
     */
    private void updateBossBars() {
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null || !p.isOnline()) continue;
                try {
                    UUID pId = p.getUniqueId();
                    PlayerSession pSession = activePlayerSessions.get(pId);
                    SpeakerSession bestSpeaker = null;
                    double bestDist = Double.MAX_VALUE;

                    // A session that exists but is no longer playing falls through to the speaker
                    // search, so a finished follow session does not hide a nearby speaker.
                    if (pSession != null && pSession.isPlaying) {
                        // Show player's own session boss bar
                        AudioTrack at = null;
                        try { if (pSession.lavaPlayer != null) at = pSession.lavaPlayer.getPlayingTrack(); } catch (Exception ignored) {}
                        // The live track is passed when available so position and duration come
                        // from it; the session's stored duration is only the fallback.
                        updatePlayerBossBar(p, pSession.currentTrackTitle, at, pSession.durationMillis, pSession.queue.size());
                    } else {
                        // Check for nearby active speakers to show their status
                        Location pLoc = p.getLocation();
                        if (pLoc.getWorld() != null) {
                            for (SpeakerSession s : activeSpeakerSessions.values()) {
                                // Only speakers in the player's own world are measured, since
                                // Location.distance throws for locations in different worlds.
                                if (s.isPlaying && s.location != null && s.location.getWorld() != null && s.location.getWorld().equals(pLoc.getWorld())) {
                                    double dist = s.location.distance(pLoc);
                                    // A speaker counts only when the player is inside that
                                    // speaker's own range, and the closest such speaker wins.
                                    // Example: one speaker 10 blocks away with range 48 and one 5
                                    // blocks away with range 4; the 5-block one is out of its
                                    // range, so the 10-block one is shown.
                                    if (dist <= s.distance && dist < bestDist) {
                                        bestDist = dist;
                                        bestSpeaker = s;
                                    }
                                }
                            }
                        }

                        if (bestSpeaker != null) {
                            AudioTrack at = null;
                            try { if (bestSpeaker.lavaPlayer != null) at = bestSpeaker.lavaPlayer.getPlayingTrack(); } catch (Exception ignored) {}
                            updatePlayerBossBar(p, bestSpeaker.currentTrackTitle, at, bestSpeaker.durationMillis, bestSpeaker.queue.size());
                        } else {
                            // Nothing audible: the bar is removed and forgotten, so the next
                            // audible session creates a fresh one.
                            removePlayerBossBar(pId);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Draws either a live-stream look or a progress look. The live look is chosen when the track
     * reports a stream, or the duration is zero or negative, or at or above the same 864000000 ms
     * cutoff used by formatDuration and getProgressBar.
     */
    private void updatePlayerBossBar(Player player, String title, AudioTrack track, long sessionDuration, int queueSize) {
        if (player == null || !player.isOnline()) return;
        UUID pId = player.getUniqueId();
        // computeIfAbsent builds the bar once per player UUID; later calls reuse it and only
        // change its color, progress and title.
        BossBar bar = playerBossBars.computeIfAbsent(pId, k -> {
            BossBar b = Bukkit.createBossBar("♬ SimpleMusic", BarColor.GREEN, BarStyle.SOLID);
            b.addPlayer(player);
            b.setVisible(true);
            return b;
        });

        // Re-adds the player when the stored bar no longer lists them, so a reused bar stays
        // visible to its owner.
        if (!bar.getPlayers().contains(player)) {
            bar.addPlayer(player);
        }
        bar.setVisible(true);

        boolean isStream = (track != null && track.getInfo() != null && track.getInfo().isStream);
        long pos = 0;
        long dur = sessionDuration;

        // Position and duration come from the track when one is given; if a call throws, pos and
        // dur keep whatever was already assigned, starting from 0 and the session duration.
        if (track != null) {
            try {
                pos = track.getPosition();
                dur = track.getDuration();
            } catch (Exception ignored) {}
        }

        // Suffix appears only when songs wait; with 3 queued it reads '[+3 in Q]' in yellow after
        // the title.
        String queueSuffix = (queueSize > 0) ? " " + ChatColor.YELLOW + "[+" + queueSize + " in Q]" : "";

        if (isStream || dur <= 0 || dur >= 864000000L) {
            // Live Stream
            bar.setColor(BarColor.RED);
            bar.setProgress(1.0);
            String displayTitle = (title != null && !title.isEmpty()) ? title : "Live Stream";
            bar.setTitle(ChatColor.RED + "🔴 " + ChatColor.GOLD + displayTitle + ChatColor.DARK_GRAY + " [" + ChatColor.RED + "● LIVE" + ChatColor.DARK_GRAY + "]" + queueSuffix);
        } else {
            // Standard Track with Progress
            bar.setColor(BarColor.GREEN);
            // BossBar progress must stay between 0 and 1, so the ratio is clamped. Example: pos
            // 90000 and dur 180000 give 0.5; a position read just past the end clamps to 1.0.
            double progress = dur > 0 ? Math.min(1.0, Math.max(0.0, (double) pos / dur)) : 0.0;
            bar.setProgress(progress);
            String durStr = formatDuration(pos) + " / " + formatDuration(dur);
            String displayTitle = (title != null && !title.isEmpty()) ? title : "Playing Audio";
            bar.setTitle(ChatColor.GREEN + "♬ " + ChatColor.GOLD + displayTitle + ChatColor.DARK_GRAY + " [" + ChatColor.LIGHT_PURPLE + durStr + ChatColor.DARK_GRAY + "]" + queueSuffix);
        }
    }

    /**
     * The map entry is removed first, then every viewer is detached and the bar hidden; an absent
     * entry is a no-op.
     */
    private void removePlayerBossBar(UUID pId) {
        BossBar bar = playerBossBars.remove(pId);
        if (bar != null) {
            try {
                bar.removeAll();
                bar.setVisible(false);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss once an hour is reached, dropping partial seconds.
     * Example: 3725000 ms is 3725 s, so 1 hour, 2 minutes, 5 seconds gives '1:02:05'; 65999 ms
     * gives '1:05'. Zero, negatives and values at or above 864000000 ms all read 'Live Stream'.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0 || millis >= 864000000L) {
            return "Live Stream";
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Builds a text bar of totalBars segments: green before the knob index, the knob at it, dark
     * gray after. Example: 30000 of 120000 ms with 10 bars gives progress 0.25 and activeBars 2,
     * so two green segments, the knob third, then seven gray. At full progress activeBars equals
     * totalBars, no index matches, and every segment is green.
     */
    public static String getProgressBar(long currentMillis, long totalMillis, int totalBars) {
        if (totalMillis <= 0 || totalMillis >= 864000000L) {
            return ChatColor.RED + "● LIVE";
        }
        // Cast to float before dividing so the ratio is fractional rather than integer division;
        // clamped so a position past the end cannot push activeBars beyond the bar.
        float progress = Math.min(1.0f, Math.max(0.0f, (float) currentMillis / totalMillis));
        int activeBars = (int) (progress * totalBars);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < totalBars; i++) {
            if (i == activeBars) {
                sb.append(ChatColor.WHITE).append("🔘");
            } else if (i < activeBars) {
                sb.append(ChatColor.GREEN).append("━");
            } else {
                sb.append(ChatColor.DARK_GRAY).append("━");
            }
        }
        return sb.toString();
    }

    /**
     * Tracks an entity-based (player following) audio session.
     */
    public static class PlayerSession {
        public final UUID playerUuid;
        public final AudioPlayer lavaPlayer;
        /**
         * Volatile because it is attached after construction: the start method needs the session
         * object to build the PCM supplier, then stores the resulting voice-chat player here.
         */
        public volatile de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer;
        public final EntityAudioChannel channel;
        public final Queue<QueuedSong> queue = new ConcurrentLinkedQueue<>();
        /**
         * Starts true; set false by stop and by the track-end listener. Once false the PCM
         * supplier returns null, and the boss bar, skip and pause checks treat the session as
         * finished.
         */
        public volatile boolean isPlaying = true;
        public volatile String currentTrackTitle = "";
        public volatile long durationMillis = 0;
        /**
         * Last volume applied, kept in step with lavaPlayer by setVolume; callers clamp it to 1 to
         * 100.
         */
        public volatile int volume = 50;

        /**
         * Applies the volume to the Lavaplayer player at once, so the first track starts at the
         * requested level.
         */
        public PlayerSession(UUID playerUuid, AudioPlayer lavaPlayer,
                             de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer,
                             EntityAudioChannel channel, int volume) {
            this.playerUuid = playerUuid;
            this.lavaPlayer = lavaPlayer;
            this.voicechatAudioPlayer = voicechatAudioPlayer;
            this.channel = channel;
            this.volume = volume;
            this.lavaPlayer.setVolume(volume);
        }

        public void setVoicechatAudioPlayer(de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer) {
            this.voicechatAudioPlayer = voicechatAudioPlayer;
        }

        public void addToQueue(QueuedSong song) {
            queue.add(song);
        }

        public void addAllToQueue(Collection<QueuedSong> songs) {
            queue.addAll(songs);
        }

        public QueuedSong pollQueue() {
            return queue.poll();
        }

        public void clearQueue() {
            queue.clear();
        }

        /**
         * Returns a snapshot, so callers can iterate while the listener or skip polls the live
         * queue.
         */
        public List<QueuedSong> getQueueList() {
            return new ArrayList<>(queue);
        }

        public String getDurationFormatted() {
            return PaperMusicAudioEngine.formatDuration(durationMillis);
        }

        /**
         * Position is read from the playing track, 0 when nothing plays or the read throws; the
         * right side uses the stored duration, so a live stream shows 'Live Stream' there.
         */
        public String getProgressFormatted() {
            long pos = 0;
            try {
                if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null) {
                    pos = lavaPlayer.getPlayingTrack().getPosition();
                }
            } catch (Exception ignored) {}
            return PaperMusicAudioEngine.formatDuration(pos) + " / " + PaperMusicAudioEngine.formatDuration(durationMillis);
        }

        public String getProgressBar(int bars) {
            long pos = 0;
            try {
                if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null) {
                    pos = lavaPlayer.getPlayingTrack().getPosition();
                }
            } catch (Exception ignored) {}
            return PaperMusicAudioEngine.getProgressBar(pos, durationMillis, bars);
        }

        /**
         * Teardown whose order the track-end listener relies on.
         */
        public void stop() {
            // Flag first, so the PCM supplier starts returning null before the players are
            // touched.
            isPlaying = false;
            // Cleared before stopTrack: stopTrack fires onTrackEnd with STOPPED, and the listener
            // would otherwise poll and start the next queued song on a session being torn down.
            queue.clear();
            try {
                if (voicechatAudioPlayer != null) voicechatAudioPlayer.stopPlaying();
            } catch (Exception ignored) {}
            // destroy follows stopTrack so the end event fires first; exceptions are ignored so
            // stop can run on a half-built or already stopped session.
            try {
                lavaPlayer.stopTrack();
                lavaPlayer.destroy();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Tracks a spatial locational (stationary) audio session.
     */
    public static class SpeakerSession {
        /**
         * Random per speaker; used both as the key in activeSpeakerSessions and as the voice-chat
         * channel id.
         */
        public final UUID id;
        public final UUID ownerUuid;
        public final String ownerName;
        /**
         * Block-centered point from playStationarySpeaker, or the caller's target; it never
         * changes, so range checks, particles and acoustics all measure from it.
         */
        public final Location location;
        /**
         * Audible range in blocks, given to the channel and reused for boss-bar visibility,
         * next-track notices and picking the acoustics listener.
         */
        public final float distance;
        public final AudioPlayer lavaPlayer;
        public volatile de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer;
        public final LocationalAudioChannel channel;
        public final Queue<QueuedSong> queue = new ConcurrentLinkedQueue<>();
        /**
         * Per-speaker DSP state, updated on the main thread by updateSpeakerAcoustics and applied
         * to frames in provideSpeakerPcmAudio.
         */
        public final SoundPhysicsDspProcessor soundPhysics = new SoundPhysicsDspProcessor();
        /**
         * Particle timer; cancelled and nulled by stop and by the track-end listener.
         */
        public BukkitTask particleTask;
        public volatile boolean isPlaying = true;
        public volatile String currentTrackTitle = "";
        public volatile long durationMillis = 0;
        public volatile int volume = 50;

        public SpeakerSession(UUID id, UUID ownerUuid, String ownerName, Location location, float distance,
                              AudioPlayer lavaPlayer, de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer,
                              LocationalAudioChannel channel, int volume) {
            this.id = id;
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.location = location;
            this.distance = distance;
            this.lavaPlayer = lavaPlayer;
            this.voicechatAudioPlayer = voicechatAudioPlayer;
            this.channel = channel;
            this.volume = volume;
            this.lavaPlayer.setVolume(volume);
        }

        public void setVoicechatAudioPlayer(de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatAudioPlayer) {
            this.voicechatAudioPlayer = voicechatAudioPlayer;
        }

        public void addToQueue(QueuedSong song) {
            queue.add(song);
        }

        public void addAllToQueue(Collection<QueuedSong> songs) {
            queue.addAll(songs);
        }

        public QueuedSong pollQueue() {
            return queue.poll();
        }

        public void clearQueue() {
            queue.clear();
        }

        public List<QueuedSong> getQueueList() {
            return new ArrayList<>(queue);
        }

        public String getDurationFormatted() {
            return PaperMusicAudioEngine.formatDuration(durationMillis);
        }

        public String getProgressFormatted() {
            long pos = 0;
            try {
                if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null) {
                    pos = lavaPlayer.getPlayingTrack().getPosition();
                }
            } catch (Exception ignored) {}
            return PaperMusicAudioEngine.formatDuration(pos) + " / " + PaperMusicAudioEngine.formatDuration(durationMillis);
        }

        public String getProgressBar(int bars) {
            long pos = 0;
            try {
                if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null) {
                    pos = lavaPlayer.getPlayingTrack().getPosition();
                }
            } catch (Exception ignored) {}
            return PaperMusicAudioEngine.getProgressBar(pos, durationMillis, bars);
        }

        /**
         * Same teardown order as PlayerSession.stop, with the particle timer cancelled first so no
         * notes spawn from a stopped speaker.
         */
        public void stop() {
            isPlaying = false;
            queue.clear();
            if (particleTask != null) {
                try {
                    particleTask.cancel();
                } catch (Exception ignored) {}
                particleTask = null;
            }
            try {
                if (voicechatAudioPlayer != null) voicechatAudioPlayer.stopPlaying();
            } catch (Exception ignored) {}
            try {
                lavaPlayer.stopTrack();
                lavaPlayer.destroy();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Lets Spotify playback queue the remaining tracks once the first one's session exists. It
     * receives null when the start method failed and is not called at all when loading ends with
     * no tracks or a final error.
     */
    private interface SessionCallback<T> {
        void onCreated(T session);
    }

    /**
     * Play a query/URL anchored at the player's current block coordinates.
     */
    public void playStationarySpeaker(Player player, String rawQuery, float distance) {
        // Defaults: location taken from the player's block, volume 50.
        playStationarySpeaker(player, null, rawQuery, distance, 50);
    }

    /**
     * Play a query/URL anchored at the player's current block coordinates with custom volume.
     */
    public void playStationarySpeaker(Player player, String rawQuery, float distance, int volume) {
        // As above, with the caller's volume.
        playStationarySpeaker(player, null, rawQuery, distance, volume);
    }

    /**
     * Routes the query: Spotify links first, then YouTube links, then anything else; on success
     * each route reaches loadAndPlaySpeaker with fallback allowed. Resolution that needs network
     * I/O runs asynchronously and hops back to the main thread before messaging and loading.
     */
    public void playStationarySpeaker(Player player, Location targetLoc, String rawQuery, float distance, int volume) {
        VoicechatServerApi voiceApi = PaperVoicechatPlugin.getServerApi();
        if (voiceApi == null) {
            player.sendMessage(ChatColor.RED + "[SimpleMusic] Simple Voice Chat is not ready yet on the server.");
            return;
        }

        // Volume is clamped to 1 to 100: 0 becomes 1, 150 becomes 100.
        int clampedVolume = Math.max(1, Math.min(100, volume));
        // Without a target the speaker sits at the center of the player's block: the block corner
        // plus 0.5 on each axis.
        Location blockLoc = (targetLoc != null) ? targetLoc : player.getLocation().getBlock().getLocation().add(0.5, 0.5, 0.5);

        // Stop any nearby locational audio sessions within 3 blocks to prevent overlapping
        stopNearbySpeakers(blockLoc, 3.0);

        // Also stop any previous placements owned by this player anywhere in the world
        stopSpeakersByOwner(player.getUniqueId());

        // 1. Handle Spotify links
        if (SpotifyTrackResolver.isSpotifyUrl(rawQuery)) {
            // The older speakers are already stopped at this point, so they stay stopped even if
            // resolution or loading below fails.
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Resolving Spotify link...");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Runs off the main thread; a null result or one without tracks goes to the else
                // branch.
                SpotifyTrackResolver.ResolvedPlaylist resolved = SpotifyTrackResolver.resolvePlaylist(rawQuery);
                if (resolved != null && !resolved.tracks.isEmpty()) {
                    List<SpotifyTrackResolver.ResolvedTrack> tracks = resolved.tracks;
                    SpotifyTrackResolver.ResolvedTrack first = tracks.get(0);

                    // Back on the main thread before messaging the player and creating channels
                    // and timers.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (tracks.size() > 1) {
                            player.sendMessage(ChatColor.GREEN + "📚 [SimpleMusic] Loaded Spotify Playlist: " + ChatColor.GOLD + resolved.name + ChatColor.YELLOW + " (" + tracks.size() + " tracks queued)!");
                        } else {
                            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Found Spotify Track: " + ChatColor.GOLD + first.title + (first.artist.isEmpty() ? "" : ChatColor.GRAY + " by " + ChatColor.YELLOW + first.artist));
                        }

                        // The first Spotify track is played through a YouTube search of title and
                        // artist. Because this identifier already starts with ytsearch:, no retry
                        // happens, and first.searchQuery only appears in the no-match message.
                        String ytQuery = "ytsearch:" + first.title + " " + first.artist;
                        // The remaining tracks are queued in playlist order inside the callback,
                        // after the session exists; if the speaker failed to start, nothing is
                        // queued.
                        loadAndPlaySpeaker(player, blockLoc, voiceApi, ytQuery, first.searchQuery, distance, clampedVolume, true, (SpeakerSession speakerSession) -> {
                            if (speakerSession != null && tracks.size() > 1) {
                                for (int i = 1; i < tracks.size(); i++) {
                                    SpotifyTrackResolver.ResolvedTrack t = tracks.get(i);
                                    speakerSession.addToQueue(new QueuedSong("ytsearch:" + t.title + " " + t.artist, t.title, t.artist, player.getName()));
                                }
                            }
                        });
                    });
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Restricted or private results show the resolver's own reason when it
                        // gave one, otherwise a fixed explanation; any other failure gets the
                        // generic message.
                        if (resolved != null && resolved.isRestrictedOrPrivate) {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] " + (resolved.errorReason != null ? resolved.errorReason : "Could not load Spotify playlist. (Spotify Daily Mix / Radio and Private playlists are restricted. Please use a public playlist or YouTube playlist!)"));
                        } else {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] Could not resolve track details from Spotify link. (Please ensure the playlist is public or configure Spotify API in config.yml)");
                        }
                    });
                }
            });
            // Returning here keeps Spotify links out of the plain path below.
            return;
        }

        // 1.5 Handle YouTube / YouTube Music links
        if (YouTubeTrackResolver.isYouTubeUrl(rawQuery)) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Resolving YouTube Music link...");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                YouTubeTrackResolver.ResolvedYouTubeTrack ytTrack = YouTubeTrackResolver.resolve(rawQuery);
                // The resolver's search query, when non-empty, becomes the retry text; otherwise
                // the raw link is used.
                String queryToUse = ytTrack != null && !ytTrack.searchQuery.isEmpty() ? ytTrack.searchQuery : rawQuery;
                // With a video id, a plain watch link is built from it; without one, the sanitized
                // raw link is loaded directly.
                String directYtUrl = (ytTrack != null && ytTrack.videoId != null)
                        ? "https://www.youtube.com/watch?v=" + ytTrack.videoId
                        : MediaUrlSanitizer.sanitizeAudioUrlOrQuery(rawQuery);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (ytTrack != null && !ytTrack.title.isEmpty()) {
                        player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Loading: " + ChatColor.GOLD + ytTrack.title + (ytTrack.author.isEmpty() ? "" : ChatColor.GRAY + " by " + ChatColor.YELLOW + ytTrack.author));
                    }
                    // Loads directly first; on no match or failure it retries once as ytsearch:
                    // plus queryToUse.
                    loadAndPlaySpeaker(player, blockLoc, voiceApi, directYtUrl, queryToUse, distance, clampedVolume, true, null);
                });
            });
            return;
        }

        // 2. Standard search or streaming URL
        String sanitized = MediaUrlSanitizer.sanitizeAudioUrlOrQuery(rawQuery);
        // Only the message depends on the scheme; both cases load the sanitized text and keep
        // rawQuery for the search retry.
        if (!rawQuery.startsWith("http://") && !rawQuery.startsWith("https://")) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Searching for: " + ChatColor.YELLOW + rawQuery + ChatColor.GRAY + " (Vol: " + clampedVolume + "%)...");
        } else {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Connecting to live stream / URL: " + ChatColor.YELLOW + rawQuery + ChatColor.GRAY + " (Vol: " + clampedVolume + "%)...");
        }

        // If sanitized does not start with ytsearch:, a miss or failure retries once as a YouTube
        // search of rawQuery.
        loadAndPlaySpeaker(player, blockLoc, voiceApi, sanitized, rawQuery, distance, clampedVolume, true, null);
    }

    /**
     * Follow-mode twin of playStationarySpeaker: same clamping and the same Spotify, YouTube and
     * plain routing, but the audio comes from a channel attached to the player, and any earlier
     * follow session is stopped first.
     */
    public void playEntityAudio(Player player, String rawQuery, int volume) {
        VoicechatServerApi voiceApi = PaperVoicechatPlugin.getServerApi();
        if (voiceApi == null) {
            player.sendMessage(ChatColor.RED + "[SimpleMusic] Simple Voice Chat is not ready yet on the server.");
            return;
        }

        int clampedVolume = Math.max(1, Math.min(100, volume));

        // Stop prior entity session for the player
        stopPlayerSession(player.getUniqueId());

        // Resolve match/search
        if (SpotifyTrackResolver.isSpotifyUrl(rawQuery)) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Resolving Spotify link...");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                SpotifyTrackResolver.ResolvedPlaylist resolved = SpotifyTrackResolver.resolvePlaylist(rawQuery);
                if (resolved != null && !resolved.tracks.isEmpty()) {
                    List<SpotifyTrackResolver.ResolvedTrack> tracks = resolved.tracks;
                    SpotifyTrackResolver.ResolvedTrack first = tracks.get(0);

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (tracks.size() > 1) {
                            player.sendMessage(ChatColor.GREEN + "📚 [SimpleMusic] Loaded Spotify Playlist: " + ChatColor.GOLD + resolved.name + ChatColor.YELLOW + " (" + tracks.size() + " tracks queued)!");
                        } else {
                            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Found Spotify Track: " + ChatColor.GOLD + first.title + (first.artist.isEmpty() ? "" : ChatColor.GRAY + " by " + ChatColor.YELLOW + first.artist));
                        }

                        String ytQuery = "ytsearch:" + first.title + " " + first.artist;
                        // As with speakers, the rest of a Spotify playlist is queued only after
                        // the follow session has been created.
                        loadAndPlayEntity(player, voiceApi, ytQuery, first.searchQuery, clampedVolume, true, (PlayerSession playerSession) -> {
                            if (playerSession != null && tracks.size() > 1) {
                                for (int i = 1; i < tracks.size(); i++) {
                                    SpotifyTrackResolver.ResolvedTrack t = tracks.get(i);
                                    playerSession.addToQueue(new QueuedSong("ytsearch:" + t.title + " " + t.artist, t.title, t.artist, player.getName()));
                                }
                            }
                        });
                    });
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (resolved != null && resolved.isRestrictedOrPrivate) {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] " + (resolved.errorReason != null ? resolved.errorReason : "Could not load Spotify playlist. (Spotify Daily Mix / Radio and Private playlists are restricted. Please use a public playlist or YouTube playlist!)"));
                        } else {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] Could not resolve track details from Spotify link. (Please ensure the playlist is public or configure Spotify API in config.yml)");
                        }
                    });
                }
            });
            return;
        }

        // 1.5 Handle YouTube / YouTube Music links
        if (YouTubeTrackResolver.isYouTubeUrl(rawQuery)) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Resolving YouTube Music link...");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                YouTubeTrackResolver.ResolvedYouTubeTrack ytTrack = YouTubeTrackResolver.resolve(rawQuery);
                String queryToUse = ytTrack != null && !ytTrack.searchQuery.isEmpty() ? ytTrack.searchQuery : rawQuery;
                String directYtUrl = (ytTrack != null && ytTrack.videoId != null)
                        ? "https://www.youtube.com/watch?v=" + ytTrack.videoId
                        : MediaUrlSanitizer.sanitizeAudioUrlOrQuery(rawQuery);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (ytTrack != null && !ytTrack.title.isEmpty()) {
                        player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Loading: " + ChatColor.GOLD + ytTrack.title + (ytTrack.author.isEmpty() ? "" : ChatColor.GRAY + " by " + ChatColor.YELLOW + ytTrack.author));
                    }
                    loadAndPlayEntity(player, voiceApi, directYtUrl, queryToUse, clampedVolume, true, null);
                });
            });
            return;
        }

        String sanitized = MediaUrlSanitizer.sanitizeAudioUrlOrQuery(rawQuery);
        if (!rawQuery.startsWith("http://") && !rawQuery.startsWith("https://")) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Searching for: " + ChatColor.YELLOW + rawQuery + ChatColor.GRAY + " (Vol: " + clampedVolume + "%)...");
        } else {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Connecting to live stream / URL: " + ChatColor.YELLOW + rawQuery + ChatColor.GRAY + " (Vol: " + clampedVolume + "%)...");
        }

        // The same single-retry rule as the speaker path applies to this load.
        loadAndPlayEntity(player, voiceApi, sanitized, rawQuery, clampedVolume, true, null);
    }

    /**
     * Loads identifier with Lavaplayer and starts a speaker from the result; Lavaplayer calls the
     * handler when loading finishes, not on the calling thread. A miss or failure retries once as
     * 'ytsearch:' plus originalQuery with allowFallback false, and the callback is passed along so
     * Spotify queueing still happens after a retry.
     */
    private void loadAndPlaySpeaker(Player player, Location loc, VoicechatServerApi voiceApi, String identifier,
                                    String originalQuery, float distance, int volume, boolean allowFallback,
                                    SessionCallback<SpeakerSession> callback) {
        playerManager.loadItem(identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                SpeakerSession s = startSpeakerPlayback(player, loc, voiceApi, track, distance, volume);
                if (callback != null) callback.onCreated(s);
            }
            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // An empty playlist ends here with a message and no callback.
                if (!playlist.getTracks().isEmpty()) {
                    SpeakerSession s = startSpeakerPlayback(player, loc, voiceApi, playlist.getTracks().get(0), distance, volume);
                    // Remaining entries are queued only for real playlists; the extra entries of a
                    // search result are alternative matches, so only the top one plays. Queued
                    // entries load later by track URI.
                    if (s != null && !playlist.isSearchResult() && playlist.getTracks().size() > 1) {
                        for (int i = 1; i < playlist.getTracks().size(); i++) {
                            AudioTrack t = playlist.getTracks().get(i);
                            s.addToQueue(new QueuedSong(t.getInfo().uri, t.getInfo().title, t.getInfo().author, player.getName()));
                        }
                        player.sendMessage(ChatColor.GREEN + "📚 [SimpleMusic] Loaded YouTube Playlist '" + playlist.getName() + "' (" + playlist.getTracks().size() + " tracks queued)!");
                    }
                    if (callback != null) callback.onCreated(s);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] Playlist was empty or could not find a playable track.");
                }
            }

            @Override
            public void noMatches() {
                // At most one retry, and never for an identifier that is already a search.
                // Example: a direct identifier that finds nothing becomes 'ytsearch:' plus
                // originalQuery with allowFallback false; if that search also misses, the else
                // branch tells the player.
                if (allowFallback && !identifier.startsWith("ytsearch:")) {
                    String fallbackSearch = "ytsearch:" + originalQuery;
                    logger.info("[SimpleMusic] No direct match for " + identifier + ", falling back to: " + fallbackSearch);
                    loadAndPlaySpeaker(player, loc, voiceApi, fallbackSearch, originalQuery, distance, volume, false, callback);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] No matching songs found for: " + originalQuery);
                }
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                logger.log(Level.WARNING, "[SimpleMusic] Direct load failed for " + identifier + ": " + exception.getMessage());
                // Load failures follow the same single-retry rule, after the direct failure is
                // logged.
                if (allowFallback && !identifier.startsWith("ytsearch:")) {
                    String fallbackSearch = "ytsearch:" + originalQuery;
                    loadAndPlaySpeaker(player, loc, voiceApi, fallbackSearch, originalQuery, distance, volume, false, callback);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] Failed to stream audio: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as loadAndPlaySpeaker, but starts a follow session instead of a speaker.
     */
    private void loadAndPlayEntity(Player player, VoicechatServerApi voiceApi, String identifier,
                                   String originalQuery, int volume, boolean allowFallback,
                                   SessionCallback<PlayerSession> callback) {
        playerManager.loadItem(identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                PlayerSession s = startEntityPlayback(player, voiceApi, track, volume);
                if (callback != null) callback.onCreated(s);
            }
            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                if (!playlist.getTracks().isEmpty()) {
                    PlayerSession s = startEntityPlayback(player, voiceApi, playlist.getTracks().get(0), volume);
                    if (s != null && !playlist.isSearchResult() && playlist.getTracks().size() > 1) {
                        for (int i = 1; i < playlist.getTracks().size(); i++) {
                            AudioTrack t = playlist.getTracks().get(i);
                            s.addToQueue(new QueuedSong(t.getInfo().uri, t.getInfo().title, t.getInfo().author, player.getName()));
                        }
                        player.sendMessage(ChatColor.GREEN + "📚 [SimpleMusic] Loaded YouTube Playlist '" + playlist.getName() + "' (" + playlist.getTracks().size() + " tracks queued)!");
                    }
                    if (callback != null) callback.onCreated(s);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] Playlist was empty or could not find a playable track.");
                }
            }

            @Override
            public void noMatches() {
                if (allowFallback && !identifier.startsWith("ytsearch:")) {
                    String fallbackSearch = "ytsearch:" + originalQuery;
                    loadAndPlayEntity(player, voiceApi, fallbackSearch, originalQuery, volume, false, callback);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] No matching songs found for: " + originalQuery);
                }
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                logger.log(Level.WARNING, "[SimpleMusic] Direct load failed for " + identifier + ": " + exception.getMessage());
                if (allowFallback && !identifier.startsWith("ytsearch:")) {
                    String fallbackSearch = "ytsearch:" + originalQuery;
                    loadAndPlayEntity(player, voiceApi, fallbackSearch, originalQuery, volume, false, callback);
                } else {
                    player.sendMessage(ChatColor.RED + "[SimpleMusic] Failed to stream audio: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * 960 zeroed samples, one 20 ms mono frame at 48 kHz; shared by every silent return and
     * compared by reference in provideSpeakerPcmAudio, so it must never be written.
     */
    private static final short[] SILENCE_FRAME = new short[960];

    /**
     * Builds a speaker in this order: Lavaplayer player, locational channel at loc, session,
     * voice-chat player fed by provideSpeakerPcmAudio, end listener, particle timer, then
     * registration and playback. Returns the session, or null after telling the player when the
     * channel cannot be made or any step throws.
     */
    private SpeakerSession startSpeakerPlayback(Player player, Location loc, VoicechatServerApi voiceApi,
                                                AudioTrack track, float distance, int volume) {
        try {
            ensureBossBarTaskRunning();
            AudioPlayer lavaPlayer = playerManager.createPlayer();
            UUID speakerId = UUID.randomUUID();

            // The channel id is the session id, so one UUID names the speaker in both systems.
            Position pos = voiceApi.createPosition(loc.getX(), loc.getY(), loc.getZ());
            LocationalAudioChannel channel = voiceApi.createLocationalAudioChannel(speakerId, voiceApi.fromServerLevel(loc.getWorld()), pos);
            if (channel == null) {
                player.sendMessage(ChatColor.RED + "[SimpleMusic] Could not create 3D voice channel.");
                return null;
            }
            // Range in blocks within which listeners hear the speaker.
            channel.setDistance(distance);

            // Created with a null voice-chat player because the supplier lambda below must capture
            // this session; the player is attached right after.
            SpeakerSession activeSession = new SpeakerSession(speakerId, player.getUniqueId(), player.getName(), loc, distance, lavaPlayer, null, channel, volume);
            activeSession.currentTrackTitle = track.getInfo().title;
            activeSession.durationMillis = track.getDuration();

            // The voice-chat player asks the supplier for one frame at a time, and each call pulls
            // a frame from this session's Lavaplayer player.
            de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatPlayer = voiceApi.createAudioPlayer(channel, voiceApi.createEncoder(), () -> provideSpeakerPcmAudio(activeSession));
            activeSession.setVoicechatAudioPlayer(voicechatPlayer);

            // Attached before playTrack so the first track's end is never missed.
            lavaPlayer.addListener(new AudioEventAdapter() {
                @Override
                public void onTrackEnd(AudioPlayer player, AudioTrack currentTrack, AudioTrackEndReason endReason) {
                    // A queued track replaced the current one; the session keeps running
                    if (endReason == AudioTrackEndReason.REPLACED) {
                        return;
                    }
                    // mayStartNext covers finished and load-failed tracks, and STOPPED is added
                    // explicitly. When the queue holds a song it is loaded and the session stays
                    // registered. Example: a finished track with [B, C] queued starts B and leaves
                    // [C].
                    if (endReason.mayStartNext || endReason == AudioTrackEndReason.FINISHED || endReason == AudioTrackEndReason.STOPPED) {
                        QueuedSong next = activeSession.pollQueue();
                        if (next != null) {
                            playNextInSpeaker(activeSession, next);
                            return;
                        }
                    }
                    // Nothing to play next: mark stopped and end the particles now, then remove
                    // the speaker through the main thread, since this listener may run on a
                    // Lavaplayer thread.
                    activeSession.isPlaying = false;
                    if (activeSession.particleTask != null) {
                        try {
                            activeSession.particleTask.cancel();
                        } catch (Exception ignored) {}
                        activeSession.particleTask = null;
                    }
                    if (plugin != null) {
                        Bukkit.getScheduler().runTask(plugin, () -> stopSpeaker(speakerId));
                    } else {
                        stopSpeaker(speakerId);
                    }
                }
            });

            // Spawn musical note particle emitter near the speaker block
            if (plugin != null) {
                // Every 10 ticks after a 4-tick delay: skips paused speakers and gaps with no
                // track, refreshes acoustics for the nearest listener, then spawns one note above
                // the block.
                activeSession.particleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                    if (activeSession.isPlaying && loc.getWorld() != null) {
                        if (activeSession.lavaPlayer.isPaused()) return;
                        AudioTrack currentTrack = activeSession.lavaPlayer.getPlayingTrack();
                        if (currentTrack == null) return; // don't spawn particles if playing silence
                        updateSpeakerAcoustics(activeSession);
                        // Jitter of up to 0.175 blocks each way horizontally, and 0.7 to 1.0
                        // blocks above the center point.
                        double px = loc.getX() + (Math.random() - 0.5) * 0.35;
                        double py = loc.getY() + 0.7 + Math.random() * 0.3;
                        double pz = loc.getZ() + (Math.random() - 0.5) * 0.35;
                        loc.getWorld().spawnParticle(Particle.NOTE, px, py, pz, 1, Math.random(), 0.0, 0.0, 1.0);
                    }
                }, 4L, 10L);
            }

            // Registered before playback starts so boss-bar, skip and stop lookups can find it,
            // and a later stopSpeaker from the end listener has an entry to remove.
            activeSpeakerSessions.put(speakerId, activeSession);

            // Start playback
            lavaPlayer.playTrack(track);
            voicechatPlayer.startPlaying();

            // Block coordinates for the chat summary and the log line.
            String blockCoords = String.format("X: %d, Y: %d, Z: %d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            player.sendMessage(ChatColor.DARK_AQUA + "========================================");
            player.sendMessage(ChatColor.GREEN + "♬ [SimpleMusic] 3D Speaker Activated!");
            player.sendMessage(ChatColor.GOLD + "Track: " + ChatColor.WHITE + activeSession.currentTrackTitle);
            player.sendMessage(ChatColor.LIGHT_PURPLE + "Duration: " + ChatColor.WHITE + activeSession.getDurationFormatted());
            player.sendMessage(ChatColor.YELLOW + "Location: " + ChatColor.AQUA + "[" + blockCoords + "]");
            player.sendMessage(ChatColor.GRAY + "Volume: " + ChatColor.GREEN + volume + "%" + ChatColor.GRAY + " | Range: " + (int) activeSession.distance + "m");
            player.sendMessage(ChatColor.DARK_AQUA + "========================================");

            logger.info("[SimpleMusic] Speaker created at " + blockCoords + " playing " + activeSession.currentTrackTitle + " (" + activeSession.getDurationFormatted() + ", vol " + volume + "%) by " + player.getName());
            return activeSession;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "[SimpleMusic] Error starting speaker playback: ", e);
            player.sendMessage(ChatColor.RED + "[SimpleMusic] Error starting speaker playback: " + e.getMessage());
            return null;
        }
    }

    /**
     * Follow-mode counterpart of startSpeakerPlayback: the channel is attached to the player
     * entity, the range is fixed, and the session is keyed by the player's UUID.
     */
    private PlayerSession startEntityPlayback(Player player, VoicechatServerApi voiceApi, AudioTrack track, int volume) {
        try {
            ensureBossBarTaskRunning();
            AudioPlayer lavaPlayer = playerManager.createPlayer();
            UUID channelId = UUID.randomUUID();
            EntityAudioChannel channel = voiceApi.createEntityAudioChannel(channelId, voiceApi.fromEntity(player));
            if (channel == null) {
                player.sendMessage(ChatColor.RED + "[SimpleMusic] Could not create player audio channel.");
                return null;
            }

            // Fixed 48-block range for follow audio; the distance argument of speaker calls has no
            // counterpart here.
            float voiceDistance = 48.0f;
            channel.setDistance(voiceDistance);

            PlayerSession session = new PlayerSession(player.getUniqueId(), lavaPlayer, null, channel, volume);
            session.currentTrackTitle = track.getInfo().title;
            session.durationMillis = track.getDuration();

            // The supplier delegates to providePlayerPcmAudio, which applies no sound-physics
            // processing.
            de.maxhenkel.voicechat.api.audiochannel.AudioPlayer voicechatPlayer = voiceApi.createAudioPlayer(channel, voiceApi.createEncoder(), () -> providePlayerPcmAudio(session));
            session.setVoicechatAudioPlayer(voicechatPlayer);

            lavaPlayer.addListener(new AudioEventAdapter() {
                @Override
                public void onTrackEnd(AudioPlayer p, AudioTrack currentTrack, AudioTrackEndReason endReason) {
                    // A queued track replaced the current one; the session keeps running
                    if (endReason == AudioTrackEndReason.REPLACED) {
                        return;
                    }
                    // Same next-song rule as for speakers.
                    if (endReason.mayStartNext || endReason == AudioTrackEndReason.FINISHED || endReason == AudioTrackEndReason.STOPPED) {
                        QueuedSong next = session.pollQueue();
                        if (next != null) {
                            playNextInEntity(session, next);
                            return;
                        }
                    }
                    session.isPlaying = false;
                    // Only this session is removed: a newer one for the same player may hold the
                    // entry by the time this runs.
                    if (plugin != null) {
                        Bukkit.getScheduler().runTask(plugin, () -> stopPlayerSession(session));
                    } else {
                        stopPlayerSession(session);
                    }
                }
            });

            // A play still loading when another started is replaced here, so it is stopped.
            PlayerSession previous = activePlayerSessions.put(player.getUniqueId(), session);
            if (previous != null) previous.stop();

            // Playback starts only after registration, matching the speaker path.
            lavaPlayer.playTrack(track);
            voicechatPlayer.startPlaying();

            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Now playing (Follows you, " + volume + "% vol, " + session.getDurationFormatted() + "): " + ChatColor.GOLD + session.currentTrackTitle);
            logger.info("[SimpleMusic] Playing " + session.currentTrackTitle + " (" + session.getDurationFormatted() + ", vol " + volume + "%) for player " + player.getName());
            return session;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "[SimpleMusic] Error starting playback: ", e);
            player.sendMessage(ChatColor.RED + "[SimpleMusic] Error starting playback: " + e.getMessage());
            return null;
        }
    }

    /**
     * Loads a queued song into an existing speaker, reusing its Lavaplayer and voice-chat players.
     * If a track is still playing, playTrack replaces it, and the listener ignores that REPLACED
     * end.
     */
    private void playNextInSpeaker(SpeakerSession session, QueuedSong next) {
        playerManager.loadItem(next.identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                // The queued title wins when present, so Spotify entries keep their Spotify title;
                // otherwise the loaded track's title is used.
                session.currentTrackTitle = !next.title.isEmpty() ? next.title : track.getInfo().title;
                session.durationMillis = track.getDuration();
                session.lavaPlayer.playTrack(track);
                if (plugin != null) {
                    // The notice goes, on the main thread, to every online player in the speaker's
                    // world within its range.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Notify listeners in the speaker range
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (p.getWorld().equals(session.location.getWorld()) && p.getLocation().distance(session.location) <= session.distance) {
                                p.sendMessage(ChatColor.GREEN + "⏩ [SimpleMusic] Now playing next from queue: " + ChatColor.GOLD + session.currentTrackTitle + ChatColor.GRAY + " (" + session.getDurationFormatted() + ")");
                            }
                        }
                    });
                }
            }
            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // Only the first track of a playlist plays here; the rest are not queued.
                if (!playlist.getTracks().isEmpty()) {
                    trackLoaded(playlist.getTracks().get(0));
                } else {
                    noMatches();
                }
            }
            @Override
            public void noMatches() {
                // A bad entry is skipped: the next queued song is tried, and an empty queue stops
                // the speaker. Example: queue [A, B] where A fails loads B; if B fails too, the
                // speaker is stopped.
                QueuedSong fallback = session.pollQueue();
                if (fallback != null) {
                    playNextInSpeaker(session, fallback);
                } else {
                    stopSpeaker(session.id);
                }
            }
            @Override
            public void loadFailed(FriendlyException exception) {
                // Failures are treated as misses so the same skip-ahead applies.
                noMatches();
            }
        });
    }

    /**
     * Follow-mode twin of playNextInSpeaker; the notice goes only to the session's own player when
     * online, and running out of songs removes this exact session.
     */
    private void playNextInEntity(PlayerSession session, QueuedSong next) {
        playerManager.loadItem(next.identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                session.currentTrackTitle = !next.title.isEmpty() ? next.title : track.getInfo().title;
                session.durationMillis = track.getDuration();
                session.lavaPlayer.playTrack(track);
                if (plugin != null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player p = Bukkit.getPlayer(session.playerUuid);
                        if (p != null && p.isOnline()) {
                            p.sendMessage(ChatColor.GREEN + "⏩ [SimpleMusic] Now playing next from queue: " + ChatColor.GOLD + session.currentTrackTitle + ChatColor.GRAY + " (" + session.getDurationFormatted() + ")");
                        }
                    });
                }
            }
            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                if (!playlist.getTracks().isEmpty()) {
                    trackLoaded(playlist.getTracks().get(0));
                } else {
                    noMatches();
                }
            }
            @Override
            public void noMatches() {
                QueuedSong fallback = session.pollQueue();
                if (fallback != null) {
                    playNextInEntity(session, fallback);
                } else {
                    stopPlayerSession(session);
                }
            }
            @Override
            public void loadFailed(FriendlyException exception) {
                noMatches();
            }
        });
    }

    /**
     * Skip the currently playing track for a user, transitioning to the next queued track.
     */
    public boolean skip(Player player) {
        // Skip order: the player's own follow session, then their own speaker within 48 blocks,
        // then, for admins, the nearest speaker of anyone within 32 blocks. Returns false when
        // none of these is found playing.
        PlayerSession pSession = activePlayerSessions.get(player.getUniqueId());
        if (pSession != null && pSession.isPlaying) {
            // A next song replaces the current track through playNextInEntity; an empty queue ends
            // the session instead.
            QueuedSong next = pSession.pollQueue();
            if (next != null) {
                player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏭ Skipping to next track in your queue: " + ChatColor.GOLD + next.getDisplayName());
                playNextInEntity(pSession, next);
            } else {
                player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏭ Skipped song (Your queue is empty, stopping music).");
                stopPlayerSession(player.getUniqueId());
            }
            return true;
        }

        // Check nearest speaker owned by the player
        SpeakerSession ownSpeaker = getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);
        if (ownSpeaker != null && ownSpeaker.isPlaying) {
            QueuedSong next = ownSpeaker.pollQueue();
            if (next != null) {
                player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏭ Skipping your 3D speaker track: " + ChatColor.GOLD + next.getDisplayName());
                playNextInSpeaker(ownSpeaker, next);
            } else {
                player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] ⏭ Skipped speaker song (Queue is empty, stopping your speaker).");
                stopSpeaker(ownSpeaker.id);
            }
            return true;
        }

        // Admin override: if player is operator or has admin permission, allow skipping nearby speakers
        if (player.hasPermission("simplemusic.admin") || player.isOp()) {
            // Admins may skip any speaker within 32 blocks, whoever owns it.
            SpeakerSession nearest = getNearestSpeaker(player.getLocation(), 32.0);
            if (nearest != null && nearest.isPlaying) {
                QueuedSong next = nearest.pollQueue();
                if (next != null) {
                    player.sendMessage(ChatColor.GOLD + "[SimpleMusic Admin] ⏭ Skipped track on " + nearest.ownerName + "'s speaker: " + ChatColor.WHITE + next.getDisplayName());
                    playNextInSpeaker(nearest, next);
                } else {
                    player.sendMessage(ChatColor.GOLD + "[SimpleMusic Admin] ⏭ Skipped track on " + nearest.ownerName + "'s speaker (Queue empty, stopping speaker).");
                    stopSpeaker(nearest.id);
                }
                return true;
            }
        }
        // Nothing skippable was found.
        return false;
    }

    /**
     * Add a song/playlist to the player's session queue or to their nearest own 3D speaker.
     */
    public void queueTrack(Player player, String rawQuery, int volume) {
        // Targets the player's follow session first, then their nearest own speaker within 48
        // blocks; with neither, it starts a new 48-block speaker at the player's block instead of
        // queueing.
        PlayerSession pSession = activePlayerSessions.get(player.getUniqueId());
        SpeakerSession ownSpeaker = getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);

        if (pSession == null && ownSpeaker == null) {
            player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] No active music playing. Starting new playback at your location...");
            playStationarySpeaker(player, rawQuery, 48.0f, volume);
            return;
        }

        // Captured for use inside the async Spotify lambda below.
        SpeakerSession targetSpeaker = ownSpeaker;

        // Unlike play, a Spotify link here queues every resolved track, the first included, each
        // as a ytsearch: entry. YouTube links are not resolved here and take the plain path.
        if (SpotifyTrackResolver.isSpotifyUrl(rawQuery)) {
            player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Resolving Spotify queue link...");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                SpotifyTrackResolver.ResolvedPlaylist resolved = SpotifyTrackResolver.resolvePlaylist(rawQuery);
                if (resolved != null && !resolved.tracks.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        List<QueuedSong> toAdd = new ArrayList<>();
                        for (SpotifyTrackResolver.ResolvedTrack t : resolved.tracks) {
                            toAdd.add(new QueuedSong("ytsearch:" + t.title + " " + t.artist, t.title, t.artist, player.getName()));
                        }
                        // The follow session is preferred over the speaker, as in the plain path.
                        if (pSession != null) {
                            pSession.addAllToQueue(toAdd);
                            player.sendMessage(ChatColor.GREEN + "➕ [SimpleMusic] Added " + toAdd.size() + " track(s) from '" + resolved.name + "' to your queue! (Total in queue: " + pSession.queue.size() + ")");
                        } else if (targetSpeaker != null) {
                            targetSpeaker.addAllToQueue(toAdd);
                            player.sendMessage(ChatColor.GREEN + "➕ [SimpleMusic] Added " + toAdd.size() + " track(s) to your 3D speaker queue! (Total in queue: " + targetSpeaker.queue.size() + ")");
                        }
                    });
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (resolved != null && resolved.isRestrictedOrPrivate) {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] " + (resolved.errorReason != null ? resolved.errorReason : "Could not load Spotify playlist. (Spotify Daily Mix / Radio and Private playlists are restricted. Please use a public playlist or YouTube playlist!)"));
                        } else {
                            player.sendMessage(ChatColor.RED + "[SimpleMusic] Could not resolve Spotify link for queue. (Please ensure the playlist is public!)");
                        }
                    });
                }
            });
            return;
        }

        // The entry's title is the raw query and its artist empty, so its display name is exactly
        // what the player typed.
        String sanitized = MediaUrlSanitizer.sanitizeAudioUrlOrQuery(rawQuery);
        QueuedSong queued = new QueuedSong(sanitized, rawQuery, "", player.getName());

        if (pSession != null) {
            pSession.addToQueue(queued);
            // The shown position is the queue size after adding, so the first waiting song reads
            // #1.
            player.sendMessage(ChatColor.GREEN + "➕ [SimpleMusic] Added to your queue: " + ChatColor.GOLD + rawQuery + ChatColor.GRAY + " (Position #" + pSession.queue.size() + ")");
        } else if (targetSpeaker != null) {
            targetSpeaker.addToQueue(queued);
            player.sendMessage(ChatColor.GREEN + "➕ [SimpleMusic] Added to your 3D speaker queue: " + ChatColor.GOLD + rawQuery + ChatColor.GRAY + " (Position #" + targetSpeaker.queue.size() + ")");
        }
    }

    /**
     * Clear the player's active queue.
     */
    public boolean clearQueue(Player player) {
        // Same priority as skip, but a target only counts when its queue is non-empty: an empty
        // personal queue falls through to the player's speaker within 48 blocks, then, for admins,
        // any speaker within 32. Returns false when every candidate queue is empty.
        PlayerSession pSession = activePlayerSessions.get(player.getUniqueId());
        if (pSession != null && !pSession.queue.isEmpty()) {
            int count = pSession.queue.size();
            // Only waiting songs are removed; the current track keeps playing.
            pSession.clearQueue();
            player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] 🗑 Cleared " + count + " song(s) from your personal queue.");
            return true;
        }
        // Reached when there is no follow session or its queue is already empty.
        SpeakerSession ownSpeaker = getNearestSpeakerOwnedBy(player.getLocation(), player.getUniqueId(), 48.0);
        if (ownSpeaker != null && !ownSpeaker.queue.isEmpty()) {
            int count = ownSpeaker.queue.size();
            ownSpeaker.clearQueue();
            player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] 🗑 Cleared " + count + " song(s) from your 3D speaker queue.");
            return true;
        }

        // Admin override for nearby speaker
        if (player.hasPermission("simplemusic.admin") || player.isOp()) {
            // Admin fallback picks the nearest speaker of any owner within 32 blocks.
            SpeakerSession nearest = getNearestSpeaker(player.getLocation(), 32.0);
            if (nearest != null && !nearest.queue.isEmpty()) {
                int count = nearest.queue.size();
                nearest.clearQueue();
                player.sendMessage(ChatColor.GOLD + "[SimpleMusic Admin] 🗑 Cleared " + count + " song(s) from " + nearest.ownerName + "'s speaker queue.");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the closest speaker of this owner in loc's world within maxDist, inclusive; the
     * running best starts at maxDist and ties go to whichever comes later in the map's iteration.
     * Example: maxDist 48 with speakers at 10 and 30 blocks returns the 10-block one; a lone
     * speaker at 50 returns null. Null location, world or owner returns null.
     */
    public SpeakerSession getNearestSpeakerOwnedBy(Location loc, UUID ownerUuid, double maxDist) {
        if (loc == null || loc.getWorld() == null || ownerUuid == null) return null;
        SpeakerSession nearest = null;
        double nearestDist = maxDist;
        for (SpeakerSession s : activeSpeakerSessions.values()) {
            if (s.ownerUuid.equals(ownerUuid) && s.location.getWorld() != null && s.location.getWorld().equals(loc.getWorld())) {
                double d = s.location.distance(loc);
                if (d <= nearestDist) {
                    nearestDist = d;
                    nearest = s;
                }
            }
        }
        return nearest;
    }

    /**
     * Same search as getNearestSpeakerOwnedBy without the owner filter.
     */
    public SpeakerSession getNearestSpeaker(Location loc, double maxDist) {
        if (loc == null || loc.getWorld() == null) return null;
        SpeakerSession nearest = null;
        double nearestDist = maxDist;
        for (SpeakerSession s : activeSpeakerSessions.values()) {
            if (s.location.getWorld() != null && s.location.getWorld().equals(loc.getWorld())) {
                double d = s.location.distance(loc);
                if (d <= nearestDist) {
                    nearestDist = d;
                    nearest = s;
                }
            }
        }
        return nearest;
    }

    /**
     * Generates PCM mono audio frames (48kHz, 960 samples) for locational speakers.
     */
    private short[] provideSpeakerPcmAudio(SpeakerSession session) {
        // Supplies one mono frame per call: null once the session is stopped, ending what this
        // supplier gives the voice-chat player, and silence while paused, which keeps the stream
        // open without pulling frames from Lavaplayer.
        if (!session.isPlaying) {
            return null;
        }
        if (session.lavaPlayer.isPaused()) {
            return SILENCE_FRAME;
        }
        short[] frame = extractMonoFrame(session.lavaPlayer);
        // Reference test: the shared silence frame is never handed to the DSP, and effects apply
        // only while the SoundPhysicsEngine instance reports itself enabled.
        if (frame != SILENCE_FRAME && SoundPhysicsEngine.getInstance().isEnabled()) {
            session.soundPhysics.processPcm(frame);
        }
        return frame;
    }

    /**
     * Sets the speaker's filter and reverb for the nearest online player within its range, as heard
     * from where that player stands. Runs on the main thread, since it reads blocks.
     */
    private void updateSpeakerAcoustics(SpeakerSession session) {
        // Picks the closest online player in the speaker's world within its range; the running
        // best starts at the range so farther players are ignored. Example: range 16 with players
        // at 20 and 9 blocks picks the 9-block one.
        Player listener = null;
        double listenerDist = session.distance;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld().equals(session.location.getWorld())) {
                double d = p.getLocation().distance(session.location);
                if (d <= listenerDist) {
                    listenerDist = d;
                    listener = p;
                }
            }
        }
        // With no listener in range, the previous acoustics stay as they were; otherwise occlusion
        // between speaker and listener, room analysis at the speaker and the listener distance go
        // to the DSP.
        if (listener != null) {
            SoundPhysicsEngine physics = SoundPhysicsEngine.getInstance();
            session.soundPhysics.updateAcoustics((float) physics.calculateOcclusion(session.location, listener),
                    physics.analyzeRoomAcoustics(session.location), listenerDist);
        }
    }

    /**
     * Generates PCM mono audio frames (48kHz, 960 samples) for player-based audio.
     */
    private short[] providePlayerPcmAudio(PlayerSession session) {
        // Same rules as provideSpeakerPcmAudio, but frames pass through unprocessed.
        if (!session.isPlaying) {
            return null;
        }
        if (session.lavaPlayer.isPaused()) {
            return SILENCE_FRAME;
        }
        return extractMonoFrame(session.lavaPlayer);
    }

    /**
     * Pulls at most one Lavaplayer frame and turns it into 960 mono samples; any missing, failed
     * or short frame becomes the shared silence frame, so callers always get 960 samples.
     */
    private short[] extractMonoFrame(AudioPlayer lavaPlayer) {
        if (lavaPlayer == null) return SILENCE_FRAME;
        AudioFrame frame = null;
        try {
            // Wait up to 20ms for the next frame
            frame = lavaPlayer.provide(20, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}

        // No frame within 20 ms, or provide threw: silence for this call.
        if (frame == null) {
            // Send a silent frame (960 zeroed samples)
            return SILENCE_FRAME;
        }

        byte[] data = frame.getData();
        // Fewer than 1920 bytes cannot fill 960 16-bit samples.
        if (data == null || data.length < 960 * 2) {
            return SILENCE_FRAME;
        }

        // 3840 bytes or more are read as 960 interleaved stereo pairs; only the first 3840 bytes
        // are used.
        if (data.length >= 960 * 4) {
            // Stereo 48kHz to Mono 48kHz
            short[] stereo = new short[960 * 2];
            // ByteBuffer reads big-endian by default, matching the configured output format.
            ByteBuffer.wrap(data).asShortBuffer().get(stereo);
            short[] mono = new short[960];
            for (int i = 0; i < 960; i++) {
                // Left and right are summed as ints, so the sum cannot overflow before halving.
                // Example: 1000 and -200 give 400; 32767 and 32767 give 32767.
                mono[i] = (short) ((stereo[i * 2] + stereo[i * 2 + 1]) / 2);
            }
            return mono;
        } else {
            // fallback if audio format is already mono
            short[] mono = new short[960];
            // Between 1920 and 3839 bytes: the first 960 samples are taken as mono.
            ByteBuffer.wrap(data).asShortBuffer().get(mono);
            return mono;
        }
    }

    /**
     * Set volume (1-100) for active player or locational session.
     */
    public void setVolume(UUID playerUuid, int volume) {
        // Clamped to 1 to 100, then applied to the follow session and to every speaker this player
        // owns, wherever it is.
        int clamped = Math.max(1, Math.min(100, volume));

        // Check player session
        PlayerSession playerSession = activePlayerSessions.get(playerUuid);
        if (playerSession != null) {
            playerSession.volume = clamped;
            playerSession.lavaPlayer.setVolume(clamped);
        }

        // Check owner's locational sessions
        for (SpeakerSession speaker : activeSpeakerSessions.values()) {
            if (speaker.ownerUuid.equals(playerUuid)) {
                speaker.volume = clamped;
                speaker.lavaPlayer.setVolume(clamped);
            }
        }
    }

    /**
     * Stop all playbacks initiated by a player.
     */
    public boolean stopPlayerOwnMusic(UUID playerUuid) {
        // Stops everything the player started: the follow session and every owned speaker in any
        // world, then drops their boss bar at once instead of waiting for the next refresh.
        // Returns true when at least one session was stopped.
        boolean stoppedAny = false;

        // 1. Stop player's entity-based session
        PlayerSession session = activePlayerSessions.remove(playerUuid);
        if (session != null) {
            session.stop();
            stoppedAny = true;
        }

        // 2. Stop any locational sessions owned by this player
        List<UUID> toRemove = new ArrayList<>();
        // Ids are collected before removal so the scan and the removals stay separate.
        for (Map.Entry<UUID, SpeakerSession> entry : activeSpeakerSessions.entrySet()) {
            if (entry.getValue().ownerUuid.equals(playerUuid)) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID id : toRemove) {
            SpeakerSession s = activeSpeakerSessions.remove(id);
            if (s != null) {
                s.stop();
                stoppedAny = true;
            }
        }
        // Removing the bar here means the player sees it vanish immediately; the next refresh
        // recreates it only if a nearby speaker of someone else is still playing.
        removePlayerBossBar(playerUuid);
        return stoppedAny;
    }

    /**
     * Removes whatever follow session is mapped to this player and stops it; no-op when none.
     */
    public void stopPlayerSession(UUID playerUuid) {
        PlayerSession session = activePlayerSessions.remove(playerUuid);
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Conditional remove on both key and instance; stop runs only when that removal succeeds, so
     * through this path it runs at most once per session.
     */
    private void stopPlayerSession(PlayerSession session) {
        if (activePlayerSessions.remove(session.playerUuid, session)) {
            session.stop();
        }
    }

    /**
     * Whoever removes the entry stops the session; a second call with the same id finds nothing
     * and does nothing.
     */
    public void stopSpeaker(UUID speakerId) {
        SpeakerSession session = activeSpeakerSessions.remove(speakerId);
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Stops every speaker this owner has in any world, collecting ids first.
     */
    public void stopSpeakersByOwner(UUID ownerUuid) {
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, SpeakerSession> entry : activeSpeakerSessions.entrySet()) {
            if (entry.getValue().ownerUuid.equals(ownerUuid)) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID id : toRemove) {
            stopSpeaker(id);
        }
    }

    /**
     * Stops speakers in loc's world within radius, inclusive, and returns how many matched.
     * Example: radius 3 stops a speaker exactly 3 blocks away but not one 3.1 blocks away.
     */
    public int stopNearbySpeakers(Location loc, double radius) {
        if (loc == null || loc.getWorld() == null) return 0;
        int count = 0;
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, SpeakerSession> entry : activeSpeakerSessions.entrySet()) {
            SpeakerSession s = entry.getValue();
            if (s.location.getWorld() != null && s.location.getWorld().equals(loc.getWorld())) {
                if (s.location.distance(loc) <= radius) {
                    toRemove.add(entry.getKey());
                    count++;
                }
            }
        }
        for (UUID id : toRemove) {
            stopSpeaker(id);
        }
        return count;
    }

    /**
     * Tears everything down: boss bars, then speakers, then follow sessions. Key sets are copied
     * because each stop removes entries from the map being walked.
     */
    public void stopAll() {
        for (UUID id : new ArrayList<>(playerBossBars.keySet())) {
            removePlayerBossBar(id);
        }
        for (UUID id : new ArrayList<>(activeSpeakerSessions.keySet())) {
            stopSpeaker(id);
        }
        for (UUID id : new ArrayList<>(activePlayerSessions.keySet())) {
            stopPlayerSession(id);
        }
    }

    /**
     * Stops all sessions, cancels the boss-bar timer and nulls it, then shuts the Lavaplayer
     * manager; failures are ignored so shutdown always finishes.
     */
    public void shutdown() {
        stopAll();
        if (bossBarTask != null) {
            try {
                bossBarTask.cancel();
            } catch (Exception ignored) {}
            bossBarTask = null;
        }
        try {
            playerManager.shutdown();
        } catch (Exception ignored) {}
    }

    /**
     * Pauses the follow session only when it is playing, but every owned speaker whatever its
     * state. Paused sessions feed silence frames and paused speakers stop spawning particles.
     * Returns true if anything was paused.
     */
    public boolean pausePlayback(Player player) {
        boolean pausedAny = false;
        PlayerSession session = activePlayerSessions.get(player.getUniqueId());
        if (session != null && session.isPlaying) {
            session.lavaPlayer.setPaused(true);
            pausedAny = true;
        }
        for (SpeakerSession s : activeSpeakerSessions.values()) {
            if (s.ownerUuid.equals(player.getUniqueId())) {
                s.lavaPlayer.setPaused(true);
                pausedAny = true;
            }
        }
        return pausedAny;
    }

    /**
     * Unpauses the follow session and all owned speakers without checking whether they were paused
     * or still playing; returns true whenever any exists.
     */
    public boolean resumePlayback(Player player) {
        boolean resumedAny = false;
        PlayerSession session = activePlayerSessions.get(player.getUniqueId());
        if (session != null) {
            session.lavaPlayer.setPaused(false);
            resumedAny = true;
        }
        for (SpeakerSession s : activeSpeakerSessions.values()) {
            if (s.ownerUuid.equals(player.getUniqueId())) {
                s.lavaPlayer.setPaused(false);
                resumedAny = true;
            }
        }
        return resumedAny;
    }

    /**
     * True when any speaker in loc's world sits within 1.5 blocks of it, inclusive.
     */
    public boolean isSpeakerAt(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (SpeakerSession s : activeSpeakerSessions.values()) {
            if (s.location.getWorld() != null && s.location.getWorld().equals(loc.getWorld())) {
                if (s.location.distance(loc) <= 1.5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy: callers see sessions come and go and can change it
     * directly.
     */
    public Map<UUID, SpeakerSession> getActiveSpeakers() {
        return activeSpeakerSessions;
    }

    /**
     * The player's current follow session, or null.
     */
    public PlayerSession getPlayerSession(UUID playerUuid) {
        return activePlayerSessions.get(playerUuid);
    }
}
