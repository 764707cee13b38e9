// Stand-in for the Spotify accounts service, the Spotify Web API and YouTube's oEmbed endpoint, answering from
// the catalogue on a free loopback port; points the resolvers' settings at itself.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class WebServices {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String token = UUID.randomUUID().toString();
    private final HttpServer server;

    private WebServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/token", this::token);
        server.createContext("/v1/", this::spotify);
        server.createContext("/oembed", this::oembed);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("spotify.accounts-url", base);
        System.setProperty("spotify.api-url", base);
        System.setProperty("youtube.oembed-url", base + "/oembed");
    }

    public static WebServices start() throws IOException {
        return new WebServices();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        Catalog catalog = Catalog.get();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (catalog.spotifyClientId() + ":" + catalog.spotifyClientSecret()).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !body.contains("grant_type=client_credentials")
                || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, JSON.createObjectNode().put("error", "invalid_client"));
            return;
        }
        // expires_in says 3600 seconds, but this one token stays valid for the server's whole
        // life, unlike a real Spotify token.
        send(ex, 200, JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
    }

    private void spotify(HttpExchange ex) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            error(ex, 401, "No token provided");
            return;
        }
        String[] path = ex.getRequestURI().getPath().split("/");
        Catalog catalog = Catalog.get();
        JsonNode found = path.length == 4 && path[2].equals("tracks") ? catalog.spotifyTrack(path[3])
                : path.length == 4 && path[2].equals("playlists") ? catalog.spotifyPlaylist(path[3]) : null;
        if (found == null) {
            error(ex, 404, "Resource not found");
        } else if (path[2].equals("tracks")) {
            send(ex, 200, trackObject(found));
        } else {
            // Real Spotify pages playlist tracks, at most a hundred per page with a next link;
            // here every track comes in one page with no next.
            ObjectNode playlist = JSON.createObjectNode().put("id", path[3]).put("name", found.path("name").asText());
            ArrayNode items = playlist.putObject("tracks").put("total", found.path("tracks").size()).putArray("items");
            for (JsonNode id : found.path("tracks")) {
                items.addObject().set("track", trackObject(catalog.spotifyTrack(id.asText())));
            }
            send(ex, 200, playlist);
        }
    }

    private ObjectNode trackObject(JsonNode track) {
        // Holds only id, name and artist names, whereas a real Spotify track object carries many
        // more fields, such as album and duration.
        ObjectNode t = JSON.createObjectNode().put("id", track.path("id").asText()).put("name", track.path("name").asText());
        ArrayNode artists = t.putArray("artists");
        for (JsonNode a : track.path("artists")) {
            artists.addObject().put("name", a.asText());
        }
        return t;
    }

    private void oembed(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        JsonNode video = null;
        for (String param : query.split("&")) {
            if (param.startsWith("url=")) {
                String id = Catalog.videoIdIn(URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8));
                video = id != null ? Catalog.get().video(id) : null;
            }
        }
        if (video == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, 200, JSON.createObjectNode().put("title", video.path("title").asText()).put("author_name", video.path("author").asText()));
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("status", status).put("message", message);
        send(ex, status, body);
    }

    private void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
