package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EnableTest extends PluginHarness {

    @Test
    void enableRegistersEverythingAndDisableStopsAll() throws Exception {
        assertTrue(new File(host.server.getPlugin().getDataFolder(), "config.yml").isFile());
        assertNotNull(PaperVoicechatPlugin.getServerApi());
        assertTrue(host.server.getMessenger().isIncomingChannelRegistered("torbevo:music_control_c2s"));
        assertTrue(host.server.getMessenger().isIncomingChannelRegistered("torbevo:music_control"));
        for (String cmd : List.of("music", "play", "volume", "queue", "skip", "pause", "resume", "nowplaying", "stopmusic", "soundphysics")) {
            assertNotNull(host.server.getPluginCommand(cmd).getExecutor(), cmd);
            assertNotNull(host.server.getPluginCommand(cmd).getTabCompleter(), cmd);
        }

        run("/play lofi beats");
        SpeakerSession speaker = awaitSpeaker();
        host.server.disablePlugin();
        assertFalse(speaker.isPlaying);
        assertTrue(engine.getActiveSpeakers().isEmpty());
        assertFalse(host.server.getMessenger().isIncomingChannelRegistered("torbevo:music_control_c2s"));
        host.server.loadPlugin(new File("run", "plugins"));
    }

    @Test
    void helpShowsAdminLinesToAdminsOnly() {
        run("/music help");
        assertNotNull(find(steve, "/music follow <song/URL>"));
        assertNull(find(steve, "/music stopall"));
        steve.getMessages().clear();
        steve.setOp(true);
        run("/m help");
        steve.setOp(false);
        assertNotNull(find(steve, "/music stopnearby [radius]"));
        assertNotNull(find(steve, "/music stopall"));
    }

    @Test
    void tabCompletionByCommandNotAlias() {
        assertEquals(List.of("stop"), host.server.tabComplete(steve, "music st"));
        steve.setOp(true);
        assertEquals(List.of("stop", "stopnearby", "stopall"), host.server.tabComplete(steve, "sm st"));
        steve.setOp(false);
        assertEquals(List.of("25", "50", "75", "100"), host.server.tabComplete(steve, "v "));
        assertEquals(List.of("list", "clear"), host.server.tabComplete(steve, "q "));
        assertEquals(List.of("clear"), host.server.tabComplete(steve, "music queue c"));
        assertEquals(List.of("75"), host.server.tabComplete(steve, "music vol 7"));
        assertEquals(List.of("info", "toggle", "debug", "status"), host.server.tabComplete(steve, "soundphysics "));
        assertEquals(List.of(), host.server.tabComplete(steve, "play lo"));
    }

    @Test
    void quittingPlayerLosesTheirMusic() throws Exception {
        run("as Alex");
        Player alex = host.server.getPlayer("Alex");
        run("/music follow lofi beats");
        run("/play piano rain");
        waitFor(() -> engine.getPlayerSession(alex.getUniqueId()) != null && !engine.getActiveSpeakers().isEmpty(), "Alex's music");
        run("quit Alex");
        assertNull(engine.getPlayerSession(alex.getUniqueId()));
        assertTrue(engine.getActiveSpeakers().isEmpty());
    }

    @Test
    void clientModMessagesPlayStopAndSetVolume() throws Exception {
        run("channel torbevo:music_control_c2s 0 ocean waves");
        SpeakerSession speaker = awaitSpeaker();
        assertEquals(48.0f, speaker.distance);
        run("channel torbevo:music_control 2 30");
        assertEquals(30, speaker.volume);
        await(steve, "Volume set to 30%");
        run("channel torbevo:music_control 2 " + "0".repeat(130) + "45");
        assertEquals(45, speaker.volume);
        steve.getMessages().clear();
        run("channel torbevo:music_control 2 loud");
        assertEquals(45, speaker.volume);
        assertTrue(steve.getMessages().isEmpty());
        run("channel torbevo:music_control_c2s 1");
        await(steve, "Stopped 3D music playback.");
        assertTrue(engine.getActiveSpeakers().isEmpty());
    }

    @Test
    void consoleIsToldToPlayInGame() {
        assertTrue(console("play lofi").contains("[SimpleMusic] Only players can play 3D music."));
        assertTrue(console("v 5").contains("[SimpleMusic] Only players can adjust playback volume."));
        assertTrue(console("q").contains("[SimpleMusic] Only players can manage the queue."));
        assertTrue(console("music hub").contains("[SimpleMusic] Please run music commands in-game."));
        assertTrue(console("np").isEmpty());
    }
}
