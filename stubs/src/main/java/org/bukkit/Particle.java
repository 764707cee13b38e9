// Stand-in for Bukkit's Particle: the kinds the plug-in spawns.
package org.bukkit;

public enum Particle {
    NOTE, DUST;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }
    }
}
