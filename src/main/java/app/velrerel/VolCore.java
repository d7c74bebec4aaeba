package app.velrerel;

import java.util.Arrays;
import java.util.Locale;

/**
 * Ядро VolFix — автомат компенсации громкости петли.
 */
public final class VolCore {

    /** Текущий гейн компенсации (дБ). */
    public double gainDb;
    /** Компенсация включена постоянно (после авто-выучки). */
    public boolean post;
    /** Запрет компенсации: звук приходит на полной громкости. */
    public boolean veto;
    /** Секунды сигнала с момента последнего изменения громкости. */
    public double active;
    /** Диагностика: шаг громкости / изменение уровня в петле. */
    public String measured = "";
    /** Счётчик замеров отклика петли на изменения громкости (-3..3). */
    public int votes;
    /** Авто-выучка только что включила компенсацию. */
    public boolean learned;

    // --- состояние автомата ---
    private int histCount, histWrite;
    /**
     * 64-slot ring of about 100 ms level blocks, roughly 6.4 s of history.
     */
    private final double[] histTimes = new double[64], histDb = new double[64];
    private long blockT;
    private double accEnergy;
    private int accCount;
    private double pDecay = -140;
    private double lastA = Double.NaN;
    private long settleUntil;
    private int loudBlocks;
    public double pMax = -140;
    private long pendT = -1;
    private double pendBefore, pendDv;
    private float lastLin = 1;

    /** Сброс для нового прогона. postRemembered — сохранённое ранее состояние компенсации. */
    public void reset(boolean postRemembered) {
        gainDb = 0; pMax = -140; active = 0; veto = false; post = postRemembered;
        learned = false; lastA = Double.NaN; settleUntil = 0; lastLin = 1;
        loudBlocks = 0; pDecay = -140; pendT = -1; histCount = 0; histWrite = 0;
        accEnergy = 0; accCount = 0; blockT = 0; votes = 0; measured = "";
    }

    /**
     * With above false, age is counted back from t. With above true, age counts entries recorded
     * minAge..maxAge after pend. An even count returns the upper middle, and no match returns
     * -140.
     */
    private double median(long t, long minAge, long maxAge, boolean above, long pend) {
        double[] w = new double[64];
        int wn = 0;
        for (int i = 0; i < histCount; i++) {
            long age = above ? (long) histTimes[i] - pend : t - (long) histTimes[i];
            if (age >= minAge && age <= maxAge) w[wn++] = histDb[i];
        }
        if (wn == 0) return -140;
        Arrays.sort(w, 0, wn);
        return w[wn / 2];
    }

    /**
     * Один блок. fs — стерео-фрагмент (значения меняются на месте),
     * mode — "auto"|"on"|"off", volDb — громкость в дБ, now — elapsedRealtime.
     * @return текущий линейный гейн.
     */
    public float step(float[] fs, int n, double rate, String mode, double volDb, long now) {
        return step(fs, n, rate, mode, volDb, now, 0);
    }

