package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;
import com.torbevo.paper.physics.AcousticProfile;
import com.torbevo.paper.physics.AcousticProfile.SpaceType;
import com.torbevo.paper.physics.SoundPhysicsDspProcessor;
import com.torbevo.paper.physics.SoundPhysicsEngine;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoundPhysicsTest extends PluginHarness {
    private static final SoundPhysicsEngine physics = SoundPhysicsEngine.getInstance();

    @AfterEach
    void clearBlocks() {
        run("fill -12 64 -12 12 75 12 air");
        run("fill -12 40 -12 12 62 12 stone");
        run("fill -12 63 -12 12 63 12 grass_block");
        physics.setEnabled(true);
    }

    @Test
    void reportShowsRoomAtPlayerAndStatusForConsole() throws Exception {
        run("/soundphysics");
        await(steve, "Environment: Open Outdoors");
        run("fill -4 64 -4 4 70 4 stone");
        run("fill -3 64 -3 3 69 3 air");
        run("/soundphysics info");
        await(steve, "Environment: Small Enclosed Room");
        await(steve, "Room Enclosure: 100%");
        assertTrue(console("soundphysics").contains("[SimpleMusic] Sound Physics status: ENABLED"));
    }

    @Test
    void toggleIsForAdminsAndConsole() throws Exception {
        run("/soundphysics toggle");
        await(steve, "You do not have permission to toggle server sound physics.");
        assertTrue(physics.isEnabled());
        run("op Steve");
        run("/soundphysics toggle");
        await(steve, "[SimpleMusic] Sound Physics is now DISABLED across the server.");
        assertFalse(physics.isEnabled());
        assertTrue(console("soundphysics toggle").contains("Sound Physics engine is now ENABLED."));
        assertTrue(physics.isEnabled());
    }

    @Test
    void debugDrawsDustAlongTheRay() throws Exception {
        run("/play ocean waves");
        awaitSpeaker();
        run("tp 10.5 64 0.5");
        run("/soundphysics debug");
        await(steve, "Raycast Visualizer: ENABLED");
        host.world().takeParticles();
        host.tick(20);
        Map<String, Integer> particles = host.world().takeParticles();
        assertTrue(particles.getOrDefault("DUST rgb(0,255,50)", 0) >= 18, particles.toString());
        run("/soundphysics debug");
        host.tick(20);
        assertFalse(host.world().takeParticles().keySet().stream().anyMatch(k -> k.startsWith("DUST")));
    }

    /**
     * High-frequency share of the track's frames from 1.5 s to 2.1 s, or of the 0.6 s after an
     * acoustics update (the particle task's, with its notes) found the listener in place, if that
     * came later: energy of the sample-to-sample change over energy.
     */
    private static double brightness(SpeakerSession s) throws Exception {
        host.world().takeParticles();
        waitFor(() -> host.world().takeParticles().containsKey("NOTE"), "an acoustics update");
        int from = Math.max(75, heard(s.id).size() + 1);
        waitFor(() -> heard(s.id).size() >= from + 30, "0.6 s of sound");
        double diff = 0;
        double total = 0;
        for (short[] x : heard(s.id).subList(from, from + 30)) {
            for (int i = 1; i < x.length; i++) {
                diff += Math.pow(x[i] - x[i - 1], 2);
                total += Math.pow(x[i], 2);
            }
        }
        return diff / total;
    }

    private static double speakerHeardFromTenBlocks() throws Exception {
        steve.getMessages().clear();
        run("tp 0.5 64 0.5");
        run("/play ocean waves 100%");
        SpeakerSession s = awaitSpeaker();
        run("tp 10.5 64 0.5");
        return brightness(s);
    }

    @Test
    void wallMufflesSpeakerUntilPhysicsIsOff() throws Exception {
        double open = speakerHeardFromTenBlocks();
        run("fill 5 64 -3 5 67 3 white_wool");
        double walled = speakerHeardFromTenBlocks();
        assertTrue(walled < open / 4, open + " vs " + walled);
        physics.setEnabled(false);
        double off = speakerHeardFromTenBlocks();
        assertEquals(open, off, open * 0.1);
    }

    @Test
    void roomClassification() {
        World w = host.world();
        Location src = new Location(w, 0.5, 64, 0.5);
        run("fill -1 64 -1 1 66 1 stone");
        run("fill 0 64 0 0 65 0 air");
        assertEquals(SpaceType.OPEN_AIR, physics.analyzeRoomAcoustics(src).getSpaceType());
        run("fill -6 64 -6 6 72 6 stone_bricks");
        run("fill -5 64 -5 5 71 5 air");
        AcousticProfile medium = physics.analyzeRoomAcoustics(src);
        assertEquals(SpaceType.MEDIUM_ROOM, medium.getSpaceType());
        assertEquals(5.5, medium.getAverageWallDistance(), 0.01);
        assertEquals(0.08 * (5 * 0.9 + 0.5) / 6, medium.getReverberation(), 1e-9);
        run("fill -12 40 -12 12 63 12 stone");
        run("fill -9 41 -9 9 50 9 air");
        assertEquals(SpaceType.CAVE, physics.analyzeRoomAcoustics(new Location(w, 0.5, 45, 0.5)).getSpaceType());
        run("fill -12 40 -12 12 63 12 white_wool");
        run("fill -11 41 -11 11 62 11 air");
        assertEquals(SpaceType.GRAND_HALL, physics.analyzeRoomAcoustics(new Location(w, 0.5, 45, 0.5)).getSpaceType());
    }

    @Test
    void occlusionMultipliesEachBlockOnce() {
        Player p = steve;
        run("tp 8.5 64 0.5");
        Location src = new Location(host.world(), 0.5, 65.62, 0.5);
        assertEquals(1.0, physics.calculateOcclusion(src, p), 1e-9);
        run("fill 3 65 0 3 65 0 white_wool");
        assertEquals(0.15, physics.calculateOcclusion(src, p), 1e-9);
        run("fill 3 65 0 3 65 0 glass");
        run("fill 5 65 0 5 65 0 stone");
        assertEquals(0.85 * 0.25, physics.calculateOcclusion(src, p), 1e-9);
        run("fill 2 65 0 6 65 0 obsidian");
        assertEquals(0.04, physics.calculateOcclusion(src, p), 1e-9);
        assertEquals(0.0, physics.calculateOcclusion(new Location(new World("nether"), 0.5, 65, 0.5), p));
        physics.setEnabled(false);
        assertEquals(1.0, physics.calculateOcclusion(src, p));
    }

    private static double toneLevelAfter(SoundPhysicsDspProcessor dsp, double hz) {
        short[] frame = new short[960];
        double sum = 0;
        for (int n = 0; n < 20; n++) {
            for (int i = 0; i < 960; i++) {
                frame[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * (n * 960 + i) / 48000.0));
            }
            dsp.processPcm(frame);
            if (n >= 10) {
                for (short v : frame) sum += (double) v * v;
            }
        }
        return Math.sqrt(sum / 9600);
    }

    @Test
    void cutoffFallsWithOcclusionAndDistanceAndReverbFollowsTheRoom() {
        AcousticProfile open = new AcousticProfile(SpaceType.OPEN_AIR, 0, 32, 0);
        SoundPhysicsDspProcessor dsp = new SoundPhysicsDspProcessor();
        dsp.updateAcoustics(0.96f, open, 10);
        assertEquals(7071, toneLevelAfter(dsp, 5000), 30);
        dsp = new SoundPhysicsDspProcessor();
        dsp.updateAcoustics(0.5f, open, 10);
        double near = toneLevelAfter(dsp, 5000);
        dsp = new SoundPhysicsDspProcessor();
        dsp.updateAcoustics(0.5f, open, 72);
        double far = toneLevelAfter(dsp, 5000);
        dsp = new SoundPhysicsDspProcessor();
        dsp.updateAcoustics(0.0f, open, 10);
        double muffled = toneLevelAfter(dsp, 5000);
        assertTrue(near < 7071 && far < near * 0.8 && muffled < far, near + " " + far + " " + muffled);

        short[] impulse = new short[4800];
        impulse[0] = 20000;
        SoundPhysicsDspProcessor cave = new SoundPhysicsDspProcessor();
        cave.updateAcoustics(1.0f, new AcousticProfile(SpaceType.CAVE, 1, 10, 0.9), 5);
        cave.processPcm(impulse);
        double tail = 0;
        for (int i = 1300; i < 4800; i++) tail += Math.abs(impulse[i]);
        assertTrue(tail > 0);
        SoundPhysicsDspProcessor outdoors = new SoundPhysicsDspProcessor();
        outdoors.updateAcoustics(1.0f, open, 5);
        impulse = new short[4800];
        impulse[0] = 20000;
        outdoors.processPcm(impulse);
        assertEquals(20000, impulse[0]);
        for (int i = 1; i < 4800; i++) assertEquals(0, impulse[i]);
    }
}
