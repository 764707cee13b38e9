package com.torbevo.paper.physics;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Process-wide singleton. The debug set is concurrent, so toggles and checks may run on different
 * threads.
 */
public class SoundPhysicsEngine {

    private static final SoundPhysicsEngine INSTANCE = new SoundPhysicsEngine();

    private boolean enabled = true;
    private final Set<UUID> debugPlayers = ConcurrentHashMap.newKeySet();

    private SoundPhysicsEngine() {
    }

    public static SoundPhysicsEngine getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the new state: true if debug tracing is now on for this player.
     */
    public boolean toggleDebug(UUID playerUuid) {
        if (debugPlayers.contains(playerUuid)) {
            debugPlayers.remove(playerUuid);
            return false;
        } else {
            debugPlayers.add(playerUuid);
            return true;
        }
    }

    public boolean isDebug(UUID playerUuid) {
        return debugPlayers.contains(playerUuid);
    }

    /**
     * Casts step-rays from the music source location to the player listener head to compute
     * transmission absorption based on block type composition.
     *
     * @param source Source location of the sound
     * @param listener Player listener
     * @return Acoustic transmission factor from 0.0 (heavily occluded) to 1.0 (clear, uninterrupted);
     *         0.0 if the source has no world or is in another world, 1.0 if disabled or an argument is null
     */
    public double calculateOcclusion(Location source, Player listener) {
        if (!enabled || source == null || listener == null) {
            return 1.0;
        }

        World world = source.getWorld();
        // A different world counts as fully occluded (0.0), while a disabled engine or a null
        // argument counts as clear (1.0).
        if (world == null || !world.equals(listener.getWorld())) {
            return 0.0;
        }

        Location target = listener.getEyeLocation();
        double distance = source.distance(target);
        // Below half a block nothing is sampled. This also avoids normalizing a near-zero vector.
        if (distance < 0.5) {
            return 1.0;
        }

        Vector dir = target.toVector().subtract(source.toVector()).normalize();
        double stepSize = 0.5;
        double transmission = 1.0;

        // Keep track of unique blocks to prevent redundant punishment of same block coordinates
        int lastBlockX = source.getBlockX();
        int lastBlockY = source.getBlockY();
        int lastBlockZ = source.getBlockZ();

        // Samples every half block but skips the last half block before the eye.
        for (double currentDist = 0.5; currentDist < distance - 0.5; currentDist += stepSize) {
            Location point = source.clone().add(dir.clone().multiply(currentDist));
            
            int bx = point.getBlockX();
            int by = point.getBlockY();
            int bz = point.getBlockZ();

            // Each block the ray passes through multiplies the transmission once, however many
            // samples land inside it.
            if (bx != lastBlockX || by != lastBlockY || bz != lastBlockZ) {
                lastBlockX = bx;
                lastBlockY = by;
                lastBlockZ = bz;

                Block block = world.getBlockAt(bx, by, bz);
                transmission *= BlockAcoustics.getTransmission(block);

                // Absorb threshold: if transmission drops too low, sound is effectively silent/inaudible
                if (transmission <= 0.04) {
                    transmission = 0.04;
                    break;
                }
            }

            // Visualizing particle trace if user has debug enabled
            if (debugPlayers.contains(listener.getUniqueId())) {
                // Red rises as transmission falls. For example, 0.25 gives red 191 and green 63.
                // One particle is spawned per sample, not per block.
                int red = (int) (255.0 * (1.0 - transmission));
                int green = (int) (255.0 * transmission);
                Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(red, green, 50), 0.6f);
                world.spawnParticle(Particle.DUST, point, 1, dust);
            }
        }

