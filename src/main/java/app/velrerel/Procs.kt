package app.velrerel

// Processor state shared between threads: meters, load, band history and analysis readouts.
object Procs {
    @Volatile var volDb = 0.0; @Volatile var compIn = -120.0; @Volatile var compRed = 0.0
    @Volatile var progDb = -120.0
    @Volatile var compThr = -999.0; @Volatile var dessDb = 0.0
    @Volatile var blockMs = 0.0      // duration of the last measured block (ms)
    @Volatile var limIn = -120.0; @Volatile var limNow = 0.0
    @Volatile var bassLimIn = -120.0
    @Volatile var bassIn = -120.0; @Volatile var bassRed = 0.0
    /**
     * Indexed as 4 channels, each with 3 bands, matching the bandHist row layout.
     */
    val chLev = DoubleArray(4) { -120.0 }
    val chBand = Array(4) { DoubleArray(3) { -120.0 } }
    // Ring of chBand/chLev snapshots plus the time each was taken (System.nanoTime), indexed by bandHistN.
    val bandHist = Array(128) { DoubleArray(16) { -120.0 } }   // layout ch*3+band: chBand (0..11), then chLev (12..15)
    val bandHistT = LongArray(128)
    @Volatile var bandHistN = 0L
    @Volatile var bandT = 0L
    @Volatile var progT = 0L

    val compBand = DoubleArray(3)

    val tone = DoubleArray(4)

    val hpLev = DoubleArray(4) { -120.0 }
    @Volatile var aiRear = -1.0

    @Volatile var test = -1

    @Volatile var peak = -120.0
    @Volatile var limCut = 0.0
    @Volatile var bassCut = 0.0
    @Volatile var bassLimCut = 0.0
    @Volatile var guardDb = 0.0
    val dynEq = DoubleArray(8)
    @Volatile var headDb = 0.0
    @Volatile var bLimNow = 0.0
    @Volatile var normDb = 0.0
    @Volatile var keepDb = 0.0
    @Volatile var flatDb = 0.0
    @Volatile var flatIn = 9.0
    @Volatile var flatComp = 0.0
    @Volatile var flatLim = 0.0
    @Volatile var flatBass = 0.0
    @Volatile var flatAt = 0L
    @Volatile var peakAt = 0L
    @Volatile var trackDb = -99.0
    @Volatile var hfCut = 0.0
    @Volatile var agDb = 0.0
    @Volatile var loadPct = 0.0           // smoothed per-block processing time as a % of the block's duration
    @Volatile var loadMax = 0.0           // recent peak of the per-block load %, decaying 5 points per second
    @Volatile var loadAt = 0L             // System.nanoTime of the last load update
    @Volatile var chipVol = false

    @Volatile var limHits = 0
    @Volatile var safeHits = 0L

    @Volatile var rvLow = 0.0; @Volatile var rvMud = 0.0; @Volatile var rvBox = 0.0
    @Volatile var rvPres = 0.0; @Volatile var rvTop = 0.0; @Volatile var rvHiss = 0.0
    @Volatile var rvRumble = false; @Volatile var rvSeen = false

    @Volatile private var sndT = 0L               // last time a sound owner claimed the meter
    @Volatile private var sndWho: Any? = null

    /** Per-block processing cost: [ns] spent on a block of [n] frames at sample rate [fs]. */
    fun load(ns: Long, n: Int, fs: Double) {
        // Guards the divisions by n and fs below.
        if (n <= 0 || fs <= 0.0) return
        val blockS = n / fs
        val pct = ns / 1e9 / blockS * 100.0
        val now = System.nanoTime()
        // The gap is capped at 1 s, so a long pause lowers loadMax by at most 5 points at once.
        // The first call has no gap.
        val dt = if (loadAt != 0L) ((now - loadAt) / 1e9).coerceIn(0.0, 1.0) else 0.0
        // The smoothing weight is half the block length in seconds, capped at 1. For example, 512
        // frames at 48 kHz is about 10.7 ms, so each block moves loadPct about 0.53% toward the
        // new value.
        loadPct += (pct - loadPct) * (blockS / 2.0).coerceAtMost(1.0)
        loadMax = maxOf(pct, loadMax - dt * 5.0)
        blockMs = blockS * 1000
        loadAt = now
    }

    /** A producer of sound claims the meters; others may write them only when they own them or after 300 ms of quiet. */
    fun meterOwn(who: Any, sound: Boolean): Boolean {
        val now = System.nanoTime()
        if (sound) {
            sndWho = who
            sndT = now
            return true
        }
        return sndWho === who || now - sndT > 300_000_000L
    }

    /** Store the current chBand/chLev into the next ring slot. */
    fun bandSnap() {
        val n = bandHistN
        // bandHistN counts every snapshot ever taken, and the mask maps it onto the 128 slots (n
        // mod 128). Older rows are overwritten after wrap.
        val slot = (n and 0x7fL).toInt()
        val row = bandHist[slot]
        for (ch in 0 until 4) {
            for (k in 0 until 3) row[ch * 3 + k] = chBand[ch][k]
            row[ch + 12] = chLev[ch]
        }
        bandHistT[slot] = System.nanoTime()
        // The volatile counter is written last, so a reader that reads bandHistN first sees the
        // finished row and time for slot n-1.
        bandHistN = n + 1
    }

    /** Shift the latest snapshot's time by [lagNs] (0..800 ms), never before the previous snapshot. */
    fun bandLag(lagNs: Long) {
        val n = bandHistN
        if (n == 0L) return
        val slot = ((n - 1) and 0x7fL).toInt()
        val prevT = if (n >= 2L) bandHistT[((n - 2) and 0x7fL).toInt()] else 0L
        // Taking the max with the previous time keeps snapshot times non-decreasing, even when lag
        // shrinks between blocks.
        bandHistT[slot] = maxOf(System.nanoTime() + lagNs.coerceIn(0L, 800_000_000L), prevT)
    }

    fun corner(i: Int) {
        test = i
    }
}
