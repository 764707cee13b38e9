// Stand-in for the YouTube source's Android VR client.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.Client;

public class AndroidVr implements Client {
}
