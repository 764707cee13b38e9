/*
 * Sends Spotify links through the plugin with credentials configured, and checks the
 * SpotifyTrackResolver rules directly. A link becomes track details that are played through a
 * YouTube search. For a playlist, the first track plays and the rest queue as ytsearch
 * identifiers. Credentials are held as static resolver state, so tests that change them restore
 * the configured pair in a finally block for the tests that follow.
 */
package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevo.paper.PaperMusicAudioEngine.PlayerSession;
import com.torbevo.paper.PaperMusicAudioEngine.SpeakerSession;
import com.torbevo.paper.audio.SpotifyTrackResolver;
import com.torbevo.paper.audio.SpotifyTrackResolver.ResolvedPlaylist;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpotifyTest extends PluginHarness {

    /** The catalogue's credentials in config.yml, read by a fresh enable. */
    @BeforeAll
    static void configureCredentials() throws Exception {
        File config = new File(host.server.getPlugin().getDataFolder(), "config.yml");
        Files.writeString(config.toPath(), "spotify:\n  client-id: standin-client-id\n  client-secret: standin-client-secret\n");
        // Disabling first lets loadPlugin enable the plugin again from the plugins folder, which
        // is the parent of its data folder.
        host.server.disablePlugin();
        host.server.loadPlugin(config.getParentFile().getParentFile());
    }

    @Test
    void trackLinkPlaysThroughAYouTubeSearch() throws Exception {
        // Neither the intl-de locale segment nor the si query may stop the track ID from being
        // read.
        run("/play https://open.spotify.com/intl-de/track/0neonSynthwaveDrive000?si=abc");
        await(steve, "Found Spotify Track: Neon Synthwave Drive by Retro Pilot");
        SpeakerSession s = awaitSpeaker();
        assertEquals("Neon Synthwave Drive", s.currentTrackTitle);
    }

    @Test
    void playlistPlaysFirstQueuesRestAndQueuesWhole() throws Exception {
        run("/music follow spotify:playlist:0standinFavourites0000");
        // The playlist has 3 tracks. The first starts playing, and the wait below is for the other
        // 2 to reach the queue.
        await(steve, "Loaded Spotify Playlist: Stand-in Favourites (3 tracks queued)!");
        waitFor(() -> engine.getPlayerSession(steve.getUniqueId()) != null && engine.getPlayerSession(steve.getUniqueId()).queue.size() == 2, "the queued rest");
        PlayerSession session = engine.getPlayerSession(steve.getUniqueId());
        assertEquals("Piano in the Rain", session.currentTrackTitle);
        // A queued Spotify entry holds a YouTube search made of the title and then the artist, not
        // a link.
        assertEquals("ytsearch:Neon Synthwave Drive Retro Pilot", session.queue.peek().identifier);

        run("/queue https://open.spotify.com/playlist/0standinFavourites0000");
        // The total of 5 is the 2 already queued plus all 3 from the playlist, because /queue adds
        // every track, including the one playing.
        await(steve, "Added 3 track(s) from 'Stand-in Favourites' to your queue! (Total in queue: 5)");
    }

    @Test
    void refusedPlaylistAndMissingCredentialsAnswerWithTheirMessages() throws Exception {
        // A playlist the API refuses gets the resolver's error reason as the reply.
        run("/play https://open.spotify.com/playlist/0nosuchplaylist0000000");
        await(steve, "[SimpleMusic] Resource not found");
        run("/play lofi beats");
        awaitSpeaker();
        run("/queue https://open.spotify.com/track/0nosuchtrack000000000");
        await(steve, "Could not resolve Spotify link for queue.");

        // With the credentials cleared, the track lookup fails and the reply points to config.yml.
        SpotifyTrackResolver.initCredentials("", "");
        try {
            run("/play https://open.spotify.com/track/0neonSynthwaveDrive000");
            await(steve, "Could not resolve track details from Spotify link. (Please ensure the playlist is public or configure Spotify API in config.yml)");
        } finally {
            SpotifyTrackResolver.initCredentials("standin-client-id", "standin-client-secret");
        }
    }

    @Test
    void resolverRules() {
        assertTrue(SpotifyTrackResolver.isSpotifyUrl("https://open.spotify.com/track/0duetTrack000000000000"));
        assertTrue(SpotifyTrackResolver.isSpotifyUrl("spotify:track:0duetTrack000000000000"));
        // The host must be open.spotify.com itself. A longer host that only begins with it is
        // rejected, and so is plain text starting with spotify.
        assertFalse(SpotifyTrackResolver.isSpotifyUrl("https://open.spotify.com.example.org/track/x"));
        assertFalse(SpotifyTrackResolver.isSpotifyUrl("spotify duet"));

        // A track link still resolves to a ResolvedPlaylist with one entry, named after the track.
        // Artists are joined with ", ", and the search query is the title, a space, then the
        // artists.
        ResolvedPlaylist duet = SpotifyTrackResolver.resolvePlaylist("https://open.spotify.com/track/0duetTrack000000000000");
        assertEquals("Duet", duet.name);
        assertEquals(1, duet.tracks.size());
        assertEquals("Quiet Keys, Retro Pilot", duet.tracks.get(0).artist);
        assertEquals("Duet Quiet Keys, Retro Pilot", duet.tracks.get(0).searchQuery);
        // Album links are not handled and give null.
        assertNull(SpotifyTrackResolver.resolvePlaylist("https://open.spotify.com/album/0duetTrack000000000000"));

        // A private playlist gives an object flagged as restricted that carries the API's reason.
        // A rejected secret, shown below, gives null instead.
        ResolvedPlaylist refused = SpotifyTrackResolver.resolvePlaylist("spotify:playlist:0private0000000000000");
        assertTrue(refused.isRestrictedOrPrivate);
        assertEquals("Resource not found", refused.errorReason);

        SpotifyTrackResolver.initCredentials("standin-client-id", "wrong-secret");
        try {
            assertNull(SpotifyTrackResolver.resolvePlaylist("spotify:playlist:0standinFavourites0000"));
        } finally {
            SpotifyTrackResolver.initCredentials("standin-client-id", "standin-client-secret");
        }
    }
}
