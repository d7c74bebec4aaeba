/*
 * Runs each stereo block through one shared VolCore, using the music-stream volume in dB that a
 * background daemon thread reads every 150 ms, or sooner when volume-change or headset-plug
 * broadcasts wake it. block() starts the reader when the AudioManager or AudioTrack changes and
 * holds back each new volume reading for LAG_MS in a small queue before the core sees it. It then
 * sends the core's gain, its keepDb share and user notes to LoopVol, Procs and Params. reset() and
 * block() are synchronized on the class; the reader shares only volatile fields with them.
 */
package app.velrerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Компенсация громкости петли: системная громкость музыки читается в отдельном
 * потоке, автомат VolCore поднимает уровень сигнала в петле.
 */
public final class VolFix {

    private VolFix() {}

    private static final VolCore core = new VolCore();
    /**
     * Set once the "already lowered" note is shown, so it appears once per run unless post
     * switches on again.
     */
    private static boolean told;

    /** Сброс перед новым прогоном; состояние компенсации берётся из настроек. */
    public static synchronized void reset(LoopVol loopVol) {
        try { loopVol.reset(); } catch (Throwable ignored) {}
        boolean postRemembered;
        try {
            // Compensation is restored only when the stored value is exactly 1; any failure
            // reading settings falls back to off.
            postRemembered = Engine.INSTANCE.getP().getLoopVolPost() == 1;
        } catch (Throwable e) {
            postRemembered = false;
        }
        core.reset(postRemembered);
        // NaN in lastSeen and applied makes the next block queue the current volume, and devT = 0
        // forces readOnce to query the routed device again.
        hist.clear(); lastSeen = Double.NaN; applied = Double.NaN; told = false; devT = 0;
        // Wakes the reader so a fresh volume arrives without waiting out the 150 ms pause.
        poke();
    }

    /** Сразу прочитать громкость и запустить поток чтения. */
    public static void prime(AudioManager am, AudioTrack at) {
        try {
            if (am == null) return;
            ensureReader(am, at);
            // Reads at once so volDb is known before the first block, even if the thread has not
            // yet run.
            readOnce();
        } catch (Throwable ignored) {}
    }

    private static final Object wake = new Object();
    private static volatile AudioManager amRef;
    private static volatile AudioTrack atRef;
    private static volatile double volDb = Double.NaN;     // последняя прочитанная громкость, дБ
    private static volatile int devType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    private static volatile long devT;                      // время последнего опроса устройства вывода
    private static volatile Thread reader;

    /** Будит поток чтения громкости. */
    public static void poke() { synchronized (wake) { wake.notifyAll(); } }

    private static void readOnce() {
        AudioManager am = amRef;
        if (am == null) return;
        long now = SystemClock.elapsedRealtime();
        // The routed device is queried at most every 2000 ms; with no device reported, devType
        // keeps its last value, first the built-in speaker.
        if (now - devT > 2000) {
            devT = now;
            try {
                AudioTrack at = atRef;
                AudioDeviceInfo d = at != null ? at.getRoutedDevice() : null;
                if (d != null) devType = d.getType();
            } catch (Throwable ignored) {}
        }
        try {
            volDb = LoopVol.INSTANCE.idxDb(am, am.getStreamVolume(AudioManager.STREAM_MUSIC), devType);
            LoopVol.INSTANCE.setVolDb(volDb);
        }
        catch (Throwable ignored) {}
    }

