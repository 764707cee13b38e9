// Stand-in for Simple Voice Chat's LocationalAudioChannel.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;

public class LocationalAudioChannel extends AudioChannel {
    /**
     * The level and position are ignored, so no location is kept.
     */
    public LocationalAudioChannel(UUID id, ServerLevel level, Position position) {
        super(id);
    }
}
