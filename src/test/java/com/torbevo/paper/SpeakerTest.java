/*
 * Runs 3D speaker commands through the harness and checks the results in several places: the
 * engine's SpeakerSession fields, the chat replies, world particles, boss bars and the audio
 * recorded by the stub AudioPlayer. Loudness is measured as rms over sample windows of that
 * recording. A window's bounds count 16-bit mono samples at 48 kHz, so 48000 samples make one
 * second. Several checks expect the speaker to sit at the centre of the block the player stands
 * in.
 */
package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SpeakerTest extends PluginHarness {

    @Test
    void playSearchPlacesSpeakerAtBlockCentre() throws Exception {
        // Standing at (10.7, 64.0, -3.2) puts Steve in block (10, 64, -4), because flooring -3.2
        // gives -4. The speaker is expected at that block's centre, (10.5, 64.5, -3.5). The chat
        // line reports the block coordinates instead.
        steve.teleport(new org.bukkit.Location(host.world(), 10.7, 64.0, -3.2));
        // The trailing 80% is taken as the volume, and the rest is searched, which resolves to
        // "Lofi Beats to Relax".
        run("/play lofi beats 80%");
        await(steve, "3D Speaker Activated!");
        SpeakerSession s = awaitSpeaker();
        assertEquals("Lofi Beats to Relax", s.currentTrackTitle);
        assertEquals(80, s.volume);
        assertEquals(10.5, s.location.getX());
        assertEquals(64.5, s.location.getY());
        assertEquals(-3.5, s.location.getZ());
        assertNotNull(find(steve, "Location: [X: 10, Y: 64, Z: -4]"));
        // Drains the particles spawned so far, so the later count covers only what appears while
        // the first second is recorded.
        host.world().takeParticles();
        awaitRecorded(s.id, 1.0);
        assertTrue(host.world().takeParticles().getOrDefault("NOTE", 0) > 0);
        // Samples 9600 to 48000 span 0.2 s to 1.0 s at 48 kHz, so the measure leaves out the first
        // fifth of a second of playback.
        assertTrue(rms(samples(s.id), 9600, 48000) > 500);
    }

    @Test
    void playHttpUrlStreamsIt() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress when the URL is
        // built.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] wav = Files.readAllBytes(Path.of("stubs", "music", "piano.wav"));
        // The reply declares the file's full length with an audio/wav type, so the plugin receives
        // the whole WAV over plain HTTP.
        web.createContext("/piano.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, wav.length);
            ex.getResponseBody().write(wav);
            ex.close();
        });
        web.start();
        try {
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/piano.wav";
            // A URL argument skips the search and is announced as a live stream / URL before the
            // speaker starts.
            run("/music anchor " + url);
            await(steve, "Connecting to live stream / URL: " + url);
            await(steve, "3D Speaker Activated!");
            SpeakerSession s = awaitSpeaker();
            awaitRecorded(s.id, 1.0);
            assertTrue(rms(samples(s.id), 9600, 48000) > 500);
        } finally {
            // Runs even when an assertion fails, stopping the server with no grace delay.
            web.stop(0);
        }
    }

    @Test
    void volumeLowersLevelAndIsClamped() throws Exception {
        run("/play ocean waves 100%");
        SpeakerSession s = awaitSpeaker();
        awaitRecorded(s.id, 1.0);
        double loud = rms(samples(s.id), 9600, 48000);
        run("/volume 10");
        assertEquals(10, s.volume);
        // 57600 samples are 1.2 s, so the measured window starts that far past the recording's
        // current end. This keeps out frames made before /volume 10 applied. The window from mark
        // to mark + 24000 is 0.5 s and must come in under a quarter of the level at 100%.
        int mark = samples(s.id).length + 57600;
        awaitRecorded(s.id, mark / 48000.0 + 0.5);
        assertTrue(rms(samples(s.id), mark, mark + 24000) < loud / 4);

        // Values are clamped to 1..100, so 250% becomes 100 and 0 becomes 1. Non-numeric text gets
        // the usage reply, and /vol alone shows the current volume.
        run("/music vol 250%");
        assertEquals(100, s.volume);
        run("/v 0");
        assertEquals(1, s.volume);
        run("/volume abc");
        await(steve, "Usage: /volume <1-100>");
        run("/vol");
        await(steve, "=== 🔊 SimpleMusic Volume (1%) ===");
    }

    @Test
    void pauseSilencesAndResumeBringsAudioBack() throws Exception {
        run("/play ocean waves");
        SpeakerSession s = awaitSpeaker();
        awaitRecorded(s.id, 0.6);
        run("/pause");
        await(steve, "Playback paused");
        host.tick(1);
        // Starts 4800 samples (0.1 s) past the recording's end and then requires exact silence
        // over the next 28800 samples (0.6 s). The recording is expected to keep growing while
        // paused, with all-zero samples.
        int mark = samples(s.id).length + 4800;
        // Clears particles so that the NOTE check covers only the paused stretch.
        host.world().takeParticles();
        awaitRecorded(s.id, mark / 48000.0 + 0.6);
        assertEquals(0.0, rms(samples(s.id), mark, mark + 28800));
        assertNull(host.world().takeParticles().get("NOTE"));
        run("/music unpause");
        await(steve, "Playback resumed.");
        mark = samples(s.id).length + 4800;
        awaitRecorded(s.id, mark / 48000.0 + 0.6);
        assertTrue(rms(samples(s.id), mark, mark + 28800) > 300);
        // Resuming a stream that is already playing still replies "Playback resumed.".
        run("/resume");
        assertNotNull(find(steve, "Playback resumed."));
        // Once every speaker is stopped, /pause finds no stream near Steve. Clearing messages
        // first makes await match only the new reply.
        engine.stopAll();
        steve.getMessages().clear();
        run("/pause");
        await(steve, "No active music stream to pause near you.");
    }

    @Test
    void stopMusicStopsOwnAndConsoleStopsAll() throws Exception {
        run("/play lofi beats");
        SpeakerSession s = awaitSpeaker();
        // /mstop and /music stophere both stop the caller's own playback, and the second call
        // finds nothing left.
        run("/mstop");
        await(steve, "Stopped your music playback.");
        assertFalse(s.isPlaying);
        assertTrue(engine.getActiveSpeakers().isEmpty());
        run("/music stophere");
        await(steve, "You don't have any active music playing to stop.");

        steve.getMessages().clear();
        run("/play lofi beats");
        awaitSpeaker();
        run("as Alex");
        run("/music follow piano rain");
        Player alex = host.server.getPlayer("Alex");
        waitFor(() -> engine.getPlayerSession(alex.getUniqueId()) != null && !engine.getActiveSpeakers().isEmpty(), "both sessions");
        // The slash-less stopmusic must end both Steve's speaker and Alex's following player
        // session.
        run("stopmusic");
        assertTrue(engine.getActiveSpeakers().isEmpty());
        assertNull(engine.getPlayerSession(alex.getUniqueId()));
    }

    @Test
    void hubShowsNowPlayingOrEmptyState() throws Exception {
        run("/music");
        await(steve, "No music is currently playing near you.");
        // A bare 95 is read as the volume, the same as 95%.
        run("/play piano rain 95");
        awaitRecorded(awaitSpeaker().id, 0.5);
        steve.getMessages().clear();
        run("/np");
        assertEquals("▶ Now Playing: Piano in the Rain (Your 3D Speaker)", await(steve, "Now Playing"));
        String progress = await(steve, "⏱ Progress: ");
        // The pattern accepts any elapsed time from 0:00 to 0:09 against the 0:03 length of "Piano
        // in the Rain", followed by a bar containing the 🔘 marker.
        assertTrue(progress.matches("⏱ Progress: 0:0\\d / 0:03 .*🔘.*"), progress);
        assertEquals("🔊 Volume: 95%  |  📜 Queue: 0 upcoming", await(steve, "Volume: "));
        await(steve, "[ ⏸ Pause ]  [ ▶ Resume ]  [ ⏭ Skip ]");
        await(steve, "[ 🔉 -10% ]  [ 🔊 +10% ]  [ 📜 Queue (0) ]");
        run("as Alex");
        Player alex = host.server.getPlayer("Alex");
        // Alex sees the same hub for Steve's speaker, with Steve named as its owner.
        run("/music menu");
        await(alex, "(Speaker by Steve)");
    }

    @Test
    void listShowsEverySpeaker() throws Exception {
        run("/music list");
        await(steve, "No active 3D speakers currently playing on the server.");
        run("/play lofi beats 70");
        awaitSpeaker();
        run("as Alex");
        run("tp 100 64 100");
        run("/play piano rain");
        Player alex = host.server.getPlayer("Alex");
        awaitActivation(alex);
        run("/music speakers");
        await(alex, "=== Active 3D Music Speakers (2) ===");
        // Steve's entry shows his block position, the volume of 70 and a 48.0 m range.
        await(alex, "Placed by: Steve at [0, 64, 0] (70% vol, 48.0m range, 0 queued)");
        await(alex, "Placed by: Alex at [100, 64, 100]");
    }

    @Test
    void adminStopsNearbyAndAll() throws Exception {
        run("/play lofi beats");
        awaitSpeaker();
        run("as Alex");
        Player alex = host.server.getPlayer("Alex");
        run("/music stopnearby");
        // Without op, both admin commands are refused, and the speaker keeps playing.
        await(alex, "You do not have permission to stop nearby speakers.");
        run("/music stopall");
        await(alex, "You do not have permission to stop all server music.");
        assertEquals(1, engine.getActiveSpeakers().size());
        run("op Alex");
        // Steve's speaker sits at (0.5, 64.5, 0.5), so from (6, 64, 0) it is about 5.55 blocks
        // away (sqrt(5.5² + 0.5² + 0.5²)). Radius 5 stops nothing and 6.5 stops it, and the reply
        // prints that radius as 6.
        run("tp 6 64 0");
        run("/music stopnearby 5");
        await(alex, "Stopped 0 speaker(s) within 5 blocks.");
        run("/music stopnearby 6.5");
        await(alex, "Stopped 1 speaker(s) within 6 blocks.");
        assertTrue(engine.getActiveSpeakers().isEmpty());

        run("as Steve");
        steve.getMessages().clear();
        run("/play lofi beats");
        awaitSpeaker();
        // The slash-less stopall clears everything. Alex, now op, still gets the confirmation even
        // though no speaker is left.
        run("music stopall");
        assertTrue(engine.getActiveSpeakers().isEmpty());
        run("music list");
        run("as Alex");
        run("/music stopall");
        await(alex, "All 3D music speakers and streams stopped across the server.");
    }

    @Test
    void bossBarFollowsNearestSpeakerInRange() throws Exception {
        run("/play ocean waves");
        SpeakerSession s = awaitSpeaker();
        awaitRecorded(s.id, 0.5);
        host.tick(10);
        List<BossBar> bars = host.server.getBossBars(steve);
        assertEquals(1, bars.size());
        // Later checks reuse this same BossBar object, so its title must be updated in place
        // rather than replaced.
        BossBar bar = bars.get(0);
        assertTrue(bar.getTitle().contains("Ocean Waves"), bar.getTitle());
        // stripColor removes colour codes so the match finds the 0:08 length of "Ocean Waves"
        // after the elapsed time.
        assertTrue(ChatColor.stripColor(bar.getTitle()).contains("/ 0:08]"), bar.getTitle());
        assertEquals(BarColor.GREEN, bar.getColor());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 1);
        // A track queued straight through the engine adds a "[+1 in Q]" suffix to the title.
        engine.queueTrack(steve, "piano rain", 50);
        host.tick(10);
        assertTrue(bar.getTitle().endsWith("[+1 in Q]"), bar.getTitle() + steve.getMessages());

        // At x 60, Steve is about 59.5 blocks from the speaker and out of its range, so his bar
        // goes away. Back at the origin, it comes back.
        run("tp 60 64 0");
        host.tick(10);
        assertTrue(host.server.getBossBars(steve).isEmpty());
        run("tp 0 64 0");
        host.tick(10);
        assertEquals(1, host.server.getBossBars(steve).size());
        run("/stopmusic");
        host.tick(10);
        assertTrue(host.server.getBossBars(steve).isEmpty());
    }
}