    /** Поток опрашивает громкость каждые 150 мс или сразу по poke(). */
    private static synchronized void ensureReader(AudioManager am, AudioTrack at) {
        amRef = am; atRef = at;
        // Only one reader lives at a time; later calls just replace amRef and atRef, which
        // readOnce picks up on its next pass.
        if (reader != null && reader.isAlive()) return;
        reader = new Thread(() -> {
            BroadcastReceiver vb = null;
            try {
                    Context ctx = Engine.INSTANCE.getApp();
                    vb = new BroadcastReceiver() {
                        @Override public void onReceive(Context c, Intent i) { poke(); }
                    };
                    IntentFilter vf = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
                    vf.addAction(Intent.ACTION_HEADSET_PLUG); // смена выхода → сразу читать
                    if (Build.VERSION.SDK_INT >= 33)
                        ctx.registerReceiver(vb, vf, Context.RECEIVER_NOT_EXPORTED);
                    else ctx.registerReceiver(vb, vf);
            } catch (Throwable ignored) {
                vb = null;
            }
            try {
                while (true) {
                    readOnce();
                    synchronized (wake) {
                        // Returns after 150 ms or on poke(); an interrupt ends the loop, and
                        // finally unregisters the receiver.
                        try { wake.wait(150); } catch (InterruptedException e) { return; }
                    }
                }
            } finally {
                if (vb != null) try {
                    Engine.INSTANCE.getApp().unregisterReceiver(vb);
                } catch (Throwable ignored) {}
            }
        }, "cs-vol");
        reader.setDaemon(true); reader.setPriority(Thread.NORM_PRIORITY - 1);
        reader.start();
    }

    private static final long LAG_MS = 140;

    // Изменения громкости передаются автомату с задержкой LAG_MS.
    private static final ArrayDeque<double[]> hist = new ArrayDeque<>();
    private static double lastSeen = Double.NaN;
    private static double applied = Double.NaN;

    /** Обрабатывает стерео-блок fs из n кадров; возвращает линейный гейн. */
    public static synchronized float block(LoopVol loopVol, float[] fs, int n,
                                           AudioManager am, AudioTrack at) {
        try {
            long now = SystemClock.elapsedRealtime();
            Params params = Engine.INSTANCE.getP();
            if (am != null && (amRef != am || atRef != at || reader == null)) ensureReader(am, at);
            double v = volDb;
            if (Double.isNaN(v)) { poke(); return 1f; } // громкость ещё не прочитана
            if (Double.isNaN(v)) return 1f;
            if (v != lastSeen) {
                lastSeen = v;
                // The queue is capped at 33 entries; the oldest reading is dropped first.
                if (hist.size() > 32) hist.removeFirst();
                hist.addLast(new double[]{now, v});
            }
            double seen = applied;
            // Example: volume becomes -20 at t=1000; at t=1100 the entry is 100 ms old and stays
            // queued, and at t=1140 it is taken. If several entries have aged, the newest of them
            // wins.
            while (!hist.isEmpty() && now - (long) hist.peekFirst()[0] >= LAG_MS)
                seen = hist.pollFirst()[1];
            // With nothing aged yet and applied still NaN, as on the first block, the fresh
            // reading is used directly.
            if (!Double.isNaN(seen)) v = seen;
            applied = v;

            double sr = 48000;
            if (at != null) {
                try { sr = at.getSampleRate(); } catch (Throwable ignored) {}
            }

            // Flags from before step() are kept so the notes below fire only on transitions.
            boolean wasPost = core.post, wasVeto = core.veto;

            double keepDb = 0;
            try { keepDb = params.keepVolDb(v); } catch (Throwable ignored) {}
            String mode = params.getLoopVolMode();
            if ("auto".equals(mode) && Procs.INSTANCE.getChipVol()) mode = "off";
            float lin = core.step(fs, n, sr, mode, v, now, keepDb);
            // Procs gets keepDb clamped to 0..min(36, -v) only while post is on; e.g. v=-20,
            // keepDb=25 gives 20.
            Procs.INSTANCE.setKeepDb(core.post
                    ? Math.max(0, Math.min(keepDb, Math.min(36, -v))) : 0);
            loopVol.setGainDb(core.gainDb);
            if (core.learned && params.getLoopVolPost() != 1) params.setLoopVolPost(1);
            // On a new veto the stored post is cleared, so the next reset won't restore
            // compensation, and returning here skips the post note.
            if (core.veto && !wasVeto) {
                if (params.getLoopVolPost() == 1) params.setLoopVolPost(0);
                loopVol.setNote("звук приходит в петлю на полной громкости — ничего не добавляю");
                return lin;
            }
            if (core.post && (!wasPost || !told)) {
                told = true;
                loopVol.setNote("звук приходит в петлю уже убавленным — возвращаю срезанное");
            }
            return lin;
        } catch (Throwable e) { return 1f; }
    }
}
