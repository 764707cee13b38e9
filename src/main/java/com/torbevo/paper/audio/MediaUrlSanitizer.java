package com.torbevo.paper.audio;

public class MediaUrlSanitizer {

    private static final String[] SEARCH_PREFIXES = {"ytsearch:", "ytmsearch:", "scsearch:"};

    /**
     * Trims the input. An http(s) link stays a link; any other text without a search prefix
     * becomes a YouTube search, so that it loads when it is queued.
     */
    public static String sanitizeAudioUrlOrQuery(String input) {
        String trimmed = input == null ? "" : input.trim();
        String lower = trimmed.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return trimmed;
        }
        for (String prefix : SEARCH_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return trimmed;
            }
        }
        return "ytsearch:" + trimmed;
    }
}
