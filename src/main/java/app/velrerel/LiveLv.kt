/*
 * Copies the newest entry from Procs' 128-slot history ring into the caller's arrays, and returns
 * false when nothing has been written or the newest entry is over 400 ms old.
 */
package app.velrerel

object LiveLv {
    fun read(bands: Array<DoubleArray>?, ch: DoubleArray?): Boolean {
        val total = Procs.bandHistN
        if (total == 0L) return false
        val now = System.nanoTime(); val n = minOf(total, 128L).toInt()
        // The ring index is total-1 masked by 127, so it wraps every 128 writes.
        val head = ((total - 1) and 127).toInt()
        if (now - Procs.bandHistT[head] > 400_000_000L) return false   // sursa nu mai scrie
        var idx = -1
        // Walks back from the newest slot to the first one whose timestamp is not in the future.
        for (i in 0 until n) { val j = ((total - 1 - i) and 127).toInt()
            if (Procs.bandHistT[j] <= now) { idx = j; break } }         // cel mai recent eșantion cu timestamp ≤ acum
        // If no slot qualifies, the oldest valid slot is used.
        if (idx < 0) idx = ((total - n) and 127).toInt()
        val s = Procs.bandHist[idx]
        if (bands != null) for (b in 0..3) {
            // Each entry holds 4 bands × 3 values at 0–11, followed by 4 values at 12–15.
            bands[b][0] = s[b * 3]; bands[b][1] = s[b * 3 + 1]; bands[b][2] = s[b * 3 + 2] }
        if (ch != null) for (c in 0..3) ch[c] = s[12 + c]
        return true
    }
}
