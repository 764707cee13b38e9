/*
 * Boots a separate server with the voicechat system property set to off, so the plugin enables
 * without the Simple Voice Chat service. Checks the warning logged at enable and that no server
 * API is held. Also checks that both playing commands reply "not ready" and that the music command
 * still has an executor.
 */
package com.torbevo.paper;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class VoiceChatAbsentTest {
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static final Logger pluginLogger = Logger.getLogger("SimpleMusic");
    private static StandInServer host;

    @BeforeAll
    static void bootWithoutVoiceChat() throws Exception {
        // Attached before boot, so the warning logged during enable is captured as level plus
        // message.
        pluginLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        System.setProperty("voicechat", "off");
        host = StandInServer.boot();
    }

    @AfterAll
    static void shutdown() {
        host.run("stop");
    }

    @Test
    void warnsAtEnableAndPlayingAnswersNotReady() {
        assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING Simple Voice Chat service was not found")), log.toString());
        assertNull(PaperVoicechatPlugin.getServerApi());
        host.run("/play x");
        host.run("/music follow x");
        // Exactly two such replies are expected, one from /play and one from /music follow.
        assertTrue(host.player().getMessages().stream().filter(m -> m.equals("[SimpleMusic] Simple Voice Chat is not ready yet on the server.")).count() == 2);
        assertNotNull(host.server.getPluginCommand("music").getExecutor());
    }
}
