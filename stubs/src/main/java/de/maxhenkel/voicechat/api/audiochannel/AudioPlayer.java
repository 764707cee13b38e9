// Stand-in for Simple Voice Chat's AudioPlayer: pulls a frame every 20 ms on its own thread and appends it
// to <recordings>/<channel id>.pcm (signed 16-bit big-endian mono, 48 kHz), which is what listeners would hear.
package de.maxhenkel.voicechat.api.audiochannel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

public class AudioPlayer {
    private final File recording;
    private final Supplier<short[]> supplier;
    private volatile boolean playing;
    private Thread thread;

    public AudioPlayer(File recording, Supplier<short[]> supplier) {
        this.recording = recording;
        this.supplier = supplier;
    }

    public synchronized void startPlaying() {
        if (playing) return;
        playing = true;
        thread = new Thread(this::run, "Voicechat audio " + recording.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void stopPlaying() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void run() {
        recording.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recording, true))) {
            long next = System.nanoTime();
            while (playing) {
                // Frames are written raw, with no Opus encoding or sending, unlike Simple Voice
                // Chat's player.
                short[] frame = supplier.get();
                if (frame == null) break;
                for (short s : frame) {
                    out.writeShort(s);
                }
                out.flush();
                next += 20_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            playing = false;
        }
    }
}
