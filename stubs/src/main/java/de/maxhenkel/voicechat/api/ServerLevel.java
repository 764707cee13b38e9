// Stand-in for Simple Voice Chat's ServerLevel: wraps the server's world.
package de.maxhenkel.voicechat.api;

public class ServerLevel {
    public ServerLevel(Object serverLevel) {
    }
}