    /**
     * Один блок. keepDb — часть подъёма, которую уже дают компрессоры;
     * в автоматическом режиме вычитается из цели.
     * @return текущий линейный гейн.
     */
    public float step(float[] fs, int n, double rate, String mode, double volDb,
            long now, double keepDb) {
        float peakLin = 0;
        for (int i = 0, n2 = n * 2; i < n2; i++) {
            float a = Math.abs(fs[i]);
            if (a > peakLin) peakLin = a;
        }
        double peakDb = peakLin < 1e-7f ? -140 : 20 * Math.log10(peakLin);
        double a = Math.min(0, volDb); // громкость выше 0 дБ считаем как 0
        double blkEnergy = 0;
        for (int i = 0, n2 = n * 2; i < n2; i++) blkEnergy += (double) fs[i] * fs[i];
        accEnergy += blkEnergy; accCount += n * 2;
        if (now - blockT >= 100) {
            double blkDb = accEnergy <= accCount * 1e-14 ? -140 : 10 * Math.log10(accEnergy / accCount);
            if (histCount < 64) histCount++;
            histTimes[histWrite] = now; histDb[histWrite] = blkDb;
            histWrite = (histWrite + 1) % 64;
            accEnergy = 0; accCount = 0; blockT = now;
        }
        // пик с затуханием 10 дБ/с
        pDecay = Math.max(peakDb, pDecay - 10 * n / rate);
        boolean firstBlk = Double.isNaN(lastA);
        if (firstBlk) lastA = a;
        boolean settle = false;
        // Changes up to 0.2 dB are ignored. A larger one restarts the 1.5 s settle window and
        // clears pMax, active and loudBlocks.
        if (Math.abs(a - lastA) > 0.2) {
            // крупный шаг громкости — замеряем отклик петли
            if (pendT < 0 && Math.abs(a - lastA) >= 2.5) {
                pendBefore = median(now, 300, 1500, false, 0);
                pendDv = a - lastA;
                pendT = now;
            }
            lastA = a; settle = true; settleUntil = now + 1500;
            pMax = -140; active = 0; loudBlocks = 0;
        }
        if (now >= settleUntil && peakDb > -60) {
            active += (double) n / rate;
            if (peakDb > pMax) pMax = peakDb;
            if (peakDb > a + 6) loudBlocks++;
        }
        if (pendT >= 0 && now - pendT > 1500) {
            double medAfter = median(now, 300, 1500, true, pendT);
            if (pendBefore > -60 && medAfter > -70 && Math.abs(pendDv) >= 2.5) {
                // resp is the level change per dB of volume. Example: a step of +10 with the
                // median moving -40 to -31 gives 0.9, which votes up. A magnitude under 0.3 votes
                // down.
                double resp = (medAfter - pendBefore) / pendDv;
                if (resp > 0.6) votes = Math.min(3, votes + 1);
                else if (Math.abs(resp) < 0.3) votes = Math.max(-3, votes - 1);
                measured = String.format(Locale.US, "%+.1f/%+.1f", pendDv, medAfter - pendBefore);
                // большой шаг громкости без отклика в петле — громкость применяется не к петле
                if (resp > -0.3 && resp < 0.3 && Math.abs(pendDv) >= 4) {
                    veto = true; votes = Math.min(votes, -2);
                }
                if (votes <= -2) veto = true;
            }
            pendT = -1;
        }
        double targetDb;
        if ("off".equals(mode)) targetDb = 0;
        else if ("on".equals(mode)) targetDb = Math.max(0, Math.min(36, -a));
        else {
            // While the volume is at -9 dB or lower, 24 blocks peaking more than 6 dB above it
            // mean the signal is not turned down.
            if (a <= -9 && loudBlocks >= 24 && active >= 1) veto = true;
            if (veto) { targetDb = 0; post = false; }
            else if (a > -3) targetDb = 0; // громкость почти полная — поднимать нечего
            else {
                if (!post && active >= 4 && a <= -12) { post = true; learned = true; }
                // keepDb уже дают компрессоры — вычитаем, чтобы не поднять дважды
                targetDb = post ? Math.max(0, Math.min(36, -a) - Math.max(0, keepDb)) : 0;
                if (pDecay > -139) // пик после подъёма не выше +6 дБ
                    targetDb = Math.min(targetDb, Math.max(0, -pDecay + 6));
            }
        }
        // первый блок и смена громкости при включённой компенсации — сразу, без сглаживания
        if (firstBlk || (settle && (post || "on".equals(mode)))) gainDb = targetDb;
        else gainDb += (targetDb - gainDb) * 0.08;
        if (Math.abs(targetDb - gainDb) < 0.01) gainDb = targetDb;

        // ограничение клиппинга: пик после гейна не выше 1.995 (кроме режима "on")
        if (!"on".equals(mode) && peakLin > 1e-6f) {
            // 1.995 is about +6 dBFS. A negative cap clamps the gain to 0, so this never
            // attenuates. lastLin is lowered so the ramp starts at the cap.
            double cap = 20 * Math.log10(1.995 / peakLin);
            if (gainDb > cap) {
                gainDb = Math.max(0, cap);
                float capLin = (float) Math.pow(10, gainDb / 20);
                if (lastLin > capLin) lastLin = capLin;
            }
        }

        float lin = (float) Math.pow(10, gainDb / 20);
        if (lastLin != 1 || lin != 1) {
            for (int i = 0; i < n; i++) {
                // Linear ramp from the previous gain to the new one, reaching lin on the last
                // frame. fs holds n interleaved stereo frames, which is 2n floats.
                float t = lastLin + (lin - lastLin) * (i + 1) / n;
                fs[i * 2] *= t; fs[i * 2 + 1] *= t;
            }
        }
        lastLin = lin;
        return lin;
    }
}
