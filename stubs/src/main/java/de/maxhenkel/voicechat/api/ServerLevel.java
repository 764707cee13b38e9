// Stand-in for Simple Voice Chat's ServerLevel: wraps the server's world.
package de.maxhenkel.voicechat.api;

public class ServerLevel {
    private final Object serverLevel;

    public ServerLevel(Object serverLevel) {
        this.serverLevel = serverLevel;
    }
}
