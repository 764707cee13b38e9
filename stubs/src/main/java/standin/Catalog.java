// The stand-ins' catalogue: stubs/catalog.json (or -Dstubs.catalog=PATH), audio files relative to it.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Catalog {
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})");
    private static Catalog instance;

    private final File folder;
    private final JsonNode root;

    private Catalog(File file) throws IOException {
        this.folder = file.getAbsoluteFile().getParentFile();
        this.root = new ObjectMapper().readTree(file);
    }

    public static synchronized Catalog get() {
        if (instance == null) {
            try {
                instance = new Catalog(new File(System.getProperty("stubs.catalog", "stubs/catalog.json")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public String spotifyClientId() {
        return root.path("spotify").path("clientId").asText();
    }

    public String spotifyClientSecret() {
        return root.path("spotify").path("clientSecret").asText();
    }

    /** The video id in a watch, youtu.be or shorts link, or null. */
    public static String videoIdIn(String url) {
        Matcher m = VIDEO_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    public JsonNode video(String id) {
        return find("videos", id);
    }

    public JsonNode playlist(String id) {
        return find("playlists", id);
    }

    public JsonNode spotifyTrack(String id) {
        return find("spotifyTracks", id);
    }

    public JsonNode spotifyPlaylist(String id) {
        return find("spotifyPlaylists", id);
    }

    public File audioFile(JsonNode video) {
        return new File(folder, video.path("file").asText());
    }

    /** The videos whose title and author hold every word, case ignored. */
    public List<JsonNode> search(String words) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode v : root.path("videos")) {
            String text = (v.path("title").asText() + " " + v.path("author").asText()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                all &= text.contains(w);
            }
            if (all) found.add(v);
        }
        return found;
    }

    private JsonNode find(String list, String id) {
        for (JsonNode n : root.path(list)) {
            if (n.path("id").asText().equals(id)) return n;
        }
        return null;
    }
}
