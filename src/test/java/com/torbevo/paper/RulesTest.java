package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torbevo.paper.PaperMusicAudioEngine.QueuedSong;
import com.torbevo.paper.command.MusicCommandHandler;
import com.torbevo.paper.command.MusicCommandHandler.SongRequest;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

class RulesTest {

    private static SongRequest parse(int start, String... args) {
        return MusicCommandHandler.parseRequest(args, start);
    }

    @Test
    void parseRequestTakesOnlyAnInRangeTrailingVolume() {
        SongRequest r = parse(0, "lofi", "beats", "80%");
        assertEquals("lofi beats", r.query);
        assertEquals(80, r.volume);
        r = parse(0, "song", "150");
        assertEquals("song 150", r.query);
        assertEquals(50, r.volume);
        r = parse(0, "22");
        assertEquals("22", r.query);
        assertEquals(50, r.volume);
        r = parse(0, "70%");
        assertEquals("", r.query);
        assertEquals(70, r.volume);
        r = parse(1, "play", "rain", "0%");
        assertEquals("rain 0%", r.query);
        r = parse(1, "play", "rain", "35");
        assertEquals("rain", r.query);
        assertEquals(35, r.volume);
        assertEquals("", parse(1, "play").query);
    }

    @Test
    void formatDurationAndLiveCutoff() {
        assertEquals("1:02:05", PaperMusicAudioEngine.formatDuration(3725000));
        assertEquals("1:05", PaperMusicAudioEngine.formatDuration(65000));
        assertEquals("Live Stream", PaperMusicAudioEngine.formatDuration(0));
        assertEquals("Live Stream", PaperMusicAudioEngine.formatDuration(864000000L));
        assertEquals("239:59:59", PaperMusicAudioEngine.formatDuration(863999999L));
    }

    @Test
    void progressBarDrawsKnobAtProgressAndLiveForStreams() {
        String bar = ChatColor.stripColor(PaperMusicAudioEngine.getProgressBar(30000, 120000, 10));
        assertEquals("━━🔘━━━━━━━", bar);
        assertEquals("━━━━━━━━━━", ChatColor.stripColor(PaperMusicAudioEngine.getProgressBar(200000, 120000, 10)));
        assertEquals("● LIVE", ChatColor.stripColor(PaperMusicAudioEngine.getProgressBar(5, 0, 10)));
    }

    @Test
    void queuedSongDisplayName() {
        assertEquals("Rain by Keys", new QueuedSong("id", "Rain", "Keys", null).getDisplayName());
        assertEquals("ytsearch:x", new QueuedSong("ytsearch:x", null, " ", "Steve").getDisplayName());
        assertFalse(new QueuedSong("id", "t", null, null).getDisplayName().contains(" by "));
    }
}
