// Stand-in for Simple Voice Chat's Bukkit service: a registered plug-in gets its events registered, then the server-started event.
package de.maxhenkel.voicechat.api;

import java.io.File;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

public class BukkitVoicechatService {
    private final VoicechatServerApi api;

    public BukkitVoicechatService(File recordingFolder) {
        this.api = new VoicechatServerApi(recordingFolder);
    }

    @SuppressWarnings("unchecked")
    public void registerPlugin(VoicechatPlugin plugin) {
        VoicechatServerStartedEvent started = new VoicechatServerStartedEvent(api);
        plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                if (eventClass.isInstance(started)) {
                    ((Consumer<Event>) onEvent).accept(started);
                }
            }
        });
    }
}
