// Stand-in for Topway's android.tw.john.TWUtil (reached by reflection through TwDsp.testTw): the
// MCU's sound registers. write(0x10A, 0xFF) answers with the chip type string, write(0x101, 0xFF)
// with the register dump; band writes (gain + coefficients), Q writes and register 0 are kept.
package stubs

import android.os.Handler

class TwUtil(private val chip: Int = 8) {
    /** [0] EQ mode, [1..16] band gains, [17..32] Q×10, [33] ROHM rate flag. */
    val regs = ByteArray(34).also { r ->
        r[0] = 1
        for (b in 1..16) { r[b] = (if (chip == 8) 120 else 14).toByte(); r[b + 16] = 14 }
        r[33] = 1
    }
    /** Coefficients last written per band (1..16). */
    val coeffs = HashMap<Int, ByteArray>()
    private val handlers = ArrayList<Handler>()
    private var opened = false

    fun open(ids: ShortArray): Int { opened = ids.isNotEmpty(); return if (opened) 0 else -1 }
    fun addHandler(name: String, h: Handler) { synchronized(handlers) { handlers.add(h) } }
    fun start() {}

    fun write(what: Int, a: Int): Int {
        if (!opened || a != 0xFF) return -1
        when (what) {
            0x10A -> reply(what, "TW-SOUND-1-rev${Integer.toHexString(chip)}")
            0x101 -> reply(what, synchronized(regs) { regs.copyOf() })
            else -> return -1
        }
        return 0
    }

    fun write(what: Int, reg: Int, v: Int): Int {
        if (!opened || what != 0x101 || reg !in 0..32) return -1
        synchronized(regs) { regs[reg] = v.toByte() }
        return 0
    }

    fun write(what: Int, band: Int, gain: Int, co: Any?): Int {
        if (!opened || what != 0x101 || band !in 1..16) return -1
        val b = co as? ByteArray ?: return -1
        if (b.size != (if (chip == 8) 30 else 20)) return -1
        synchronized(regs) { regs[band] = gain.toByte(); coeffs[band] = b.copyOf() }
        return 0
    }

    private fun reply(what: Int, obj: Any) {
        val hs = synchronized(handlers) { handlers.toList() }
        for (h in hs) h.obtainMessage(what, 0, 0, obj).sendToTarget()
    }
}
