// Stand-in for the YouTube source's client type.
package dev.lavalink.youtube.clients.skeleton;

public interface Client {
}
