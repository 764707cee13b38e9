/*
 * Adds reverberation to 16-bit PCM in place. Each sample is scaled to a float, run through eight
 * parallel comb filters whose outputs are summed, then through four allpass filters in series, and
 * mixed back with the dry signal. Room size sets every comb's feedback, and damping sets how
 * strongly each comb smooths what it feeds back. Wet and dry affect only the final mix. All delay
 * lines persist between calls, so successive buffers continue the same tail.
 */
package com.torbevo.paper.physics;

public class FreeverbReverbDsp {

    /**
     * Delay lengths in samples, used directly as each filter's buffer size.
     */
    private static final int[] COMB_TUNINGS = {1217, 1294, 1406, 1530, 1618, 1728, 1805, 1916};
    private static final int[] ALLPASS_TUNINGS = {245, 371, 480, 606};

    private static class CombFilter {
        private final float[] buffer;
        private int bufferIndex = 0;
        private float filterStore = 0f;
        private float feedback = 0.8f;
        private float damp1 = 0.5f;
        private float damp2 = 0.5f;

        public CombFilter(int size) {
            this.buffer = new float[size];
        }

        public void setDamp(float val) {
            this.damp1 = val;
            this.damp2 = 1.0f - val;
        }

        public void setFeedback(float val) {
            this.feedback = val;
        }

        /**
         * Returns the sample written buffer.length calls ago, then stores the input plus a damped,
         * feedback-scaled copy of that output. filterStore is a one-pole smoother, and a higher
         * damp1 keeps more of its previous value.
         */
        public float process(float input) {
            float output = buffer[bufferIndex];
            filterStore = (output * damp2) + (filterStore * damp1);
            buffer[bufferIndex] = input + (filterStore * feedback);
            bufferIndex = (bufferIndex + 1) % buffer.length;
            return output;
        }

        public void reset() {
            filterStore = 0f;
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0f;
            }
        }
    }

    private static class AllpassFilter {
        private final float[] buffer;
        private int bufferIndex = 0;
        private float feedback = 0.5f;

        public AllpassFilter(int size) {
            this.buffer = new float[size];
        }

        public void setFeedback(float val) {
            this.feedback = val;
        }

        public float process(float input) {
            float bufOut = buffer[bufferIndex];
            float output = -input + bufOut;
            buffer[bufferIndex] = input + (bufOut * feedback);
            bufferIndex = (bufferIndex + 1) % buffer.length;
            return output;
        }

        public void reset() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0f;
            }
        }
    }

    private final CombFilter[] combFilters = new CombFilter[COMB_TUNINGS.length];
    private final AllpassFilter[] allpassFilters = new AllpassFilter[ALLPASS_TUNINGS.length];

    private float roomSize = 0.5f;
    private float damping = 0.5f;
    private float wet = 0.3f;
    private float dry = 0.85f;

    public FreeverbReverbDsp() {
        for (int i = 0; i < COMB_TUNINGS.length; i++) {
            combFilters[i] = new CombFilter(COMB_TUNINGS[i]);
        }
        for (int i = 0; i < ALLPASS_TUNINGS.length; i++) {
            allpassFilters[i] = new AllpassFilter(ALLPASS_TUNINGS[i]);
        }
        updateParameters();
    }

    public void setRoomSize(float value) {
        // Capped at 0.98 because it becomes the comb feedback, and a gain below 1 lets echoes
        // decay instead of building up.
        this.roomSize = Math.max(0f, Math.min(0.98f, value));
        updateParameters();
    }

    public void setDamping(float value) {
        this.damping = Math.max(0f, Math.min(1f, value));
        updateParameters();
    }

    public void setWet(float value) {
        this.wet = Math.max(0f, Math.min(1f, value));
    }

    public void setDry(float value) {
        this.dry = Math.max(0f, Math.min(1f, value));
    }

    private void updateParameters() {
        for (CombFilter comb : combFilters) {
            comb.setFeedback(roomSize);
            comb.setDamp(damping);
        }
    }

    public void process(short[] samples) {
        // Returns before touching the filters, so their delay lines keep whatever the last
        // processed buffer left.
        if (wet <= 0.005f) {
            return; // Skip reverb when reverberation is turned off
        }

        for (int i = 0; i < samples.length; i++) {
            // Scales into [-1, 1): 16384 becomes 0.5. With dry at 0.85 its direct share is 0.425,
            // while the comb and allpass sum is scaled by wet times 0.28.
            float input = samples[i] / 32768.0f;

            float out = 0f;
            for (CombFilter comb : combFilters) {
                out += comb.process(input);
            }

            for (AllpassFilter allpass : allpassFilters) {
                out = allpass.process(out);
            }

            // Output summation
            float finalSample = (input * dry) + (out * wet * 0.28f);

            // Hard clip to just below full scale
            if (finalSample > 0.999f) {
                finalSample = 0.999f;
            } else if (finalSample < -0.999f) {
                finalSample = -0.999f;
            }

            // Clipping to ±0.999 before multiplying by 32767 keeps the cast inside the short
            // range, so the largest output is 32734.
            samples[i] = (short) (finalSample * 32767.0f);
        }
    }

    public void reset() {
        for (CombFilter comb : combFilters) {
            comb.reset();
        }
        for (AllpassFilter allpass : allpassFilters) {
            allpass.reset();
        }
    }
}
