package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
    static final String ACTIVATED = "♬ [SimpleMusic] 3D Speaker Activated!";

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
    void reset() throws InterruptedException {
        engine.stopAll();
        host.tick(2);
        host.run("as Steve");
        for (Player p : host.server.getOnlinePlayers()) {
            waitFor(() -> activationSent(p), p.getName() + "'s activation block");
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

    /** Ticks until a speaker plays and its owner got its activation block, sent after the speaker is listed. */
    static SpeakerSession awaitSpeaker() throws InterruptedException {
        waitFor(() -> !engine.getActiveSpeakers().isEmpty(), "a speaker");
        SpeakerSession s = engine.getActiveSpeakers().values().iterator().next();
        awaitActivation(host.server.getPlayer(s.ownerUuid));
        return s;
    }

    /** Ticks until p's messages hold one activation block, whole: clear them before p places another speaker. */
    static void awaitActivation(Player p) throws InterruptedException {
        waitFor(() -> Collections.frequency(p.getMessages(), ACTIVATED) == 1 && activationSent(p), p.getName() + "'s activation block");
    }

    /** True unless the last activation block sent to p still lacks its closing line. */
    static boolean activationSent(Player p) {
        int last = p.getMessages().lastIndexOf(ACTIVATED);
        return last < 0 || last + 5 < p.getMessages().size();
    }

    static Path recordingOf(UUID channelId) {
        return Path.of("run", "voicechat", channelId + ".pcm");
    }

    /** Waits until the channel has recorded this many seconds in all. */
    static void awaitRecorded(UUID channelId, double seconds) throws InterruptedException {
        waitFor(() -> recordingOf(channelId).toFile().length() >= (long) (seconds * 96000), seconds + " s of audio");
    }

    static short[] samples(UUID channelId) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(recordingOf(channelId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        short[] s = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).asShortBuffer().get(s);
        return s;
    }

    /** The audible frames recorded so far: the k-th is the track's k-th frame. */
    static List<short[]> heard(UUID channelId) {
        short[] s = samples(channelId);
        return audibleFrames(s, 0, s.length);
    }

    /** The 20 ms frames recorded between two samples, less the silent ones sent when a frame is late. */
    static List<short[]> audibleFrames(short[] s, int from, int to) {
        List<short[]> frames = new ArrayList<>();
        for (int f = (from + 959) / 960 * 960; f + 960 <= to; f += 960) {
            short[] frame = Arrays.copyOfRange(s, f, f + 960);
            if (!Arrays.equals(frame, new short[960])) frames.add(frame);
        }
        return frames;
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        int n = 0;
        for (short[] frame : audibleFrames(s, from, to)) {
            for (short v : frame) sum += (double) v * v;
            n += frame.length;
        }
        return Math.sqrt(sum / Math.max(1, n));
    }
}
