// Stand-in for Bukkit's Particle: the kinds the plug-in spawns.
package org.bukkit;

public enum Particle {
    NOTE, DUST;

    public static class DustOptions {
        private final Color color;

        public DustOptions(Color color, float size) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }
}
