/*
 * Acts as the plugin entry point. On enable it reads Spotify credentials, initializes the shared
 * audio engine and registers with Simple Voice Chat when that service is loaded. It then listens
 * on two client-to-server plugin-message channels and binds the music and sound-physics command
 * handlers. Each client message is a VarInt action code followed by a VarInt-length UTF-8 string,
 * decoded here into engine calls to play, stop or set volume. The engine is initialized before any
 * channel or command that calls it is registered. Both quitting and the stop action end the
 * player's session and every speaker they own.
 */
package com.torbevo.paper;

import com.torbevo.paper.audio.SpotifyTrackResolver;
import com.torbevo.paper.command.MusicCommandHandler;
import com.torbevo.paper.command.SoundPhysicsCommandHandler;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class TorbeVoPaper extends JavaPlugin implements Listener, PluginMessageListener {

    private static final String CHANNEL_C2S = "torbevo:music_control_c2s";
    private static final String CHANNEL_LEGACY = "torbevo:music_control";

    @Override
    public void onEnable() {
        // Generate and load default config.yml
        saveDefaultConfig();
        // Missing keys fall back to the second argument, so neither credential passed on is null.
        String spotifyClientId = getConfig().getString("spotify.client-id", "");
        String spotifyClientSecret = getConfig().getString("spotify.client-secret", "");
        SpotifyTrackResolver.initCredentials(spotifyClientId, spotifyClientSecret);

        // Initialize the Paper audio playback engine
        PaperMusicAudioEngine.getInstance().init(this);

        // Register with Simple Voice Chat Bukkit API
        BukkitVoicechatService service = getServer().getServicesManager().load(BukkitVoicechatService.class);
        // ServicesManager.load returns null when no provider is registered, so the plugin still
        // enables and only the voice chat registration is skipped.
        if (service != null) {
            service.registerPlugin(new PaperVoicechatPlugin());
            getLogger().info("Successfully registered with Simple Voice Chat Bukkit API!");
        } else {
            getLogger().warning("Simple Voice Chat service was not found. 3D spatial audio will activate once Voice Chat loads.");
        }

        // Register incoming plugin messaging channels from the client mod
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL_C2S, this);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL_LEGACY, this);

        // Register Multi-Platform Spatial Commands (/music, /play, /volume, /soundphysics, etc.)
        MusicCommandHandler musicHandler = new MusicCommandHandler();
        // One shared handler instance is bound to all nine command names.
        String[] musicCmds = {"music", "play", "volume", "queue", "skip", "pause", "resume", "nowplaying", "stopmusic"};
        for (String cmd : musicCmds) {
            // getCommand returns null for a name not declared in plugin.yml, so undeclared
            // commands are skipped instead of throwing.
            PluginCommand pc = getCommand(cmd);
            if (pc != null) {
                pc.setExecutor(musicHandler);
                pc.setTabCompleter(musicHandler);
            }
        }

        SoundPhysicsCommandHandler physicsHandler = new SoundPhysicsCommandHandler();
        if (getCommand("soundphysics") != null) {
            getCommand("soundphysics").setExecutor(physicsHandler);
            getCommand("soundphysics").setTabCompleter(physicsHandler);
        }

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("SimpleMusic Paper Plugin enabled with Sound Physics, Live Streams & Multi-Platform Audio streaming!");
    }

    @Override
    public void onDisable() {
        PaperMusicAudioEngine.getInstance().stopAll();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getLogger().info("SimpleMusic Paper Plugin disabled!");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Stops both the personal session and the owned speakers, so nothing keeps playing for an
        // owner who has left.
        PaperMusicAudioEngine.getInstance().stopPlayerSession(event.getPlayer().getUniqueId());
        PaperMusicAudioEngine.getInstance().stopSpeakersByOwner(event.getPlayer().getUniqueId());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals(CHANNEL_C2S) && !channel.equals(CHANNEL_LEGACY)) {
            return;
        }

        // Any read failure reaches the catch below and is only logged, with no reply to the
        // player; a truncated VarInt, for example, throws an EOFException.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            int action = readVarInt(in);
            // readUtf returns an empty string rather than null on a bad or short payload, so data
            // is never null below.
            String data = readUtf(in);

            // Action codes other than 0, 1 and 2 match no case and are ignored.
            switch (action) {
                case 0: // PLAY URL
                    if (data != null && !data.trim().isEmpty()) {
                        // Play as a stationary speaker owned by the player
                        PaperMusicAudioEngine.getInstance().playStationarySpeaker(player, data.trim(), 48.0f);
                    }
                    break;
                case 1: // STOP MUSIC
                    PaperMusicAudioEngine.getInstance().stopPlayerSession(player.getUniqueId());
                    PaperMusicAudioEngine.getInstance().stopSpeakersByOwner(player.getUniqueId());
                    player.sendMessage(ChatColor.YELLOW + "[SimpleMusic] Stopped 3D music playback.");
                    break;
                case 2: // SET VOLUME
                    try {
                        // For example, "75" gives 75, which is passed on unchanged; non-numeric
                        // text is dropped with no message.
                        int volume = Integer.parseInt(data.trim());
                        PaperMusicAudioEngine.getInstance().setVolume(player.getUniqueId(), volume);
                        player.sendMessage(ChatColor.GREEN + "[SimpleMusic] Volume set to " + volume + "%");
                    } catch (NumberFormatException ignored) {}
                    break;
            }
        } catch (Exception e) {
            getLogger().warning("Error processing plugin message from " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Decodes a VarInt: each byte adds its low 7 bits, least significant group first, and a set
     * high bit means another byte follows. For the bytes 0xAC 0x02, the first gives 44 and the
     * second gives 2 shifted by 7, which is 256, for 300 in total. At most five bytes are
     * accepted, and a sixth throws.
     */
    private int readVarInt(DataInputStream in) throws Exception {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            read = in.readByte();
            int value = (read & 127);
            result |= (value << (7 * numRead));
            numRead++;
            if (numRead > 5) throw new RuntimeException("VarInt is too big");
        } while ((read & 128) != 0);
        return result;
    }

    private String readUtf(DataInputStream in) {
        try {
            int length = readVarInt(in);
            // A negative length, or one larger than the bytes still buffered, yields an empty
            // string without reading the body.
            if (length < 0 || length > in.available()) {
                return "";
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