        return transmission;
    }

    /**
     * Ray-casts spatial geometry directions to compute room dimensions, ceiling height, and
     * enclosed spatial scale (caves, rooms, halls, cathedrals).
     *
     * @param source Sound emitter location
     * @return Acoustic Profile representing space dynamics
     */
    public AcousticProfile analyzeRoomAcoustics(Location source) {
        // The source must be non-null here, unlike in calculateOcclusion.
        World world = source.getWorld();
        if (world == null) {
            return new AcousticProfile(AcousticProfile.SpaceType.OPEN_AIR, 0.0, 32.0, 0.0);
        }

        int srcX = source.getBlockX();
        int srcY = source.getBlockY();
        int srcZ = source.getBlockZ();

        // Find ceiling height (distance straight up)
        boolean hasSolidCeiling = false;
        double ceilingDist = 32.0;
        // Searches up to 30 blocks. Leaves do not count as a ceiling, and 32 means none was found.
        for (int yOffset = 1; yOffset <= 30; yOffset++) {
            Block b = world.getBlockAt(srcX, srcY + yOffset, srcZ);
            if (b.getType().isSolid() && !b.getType().name().contains("LEAVES")) {
                hasSolidCeiling = true;
                ceilingDist = yOffset;
                break;
            }
        }

        // Highest block in this column
        int highestBlockY = world.getHighestBlockYAt(srcX, srcZ);
        
        // Open air when there is no ceiling, or when the column's highest block is at most 2 above
        // the source.
        if (!hasSolidCeiling || highestBlockY <= srcY + 2) {
            return new AcousticProfile(AcousticProfile.SpaceType.OPEN_AIR, 0.0, 32.0, 0.0);
        }

        // Raycast 6-axis rays (up, down, north, south, east, west) to compute spatial diffusion
        Vector[] directions = new Vector[]{
                new Vector(0, 1, 0),
                new Vector(0, -1, 0),
                new Vector(1, 0, 0),
                new Vector(-1, 0, 0),
                new Vector(0, 0, 1),
                new Vector(0, 0, -1)
        };

        double totalDistance = 0.0;
        int hitWalls = 0;
        double totalReflectivity = 0.0;
        int hitCount = 0;

        double maxRayDist = 32.0;

        // Each ray steps a whole block at a time up to 32. A miss adds the full 32 to the distance
        // total.
        for (Vector dir : directions) {
            double rayDist = 0.0;
            boolean hit = false;
            while (rayDist < maxRayDist) {
                rayDist += 1.0;
                Location check = source.clone().add(dir.clone().multiply(rayDist));
                Block b = world.getBlockAt(check);
                if (b.getType().isSolid()) {
                    hit = true;
                    hitWalls++;
                    totalDistance += rayDist;
                    totalReflectivity += BlockAcoustics.getReflectivity(b.getType());
                    hitCount++;
                    break;
                }
            }
            if (!hit) {
                totalDistance += maxRayDist;
            }
        }

        // Worked example: hits at 3, 3, 5 and 5 plus two misses give an enclosure of about 0.67
        // and an average distance of (16 + 64) / 6 ≈ 13.3.
        double enclosureFactor = hitWalls / 6.0;
        double avgDist = totalDistance / 6.0;
        double avgReflectivity = hitCount > 0 ? (totalReflectivity / hitCount) : 0.2;

        // Classify Acoustic Profile
        if (enclosureFactor < 0.6 && !hasSolidCeiling) {
            return new AcousticProfile(AcousticProfile.SpaceType.OPEN_AIR, 0.0, avgDist, 0.0);
        }

        AcousticProfile.SpaceType spaceType;
        double reverb;

        // Order matters. A low, reflective, roomy space is tagged CAVE before the size buckets
        // apply. GRAND_HALL takes 8 to 16 blocks and any large space that is not reflective enough
        // for CATHEDRAL.
        if (srcY < 50 && avgReflectivity > 0.75 && avgDist > 6.0) {
            spaceType = AcousticProfile.SpaceType.CAVE;
            reverb = 0.20 * avgReflectivity;
        } else if (avgDist < 4.0) {
            spaceType = AcousticProfile.SpaceType.SMALL_ROOM;
            reverb = 0.04 * avgReflectivity;
        } else if (avgDist < 8.0) {
            spaceType = AcousticProfile.SpaceType.MEDIUM_ROOM;
            reverb = 0.08 * avgReflectivity;
        } else if (avgDist > 16.0 && avgReflectivity > 0.70) {
            spaceType = AcousticProfile.SpaceType.CATHEDRAL;
            reverb = 0.18 * avgReflectivity;
        } else {
            spaceType = AcousticProfile.SpaceType.GRAND_HALL;
            reverb = 0.12 * avgReflectivity;
        }

        return new AcousticProfile(spaceType, enclosureFactor, avgDist, reverb);
    }
}
