// Stand-in for Bukkit's Block: one position of the stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    /**
     * Only the negation of isSolid; Bukkit tests whether the block has colliding parts.
     */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
