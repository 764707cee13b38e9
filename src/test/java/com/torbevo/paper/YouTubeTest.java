/*
 * Tests YouTube links through the plugin, then tests directly the helpers that decide what a play
 * argument becomes. MediaUrlSanitizer turns free text into a search and keeps links.
 * YouTubeTrackResolver recognises YouTube hosts and extracts the video ID, title and author.
 * Playlist links play their first video and queue the rest as watch URLs. An unknown video
 * resolves to empty fields, and the play command then reports no match.
 */
package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.PlayerSession;
import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;
import com.torbevo.paper.audio.MediaUrlSanitizer;
import com.torbevo.paper.audio.YouTubeTrackResolver;

import org.junit.jupiter.api.Test;

class YouTubeTest extends PluginHarness {

    @Test
    void youTubeMusicLinkResolvesTitleAndPlays() throws Exception {
        // The si parameter is ignored, and the resolved title and author are announced before the
        // speaker starts.
        run("/play https://music.youtube.com/watch?v=synthWave02&si=x");
        await(steve, "Loading: Neon Synthwave Drive by Retro Pilot");
        SpeakerSession s = awaitSpeaker();
        assertEquals("Neon Synthwave Drive", s.currentTrackTitle);
        // Steve stands in block x 0, so the speaker sits at its centre, 0.5.
        assertEquals(0.5, s.location.getX());
    }

    @Test
    void playlistLinkPlaysFirstAndQueuesTheRest() throws Exception {
        run("/music follow https://www.youtube.com/playlist?list=PLstandinMix01");
        await(steve, "Loaded YouTube Playlist 'Stand-in Mix' (3 tracks queued)!");
        waitFor(() -> engine.getPlayerSession(steve.getUniqueId()) != null, "the following session");
        PlayerSession session = engine.getPlayerSession(steve.getUniqueId());
        assertEquals("Lofi Beats to Relax", session.currentTrackTitle);
        assertEquals(2, session.queue.size());
        // Unlike Spotify playlists, the remaining YouTube videos are queued by their watch URL.
        assertEquals("https://www.youtube.com/watch?v=synthWave02", session.queue.peek().identifier);
        run("/queue");
        // The queue listing numbers entries from 1, so the second of the 2 queued entries is
        // "Piano in the Rain".
        await(steve, "2. Piano in the Rain by Quiet Keys");
    }

    @Test
    void unknownVideoFallsBackToOneSearch() throws Exception {
        String link = "https://youtu.be/unknownVid1";
        run("/music play " + link);
        // The reply repeats the link as given, and no Loading line appears, so nothing starts
        // playing.
        await(steve, "No matching songs found for: " + link);
        assertNull(find(steve, "Loading:"));
        assertTrue(engine.getActiveSpeakers().isEmpty());
    }

    @Test
    void sanitizerKeepsLinksAndSearchesAndPrefixesText() {
        // Text is trimmed and prefixed with ytsearch:. Http and https links are kept once trimmed,
        // with the scheme's case unchanged. An existing scsearch: prefix is kept, while another
        // scheme such as ftp is treated as search text.
        assertEquals("ytsearch:lofi beats", MediaUrlSanitizer.sanitizeAudioUrlOrQuery("  lofi beats "));
        assertEquals("https://example.com/a.mp3", MediaUrlSanitizer.sanitizeAudioUrlOrQuery(" https://example.com/a.mp3"));
        assertEquals("HTTP://example.com/live", MediaUrlSanitizer.sanitizeAudioUrlOrQuery("HTTP://example.com/live"));
        assertEquals("scsearch:rain", MediaUrlSanitizer.sanitizeAudioUrlOrQuery("scsearch:rain"));
        assertEquals("ytsearch:ftp://host/file", MediaUrlSanitizer.sanitizeAudioUrlOrQuery("ftp://host/file"));
    }

    @Test
    void resolverRecognisesLinksAndTakesTheVideoId() {
        assertTrue(YouTubeTrackResolver.isYouTubeUrl("https://www.youtube.com/watch?v=lofiBeats01"));
        assertTrue(YouTubeTrackResolver.isYouTubeUrl("https://music.youtube.com/watch?v=lofiBeats01"));
        assertTrue(YouTubeTrackResolver.isYouTubeUrl("http://youtu.be/lofiBeats01"));
        assertFalse(YouTubeTrackResolver.isYouTubeUrl("https://notyoutube.com/watch?v=lofiBeats01"));
        assertFalse(YouTubeTrackResolver.isYouTubeUrl("youtube lofi"));

        // The ID is the youtu.be path segment with the t query dropped. Shorts links give the
        // segment after /shorts/.
        assertEquals("pianoRain03", YouTubeTrackResolver.resolve("https://youtu.be/pianoRain03?t=4").videoId);
        YouTubeTrackResolver.ResolvedYouTubeTrack shorts = YouTubeTrackResolver.resolve("https://www.youtube.com/shorts/oceanWave04");
        assertEquals("oceanWave04", shorts.videoId);
        assertEquals("Ocean Waves", shorts.title);
        assertEquals("Field Recorder", shorts.author);
        // The search query is the title, a space, then the author.
        assertEquals("Ocean Waves Field Recorder", shorts.searchQuery);

        YouTubeTrackResolver.ResolvedYouTubeTrack list = YouTubeTrackResolver.resolve("https://www.youtube.com/playlist?list=PLstandinMix01");
        // A playlist link has no video ID and an empty search query.
        assertNull(list.videoId);
        assertEquals("", list.searchQuery);
        // An unknown video keeps its ID, but every text field comes back empty.
        YouTubeTrackResolver.ResolvedYouTubeTrack unknown = YouTubeTrackResolver.resolve("https://www.youtube.com/watch?v=unknownVid1");
        assertEquals("unknownVid1", unknown.videoId);
        assertEquals("", unknown.title);
        assertEquals("", unknown.author);
        assertEquals("", unknown.searchQuery);
    }
}
