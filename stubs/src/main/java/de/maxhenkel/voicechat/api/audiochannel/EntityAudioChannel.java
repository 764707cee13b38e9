// Stand-in for Simple Voice Chat's EntityAudioChannel.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Entity;

public class EntityAudioChannel extends AudioChannel {
    public EntityAudioChannel(UUID id, Entity entity) {
        super(id);
    }
}
