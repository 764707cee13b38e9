// Stand-in for Simple Voice Chat's Position.
package de.maxhenkel.voicechat.api;

public class Position {
    public Position(double x, double y, double z) {
    }
}
