package com.torbevo.paper;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

/**
 * Registered with Simple Voice Chat at enable. The server API stays null until voice chat reports
 * that its server has started.
 */
public class PaperVoicechatPlugin implements VoicechatPlugin {

    private static volatile VoicechatServerApi serverApi;

    @Override
    public String getPluginId() {
        return "simplemusic";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> serverApi = event.getVoicechat());
    }

    public static VoicechatServerApi getServerApi() {
        return serverApi;
    }
}
