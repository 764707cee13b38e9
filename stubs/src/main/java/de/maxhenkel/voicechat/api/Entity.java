// Stand-in for Simple Voice Chat's Entity: wraps the server's entity.
package de.maxhenkel.voicechat.api;

public class Entity {
    public Entity(Object entity) {
    }
}
