// Stand-in for Simple Voice Chat's AudioChannel.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

public class AudioChannel {
    private final UUID id;
    private volatile float distance;

    public AudioChannel(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Only stored; unlike Simple Voice Chat, nothing limits hearing range by it.
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }
}
