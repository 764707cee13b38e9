// Stand-in for the YouTube source for Lavaplayer: answers searches and links from the stand-ins' catalogue;
// the tracks are decoded by Lavaplayer's own local source from the video's audio file.
package dev.lavalink.youtube;

import com.fasterxml.jackson.databind.JsonNode;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BasicAudioPlaylist;

import dev.lavalink.youtube.clients.skeleton.Client;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Catalog;

public class YoutubeAudioSourceManager implements AudioSourceManager {
    private static final Pattern LIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)");

    private final boolean allowSearch;
    private final LocalAudioSourceManager files = new LocalAudioSourceManager();

    /**
     * The clients are ignored; the real source uses them to query YouTube.
     */
    public YoutubeAudioSourceManager(boolean allowSearch, Client... clients) {
        this.allowSearch = allowSearch;
    }

    @Override
    public String getSourceName() {
        return "youtube";
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String id = reference.identifier;
        Catalog catalog = Catalog.get();
        if (id.startsWith("ytsearch:") && allowSearch) {
            String words = id.substring("ytsearch:".length());
            List<AudioTrack> tracks = new ArrayList<>();
            for (JsonNode v : catalog.search(words)) {
                tracks.add(track(manager, v));
            }
            return tracks.isEmpty() ? AudioReference.NO_TRACK : new BasicAudioPlaylist("Search results for: " + words, tracks, null, true);
        }
        if (!id.matches("https?://([a-z]+\\.)?(youtube\\.com|youtu\\.be)/.*")) {
            return null;
        }
        String videoId = Catalog.videoIdIn(id);
        if (videoId != null) {
            JsonNode v = catalog.video(videoId);
            return v == null ? AudioReference.NO_TRACK : track(manager, v);
        }
        Matcher list = LIST_ID.matcher(id);
        JsonNode playlist = list.find() ? catalog.playlist(list.group(1)) : null;
        if (playlist == null) {
            return AudioReference.NO_TRACK;
        }
        List<AudioTrack> tracks = new ArrayList<>();
        for (JsonNode entry : playlist.path("videos")) {
            tracks.add(track(manager, catalog.video(entry.asText())));
        }
        return new BasicAudioPlaylist(playlist.path("name").asText(), tracks, null, false);
    }

    private AudioTrack track(AudioPlayerManager manager, JsonNode v) {
        String path = Catalog.get().audioFile(v).getPath();
        LocalAudioTrack file = (LocalAudioTrack) files.loadItem(manager, new AudioReference(path, null));
        AudioTrackInfo info = new AudioTrackInfo(v.path("title").asText(), v.path("author").asText(), file.getDuration(),
                path, false, "https://www.youtube.com/watch?v=" + v.path("id").asText());
        return new LocalAudioTrack(info, file.getContainerTrackFactory(), files);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        // Tracks here are never encodable, so encodeTrack writes nothing and decodeTrack gives
        // null; the real source encodes and decodes its own tracks.
        return false;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return null;
    }

    @Override
    public void shutdown() {
        files.shutdown();
    }
}
