// Stand-in for Simple Voice Chat's VoicechatServerStartedEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStartedEvent implements Event {
    private final VoicechatServerApi api;

    public VoicechatServerStartedEvent(VoicechatServerApi api) {
        this.api = api;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }
}
