package com.torbevo.paper.physics;

/**
 * Holds one low-pass filter and one reverb per instance. updateAcoustics sets their parameters and
 * processPcm applies both to the buffer, filter first, so the reverb tail is built from the
 * already muffled signal.
 */
public class SoundPhysicsDspProcessor {

    private static final double SAMPLE_RATE = 48000.0;
    private final BiquadLowPassFilter lowPassFilter;
    private final FreeverbReverbDsp reverbDsp;

    private float currentOcclusion = 1.0f;
    private float currentReverb = 0.0f;
    private double currentDistance = 0.0;

    public SoundPhysicsDspProcessor() {
        this.lowPassFilter = new BiquadLowPassFilter(SAMPLE_RATE);
        this.reverbDsp = new FreeverbReverbDsp();
    }

    public void updateAcoustics(float occlusion, AcousticProfile profile, double distance) {
        // Clamped so the cutoff below always stays between 400 Hz and 20000 Hz.
        this.currentOcclusion = Math.max(0.0f, Math.min(1.0f, occlusion));
        // The profile must be non-null. Its reverberation, already clamped to 0–1, scales the wet
        // level directly.
        this.currentReverb = (float) profile.getReverberation();
        this.currentDistance = distance;

        // Calculate low-pass filter cutoff frequency based on occlusion
        // occlusion = 1.0: cutoff = 20000 Hz (bypass/clear)
        // occlusion = 0.0: cutoff = 400 Hz (heavy lowpass muffling)
        double baseCutoff;
        // Snapping to 20000 Hz near full clarity avoids a small audible dip: the curve alone would
        // give about 18270 Hz at 0.95.
        if (currentOcclusion >= 0.95f) {
            baseCutoff = 20000.0;
        } else {
            // Non-linear mapping to simulate a natural sound diffusion
            baseCutoff = 400.0 + (Math.pow(currentOcclusion, 1.8) * 19600.0);
        }

        // Distance beyond 32 blocks lowers the cutoff further (down to 60%)
        if (distance > 32.0) {
            // Worked example: at 52 blocks the factor is 0.8. From 72 blocks on it stays at the
            // 0.6 floor.
            double distanceFactor = Math.max(0.6, 1.0 - ((distance - 32.0) / 100.0));
            baseCutoff *= distanceFactor;
        }

        this.lowPassFilter.setCutoff(baseCutoff);

        // Configure reverb based on space analysis profile
        if (profile.getSpaceType() == AcousticProfile.SpaceType.OPEN_AIR || currentReverb <= 0.001f) {
            // Open air or negligible reverb gives a dry-only signal.
            reverbDsp.setRoomSize(0.0f);
            reverbDsp.setWet(0.0f);
            reverbDsp.setDry(1.0f);
            reverbDsp.setDamping(0.9f);
        } else {
            // Scale reverb parameters based on the detected space type
            switch (profile.getSpaceType()) {
                case SMALL_ROOM:
                    reverbDsp.setRoomSize(0.2f);
                    reverbDsp.setWet(0.04f * currentReverb);
                    reverbDsp.setDry(0.98f);
                    reverbDsp.setDamping(0.6f);
                    break;
                case MEDIUM_ROOM:
                    reverbDsp.setRoomSize(0.35f);
                    reverbDsp.setWet(0.07f * currentReverb);
                    reverbDsp.setDry(0.96f);
                    reverbDsp.setDamping(0.5f);
                    break;
                case GRAND_HALL:
                case CATHEDRAL:
                    reverbDsp.setRoomSize(0.5f);
                    reverbDsp.setWet(0.12f * currentReverb);
                    reverbDsp.setDry(0.94f);
                    reverbDsp.setDamping(0.4f);
                    break;
                case CAVE:
                case RAVINE:
                    reverbDsp.setRoomSize(0.6f);
                    reverbDsp.setWet(0.15f * currentReverb);
                    reverbDsp.setDry(0.92f);
                    reverbDsp.setDamping(0.3f);
                    break;
                // Room size and damping are left unchanged here, so they keep the values from the
                // previous update.
                default:
                    reverbDsp.setWet(0.0f);
                    reverbDsp.setDry(1.0f);
                    break;
            }
        }
    }

    /**
     * Applies the calculated acoustic processing (LPF + Reverb) to the PCM sample buffer.
     *
     * @param pcmSamples 16-bit PCM samples
     */
    public void processPcm(short[] pcmSamples) {
        // A null or empty buffer is a no-op.
        if (pcmSamples == null || pcmSamples.length == 0) {
            return;
        }

        // Apply Low-Pass Filter
        lowPassFilter.process(pcmSamples);

        // Apply Reverb
        reverbDsp.process(pcmSamples);
    }

    public void reset() {
        lowPassFilter.reset();
        reverbDsp.reset();
    }

    public float getCurrentOcclusion() {
        return currentOcclusion;
    }

    public float getCurrentReverb() {
        return currentReverb;
    }
}
