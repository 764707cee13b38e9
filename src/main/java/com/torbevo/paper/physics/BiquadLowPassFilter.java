/*
 * Applies a second-order low-pass filter in place to 16-bit PCM. It keeps two state values between
 * calls, so consecutive buffers of one stream are filtered continuously. Coefficients are
 * recomputed only when the cutoff changes, and near the top of the range the filter is bypassed.
 */
package com.torbevo.paper.physics;

public class BiquadLowPassFilter {

    private final double sampleRate;
    private double cutoffFreq = 20000.0;
    private double q = 0.7071; // Butterworth 2nd-order response

    // Coefficients
    private double a0, a1, a2;
    /**
     * a0 to a2 above hold the normalized feedforward terms, and b1 and b2 the normalized feedback
     * terms, as process uses them.
     */
    private double b1, b2;

    // State memory (feedback/feedforward)
    private double z1 = 0.0;
    private double z2 = 0.0;

    public BiquadLowPassFilter(double sampleRate) {
        this.sampleRate = sampleRate;
        updateCoefficients();
    }

    public void setCutoff(double freqHz) {
        double clamped = Math.max(100.0, Math.min(20000.0, freqHz));
        // Skips requests within 10 Hz of the current cutoff. At 1000 Hz, asking for 1005 changes
        // nothing, and asking for 50 is clamped to 100.
        if (Math.abs(clamped - this.cutoffFreq) > 10.0) {
            this.cutoffFreq = clamped;
            updateCoefficients();
        }
    }

    private void updateCoefficients() {
        double omega = 2.0 * Math.PI * cutoffFreq / sampleRate;
        double sinOmega = Math.sin(omega);
        double cosOmega = Math.cos(omega);
        double alpha = sinOmega / (2.0 * q);

        double b0 = (1.0 - cosOmega) / 2.0;
        double b1Val = 1.0 - cosOmega;
        double b2Val = (1.0 - cosOmega) / 2.0;
        double a0Val = 1.0 + alpha;
        double a1Val = -2.0 * cosOmega;
        double a2Val = 1.0 - alpha;

        // Normalize coefficients by a0
        this.a0 = b0 / a0Val;
        this.a1 = b1Val / a0Val;
        this.a2 = b2Val / a0Val;
        this.b1 = a1Val / a0Val;
        this.b2 = a2Val / a0Val;
    }

    public void process(short[] samples) {
        // A new filter starts at 20000 Hz, so it passes audio untouched until setCutoff goes below
        // 19500; z1 and z2 do not advance while it is bypassed.
        if (cutoffFreq >= 19500.0) {
            return; // Skip processing if cutoff is effectively open
        }

        for (int i = 0; i < samples.length; i++) {
            double input = samples[i];

            // Transposed Direct Form II implementation
            double output = (a0 * input) + z1;
            z1 = (a1 * input) - (b1 * output) + z2;
            z2 = (a2 * input) - (b2 * output);

            // Clamp exactly to short boundaries
            if (output > 32767.0) {
                output = 32767.0;
            } else if (output < -32768.0) {
                output = -32768.0;
            }

            samples[i] = (short) output;
        }
    }

    public void reset() {
        z1 = 0.0;
        z2 = 0.0;
    }
}
