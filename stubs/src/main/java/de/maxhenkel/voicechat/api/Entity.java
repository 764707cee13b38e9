// Stand-in for Simple Voice Chat's Entity: wraps the server's entity.
package de.maxhenkel.voicechat.api;

public class Entity {
    private final Object entity;

    public Entity(Object entity) {
        this.entity = entity;
    }
}
