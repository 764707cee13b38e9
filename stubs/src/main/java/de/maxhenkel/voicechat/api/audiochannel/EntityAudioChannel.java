// Stand-in for Simple Voice Chat's EntityAudioChannel.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Entity;

public class EntityAudioChannel extends AudioChannel {
    private final Entity entity;

    public EntityAudioChannel(UUID id, Entity entity) {
        super(id);
        this.entity = entity;
    }
}
