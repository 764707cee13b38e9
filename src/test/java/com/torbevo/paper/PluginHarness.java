package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/** Boots the stand-in server with the plug-in enabled from plugin.yml, once per test class (each in its own JVM). */
abstract class PluginHarness {
    static StandInServer host;
    static Player steve;
    static final PaperMusicAudioEngine engine = PaperMusicAudioEngine.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        host = StandInServer.boot();
        steve = host.player();
    }

    @AfterAll
    static void shutdown() {
        host.run("stop");
    }

    @AfterEach
    void reset() {
        engine.stopAll();
        host.tick(2);
        host.run("as Steve");
        for (Player p : host.server.getOnlinePlayers()) {
            p.teleport(host.server.getSpawn());
            p.setOp(false);
            p.getMessages().clear();
        }
    }

    static void run(String line) {
        host.run(line);
    }

    /** Runs a console line and returns what it printed. */
    static String console(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run(line);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        assertTrue(host.tickUntil(condition, 15000), "timed out waiting for " + what);
    }

    /** Ticks until the player got a message holding text, and returns it. */
    static String await(Player p, String text) throws InterruptedException {
        waitFor(() -> find(p, text) != null, "'" + text + "' in " + p.getMessages());
        return find(p, text);
    }

    static String find(Player p, String text) {
        for (String m : p.getMessages()) {
            if (m.contains(text)) return m;
        }
        return null;
    }

    static SpeakerSession awaitSpeaker() throws InterruptedException {
        waitFor(() -> !engine.getActiveSpeakers().isEmpty(), "a speaker");
        return engine.getActiveSpeakers().values().iterator().next();
    }

    static Path recordingOf(UUID channelId) {
        return Path.of("run", "voicechat", channelId + ".pcm");
    }

    /** Waits until the channel has recorded this many seconds in all. */
    static void awaitRecorded(UUID channelId, double seconds) throws InterruptedException {
        waitFor(() -> recordingOf(channelId).toFile().length() >= (long) (seconds * 96000), seconds + " s of audio");
    }

    static short[] samples(UUID channelId) throws IOException {
        byte[] bytes = Files.readAllBytes(recordingOf(channelId));
        short[] s = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).asShortBuffer().get(s);
        return s;
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / Math.max(1, to - from));
    }
}
