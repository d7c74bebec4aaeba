/*
 * Per-band dynamics for four bands: frame turns each band's peak level into a linear gain using a
 * soft-knee compressor, an optional ceiling limiter and a post gain. set copies in the corner
 * parameters, clamping them and turning times into per-hop coefficients. frame must then run once
 * per 256-sample hop, because hop and glide assume that step. gains() returns the same array that
 * frame updates, and that gain also feeds back into the next call's level estimate.
 */
package app.velrerel;

public final class HpDyn {
    /**
     * Offset added to every peak before it is compared with the threshold and the ceiling.
     */
    private static final double CAL = 28.9;
    private final double hop;
    private final double glide;
    private final boolean[] compOn = new boolean[4];
    private final boolean[] limitOn = new boolean[4];
    private final double[] threshold = new double[4];
    private final double[] ratio = new double[4];
    private final double[] ceiling = new double[4];
    private final double[] attack = new double[4];
    private final double[] release = new double[4];
    private final double[] postGain = new double[4];
    private final double[] gainReduction = new double[4];
    private final double[] envelope = {1.0, 1.0, 1.0, 1.0};
    private final double[] gain = {1.0, 1.0, 1.0, 1.0};

    private HpDyn(double sampleRate) {
        // Seconds per 256-sample hop, e.g. 256/48000 ≈ 5.3 ms.
        this.hop = 256.0 / sampleRate;
        // One-pole coefficient per hop with a 90 ms time constant, used to smooth the applied
        // gain.
        this.glide = 1.0 - Math.exp(-256.0 / (sampleRate * 0.09));
        for (int band = 0; band < 4; band++) {
            // Defaults until set runs; a ratio of 1 gives no compression.
            ratio[band] = 1.0;
            attack[band] = 1.0;
            release[band] = 0.1;
        }
    }

    public static HpDyn create(double sampleRate) {
        return new HpDyn(sampleRate);
    }

    public double[] gains() {
        // Returns the live array, not a copy; every frame call overwrites it.
        return gain;
    }

    public void set(Params params) {
        try {
            Corner[] corners = params.getHpCorners();
            for (int band = 0; band < 4; band++) {
                Corner corner = corners[band];
                compOn[band] = corner.getCOn();
                threshold[band] = corner.getCThr();
                // Ratio is floored at 1, post gain is limited to 0..12 dB and applies only while
                // the compressor is on, and the ceiling is limited to -24..0.
                ratio[band] = Math.max(1.0, corner.getCRat());
                postGain[band] = corner.getCOn() ? Math.max(0.0, Math.min(12.0, corner.getCPost())) : 0.0;
                limitOn[band] = corner.getLOn();
                ceiling[band] = Math.max(-24.0, Math.min(0.0, corner.getLCeil()));
                // Attack is floored at 5 ms and release at 20 ms, then converted as 1 -
                // exp(-hop/t); e.g. 10 ms at 48 kHz gives about 0.41 per hop.
                attack[band] = 1.0 - Math.exp(-hop / (Math.max(5.0, corner.getCAtt()) * 0.001));
                release[band] = 1.0 - Math.exp(-hop / (Math.max(20.0, corner.getCRel()) * 0.001));
            }
        } catch (Throwable ignored) {
        }
    }

    public void frame(double[] peaks, double[] gainsOut) {
        for (int band = 0; band < 4; band++) {
            // Smooths the previous output gain and removes it in dB, so level estimates the peak
            // without this stage's own gain.
            double smoothedGain = envelope[band] += (gain[band] - envelope[band]) * glide;
            double wanted = 0.0;
            // Peaks at or below -110 are treated as silence and ask for no reduction.
            if ((compOn[band] || limitOn[band]) && peaks[band] > -110.0) {
                double level = peaks[band] + CAL - 20.0 * Math.log10(Math.max(1e-6, smoothedGain));
                if (compOn[band]) {
                    double over = level - threshold[band];
                    double reductionPerDb = 1.0 - 1.0 / ratio[band];
                    // Soft knee 6 dB wide. E.g. ratio 4 (0.75 per dB) and 1 dB under the threshold
                    // gives knee 2 and wanted -0.75*4/12 = -0.25 dB. At exactly 3 dB over, both
                    // branches give -2.25 dB, so the curve joins without a step.
                    if (over >= 3.0) {
                        wanted = -over * reductionPerDb;
                    } else if (over > -3.0) {
                        double knee = over + 3.0;
                        wanted = -reductionPerDb * knee * knee / 12.0;
                    }
                }
                // The limiter adds whatever extra reduction brings the result down to exactly the
                // ceiling.
                if (limitOn[band] && level + wanted > ceiling[band]) {
                    wanted -= level + wanted - ceiling[band];
                }
            }
            // Moving toward more reduction uses the attack coefficient; moving back toward zero
            // uses the release coefficient.
            gainReduction[band] += (wanted - gainReduction[band]) * (wanted < gainReduction[band] ? attack[band] : release[band]);
            // Snaps a tiny leftover reduction to exactly 0 dB.
            if (gainReduction[band] > -0.005) {
                gainReduction[band] = 0.0;
            }
            // E.g. -6 dB reduction with +3 dB post gain gives 10^(-3/20) ≈ 0.708.
            gain[band] = Math.pow(10.0, (gainReduction[band] + postGain[band]) / 20.0);
            gainsOut[band] = gain[band];
        }
    }
}
