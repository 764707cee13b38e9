// Stand-in for Simple Voice Chat's Position.
package de.maxhenkel.voicechat.api;

public class Position {
    private final double x;
    private final double y;
    private final double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
