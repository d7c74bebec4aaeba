/*
 * Keeps per-track state in a WeakHashMap keyed by AudioTrack, so an entry can be dropped once its
 * track is no longer referenced. It also keeps one shared silence buffer that only grows. before()
 * is meant to run ahead of writes to a track: the first call for a track only records its underrun
 * count, and later calls act only when that count has changed.
 */
package app.velrerel;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.WeakHashMap;

/** After a fresh underrun on an AudioTrack, writes a short block of silence into it,
 *  at most once per 1.5 s per track. */
public final class Smooth {
    private Smooth() {
    }

    /** Per track: [0] last seen underrun count, [1] time of the last fix. */
    private static final WeakHashMap<AudioTrack, long[]> state = new WeakHashMap<>();
    /**
     * Shared zero buffer, reused across tracks and grown under the state lock.
     */
    private static float[] silence = new float[0];
    /**
     * Number of silence writes made so far; volatile so other threads can read it.
     */
    private static volatile int fixes;

    public static int getFixes() {
        return fixes;
    }

    public static void before(AudioTrack t) {
        if (t == null) {
            return;
        }
        try {
            long[] st;
            synchronized (state) {
                st = state.get(t);
                if (st == null) {
                    // On the first call for a track, only its current underrun count is recorded,
                    // so earlier underruns are not acted on.
                    state.put(t, st = new long[]{t.getUnderrunCount(), 0});
                    return;
                }
            }
            long u = t.getUnderrunCount();
            if (u == st[0]) {
                return;
            }
            // The new count is stored before the rate check, so an underrun inside the 1.5 s
            // window is consumed without a write.
            st[0] = u;
            long now = SystemClock.elapsedRealtime();
            if (now - st[1] < 1500) {
                return;
            }
            st[1] = now;
            int ch = Math.max(1, t.getChannelCount());
            // Silence length in frames is 40% of the buffer capped at 50 ms, then raised to at
            // least 25 ms; e.g. 48 kHz with a 1920-frame buffer gives min(768, 2400) = 768, then
            // max(768, 1200) = 1200.
            int n = Math.min((int) (t.getBufferSizeInFrames() * 0.4), t.getSampleRate() / 20);
            n = Math.max(n, t.getSampleRate() / 40);
            // need counts samples across all channels, since the float write takes interleaved
            // samples.
            int need = n * ch;
            float[] sil;
            synchronized (state) {
                if (silence.length < need) {
                    silence = new float[need];
                }
                sil = silence;
            }
            t.write(sil, 0, need, AudioTrack.WRITE_BLOCKING);
            // Reading the count again after the write keeps an underrun that happened during it
            // from setting off the next call.
            st[0] = t.getUnderrunCount();
            fixes++;
        } catch (Throwable ignored) {
        }
    }
}
