package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.PlayerSession;
import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

class QueueTest extends PluginHarness {

    private static PlayerSession awaitFollowing(Player p) throws InterruptedException {
        waitFor(() -> engine.getPlayerSession(p.getUniqueId()) != null, "a following session");
        return engine.getPlayerSession(p.getUniqueId());
    }

    @Test
    void followPlaysOnTheEntityChannel() throws Exception {
        run("/music follow lofi beats 40%");
        await(steve, "Now playing (Follows you, 40% vol, 0:03): Lofi Beats to Relax");
        PlayerSession session = awaitFollowing(steve);
        assertTrue(session.channel instanceof EntityAudioChannel);
        assertEquals(48.0f, session.channel.getDistance());
        awaitRecorded(session.channel.getId(), 1.0);
        assertTrue(rms(samples(session.channel.getId()), 9600, 48000) > 300);
        assertTrue(engine.getActiveSpeakers().isEmpty());
        run("/volume 20");
        assertEquals(20, session.lavaPlayer.getVolume());

        run("/music follow https://youtu.be/lofiBeats01");
        run("/music follow ocean waves");
        await(steve, "Now playing (Follows you, 50% vol, 0:03): Lofi Beats to Relax");
        await(steve, "Now playing (Follows you, 50% vol, 0:08): Ocean Waves");
        host.tick(2);
        assertTrue(engine.getPlayerSession(steve.getUniqueId()).isPlaying);
        run("/stopmusic");
        Thread.sleep(200);
        long recorded = recordedBytes();
        Thread.sleep(500);
        assertEquals(recorded, recordedBytes(), "a replaced following session still plays");
    }

    private static long recordedBytes() {
        File[] files = Path.of("run", "voicechat").toFile().listFiles();
        return Arrays.stream(files).mapToLong(File::length).sum();
    }

    @Test
    void queueAddsToFollowingFirstThenOwnSpeakerElseStartsSpeaker() throws Exception {
        run("/q piano rain");
        await(steve, "No active music playing. Starting new playback at your location...");
        SpeakerSession speaker = awaitSpeaker();
        run("/music queue synthwave 30");
        await(steve, "Added to your 3D speaker queue: synthwave (Position #1)");
        assertEquals("ytsearch:synthwave", speaker.queue.peek().identifier);

        run("/music follow lofi beats");
        awaitFollowing(steve);
        run("/queue ocean waves");
        await(steve, "Added to your queue: ocean waves (Position #1)");
        steve.getMessages().clear();
        run("/queue list");
        await(steve, "Your Following Queue (1 upcoming)");
        await(steve, "1. ocean waves");

        run("/music clearqueue");
        await(steve, "Cleared 1 song(s) from your personal queue.");
        run("/queue clear");
        await(steve, "Cleared 1 song(s) from your 3D speaker queue.");
        run("/music q clear");
        await(steve, "Your music queue is already empty.");
    }

    @Test
    void queueAdvancesSkipsUnloadableAndEnds() throws Exception {
        run("/play lofi beats");
        SpeakerSession speaker = awaitSpeaker();
        run("/queue no such words");
        run("/queue piano rain");
        run("as Alex");
        Player alex = host.server.getPlayer("Alex");
        run("tp 100 64 0");
        await(steve, "Now playing next from queue: piano rain (0:03)");
        assertNull(find(alex, "Now playing next"));
        assertTrue(speaker.isPlaying);
        assertTrue(speaker.queue.isEmpty());
        waitFor(() -> engine.getActiveSpeakers().isEmpty(), "the speaker to end");
        assertFalse(speaker.isPlaying);

        run("as Steve");
        run("/music follow lofi beats");
        PlayerSession following = awaitFollowing(steve);
        run("/queue no such words");
        waitFor(() -> engine.getPlayerSession(steve.getUniqueId()) == null, "the following session to end");
        assertFalse(following.isPlaying);
    }

    @Test
    void skipPlaysNextOrStopsAndAdminSkipsNearbySpeaker() throws Exception {
        run("/music follow lofi beats");
        PlayerSession following = awaitFollowing(steve);
        run("/queue piano rain");
        run("/skip");
        await(steve, "Skipping to next track in your queue: piano rain");
        await(steve, "Now playing next from queue: piano rain (0:03)");
        run("/fs");
        await(steve, "Skipped song (Your queue is empty, stopping music).");
        assertFalse(following.isPlaying);
        assertNull(engine.getPlayerSession(steve.getUniqueId()));

        run("/play lofi beats");
        SpeakerSession speaker = awaitSpeaker();
        run("/music next");
        await(steve, "Skipped speaker song (Queue is empty, stopping your speaker).");
        assertFalse(speaker.isPlaying);
        run("/next");
        await(steve, "No active music stream or queue to skip.");

        steve.getMessages().clear();
        run("/play lofi beats");
        speaker = awaitSpeaker();
        speaker.addToQueue(new PaperMusicAudioEngine.QueuedSong("ytsearch:piano rain", "Piano", "Keys", "Steve"));
        run("as Alex");
        Player alex = host.server.getPlayer("Alex");
        run("/skip");
        await(alex, "No active music stream or queue to skip.");
        run("op Alex");
        run("/skip");
        await(alex, "[SimpleMusic Admin] ⏭ Skipped track on Steve's speaker: Piano by Keys");
        await(steve, "Now playing next from queue: Piano (0:03)");
        assertNotNull(engine.getActiveSpeakers().get(speaker.id));
    }
}
