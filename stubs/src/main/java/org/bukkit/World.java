// Stand-in for Bukkit's World: one flat world, GRASS_BLOCK at y 63 over STONE, air above, with blocks set by fill.
package org.bukkit;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Map<String, Material> placed = new ConcurrentHashMap<>();
    private final Map<String, Integer> particles = new TreeMap<>();

    public World(String name) {
        this.name = name;
    }

    public Material getType(int x, int y, int z) {
        Material m = placed.get(x + "," + y + "," + z);
        if (m != null) return m;
        return y > 63 ? Material.AIR : (y == 63 ? Material.GRASS_BLOCK : Material.STONE);
    }

    public void setType(int x, int y, int z, Material m) {
        placed.put(x + "," + y + "," + z, m);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public int getHighestBlockYAt(int x, int z) {
        int highest = 63;
        for (Map.Entry<String, Material> e : placed.entrySet()) {
            String[] p = e.getKey().split(",");
            if (Integer.parseInt(p[0]) == x && Integer.parseInt(p[2]) == z && !e.getValue().isAir()) {
                highest = Math.max(highest, Integer.parseInt(p[1]));
            }
        }
        return highest;
    }

    /**
     * Only tallies the count by kind and dust colour for takeParticles; Bukkit sends the particles
     * to nearby players.
     */
    public <T> void spawnParticle(Particle particle, Location loc, int count, T data) {
        String kind = particle.name() + (data instanceof Particle.DustOptions d ? " " + d.getColor() : "");
        synchronized (particles) {
            particles.merge(kind, count, Integer::sum);
        }
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // The offsets and extra are dropped; only the count is tallied.
        spawnParticle(particle, new Location(this, x, y, z), count, null);
    }

    /** Particle counts by kind since the last call. */
    public Map<String, Integer> takeParticles() {
        synchronized (particles) {
            Map<String, Integer> copy = new TreeMap<>(particles);
            particles.clear();
            return copy;
        }
    }
}
