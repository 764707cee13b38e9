// Stand-in for Simple Voice Chat's server API: channels and audio players that record what they play.
package de.maxhenkel.voicechat.api;

import java.io.File;
import java.util.UUID;
import java.util.function.Supplier;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class VoicechatServerApi {
    private final File recordingFolder;

    public VoicechatServerApi(File recordingFolder) {
        this.recordingFolder = recordingFolder;
    }

    public Position createPosition(double x, double y, double z) {
        return new Position(x, y, z);
    }

    public ServerLevel fromServerLevel(Object world) {
        return new ServerLevel(world);
    }

    public Entity fromEntity(Object entity) {
        return new Entity(entity);
    }

    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
        return new LocationalAudioChannel(channelId, level, position);
    }

    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return new EntityAudioChannel(channelId, entity);
    }

    public OpusEncoder createEncoder() {
        return new OpusEncoder();
    }

    /**
     * Ignores the encoder: frames go to a .pcm file per channel instead of being Opus-encoded and
     * sent to nearby players as in Simple Voice Chat.
     */
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audioSupplier) {
        return new AudioPlayer(new File(recordingFolder, channel.getId() + ".pcm"), audioSupplier);
    }
}
