/*
 * Holds an immutable snapshot of a room's acoustic measurements, together with a SpaceType
 * category that carries a display name and a default reverberation. Only reverberation is
 * range-checked; the other values are stored exactly as given.
 */
package com.torbevo.paper.physics;

public class AcousticProfile {

    public enum SpaceType {
        OPEN_AIR("Open Outdoors", 0.05),
        SMALL_ROOM("Small Enclosed Room", 0.25),
        MEDIUM_ROOM("Medium Room / House", 0.40),
        GRAND_HALL("Grand Hall / Palace", 0.70),
        CATHEDRAL("Cathedral / Vast Chamber", 0.85),
        CAVE("Subterranean Cave", 0.90),
        RAVINE("Canyon / Deep Ravine", 0.80);

        private final String displayName;
        /**
         * Ranges from 0.05 to 0.90 across the seven categories; the profile constructor does not
         * read it.
         */
        private final double defaultReverb;

        SpaceType(String displayName, double defaultReverb) {
            this.displayName = displayName;
            this.defaultReverb = defaultReverb;
        }

        public String getDisplayName() {
            return displayName;
        }

        public double getDefaultReverb() {
            return defaultReverb;
        }
    }

    private final SpaceType spaceType;
    private final double enclosureFactor;
    private final double averageWallDistance;
    private final double reverberation;

    public AcousticProfile(SpaceType spaceType, double enclosureFactor, double averageWallDistance, double reverberation) {
        this.spaceType = spaceType;
        this.enclosureFactor = enclosureFactor;
        this.averageWallDistance = averageWallDistance;
        // Clamped into 0 to 1, so a computed 1.3 is stored as 1.0 and -0.2 as 0.0; printed as a
        // percent, it never exceeds 100%.
        this.reverberation = Math.max(0.0, Math.min(1.0, reverberation));
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public double getEnclosureFactor() {
        return enclosureFactor;
    }

    public double getAverageWallDistance() {
        return averageWallDistance;
    }

    public double getReverberation() {
        return reverberation;
    }

    @Override
    public String toString() {
        return String.format("%s (Enclosure: %.0f%%, Avg Dist: %.1fm, Reverb: %.0f%%)",
                spaceType.getDisplayName(), enclosureFactor * 100, averageWallDistance, reverberation * 100);
    }
}
