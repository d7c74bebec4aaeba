// Stand-in for the FYT head unit's toolkit service (package com.syu.ms): IRemoteToolkit hands out
// the SOUND module, which keeps the sound settings, clamps what is written to its ranges and
// echoes every value through the registered IModuleCallback. Bound through Robolectric's service
// binding (ComponentName com.syu.ms / app.ToolkitService).
package stubs

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class FytToolkit(chip: Int = 11) : Binder() {
    private val TK = "com.syu.ipc.IRemoteToolkit"
    private val RM = "com.syu.ipc.IRemoteModule"
    private val CB = "com.syu.ipc.IModuleCallback"

    /** u code → current value of the plain settings (chip, mute, balance/fader, EQ mode, loudness, sub, amp …). */
    val values = HashMap<Int, IntArray>()
    /** Per-channel delays (u34) and levels (u53), EQ points (u9). */
    val delay = linkedMapOf(0x11000 to 0, 0x12000 to 0, 0x21000 to 0, 0x22000 to 0)
    val level = linkedMapOf(0x11000 to 8, 0x12000 to 8, 0x21000 to 8, 0x22000 to 8)
    val eq = linkedMapOf(0 to 10, 1 to 10)
    /** Every cmd as it arrived: code and arguments. */
    val cmds = ArrayList<Pair<Int, List<Int>>>()
    private val callbacks = HashMap<Int, MutableList<IBinder>>()

    init {
        values[1] = intArrayOf(chip); values[3] = intArrayOf(0); values[8] = intArrayOf(7, 7)
        values[10] = intArrayOf(0); values[11] = intArrayOf(0); values[12] = intArrayOf(5); values[13] = intArrayOf(1)
        values[32] = intArrayOf(1); values[33] = intArrayOf(1); values[55] = intArrayOf(1); values[64] = intArrayOf(1)
    }

    private val module = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(RM)
            when (code) {
                1 -> { val c = data.readInt(); val a = data.createIntArray() ?: intArrayOf(); cmd(c, a) }
                3 -> { val cb = data.readStrongBinder(); val u = data.readInt()
                    synchronized(callbacks) { callbacks.getOrPut(u) { ArrayList() }.add(cb) }
                    current(u) }
                4 -> { val cb = data.readStrongBinder(); val u = data.readInt()
                    synchronized(callbacks) { callbacks[u]?.remove(cb) } }
                else -> return false
            }
            reply?.writeNoException()
            return true
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return false
        data.enforceInterface(TK)
        val m = data.readInt()
        reply?.writeNoException()
        reply?.writeStrongBinder(if (m == 4) module else null)
        return true
    }

    /** Echoes what the module holds under u; levels right after subscribing come as 16 − v. */
    private fun current(u: Int) = when (u) {
        34 -> delay.forEach { (ch, v) -> echo(u, ch, v) }
        53 -> level.forEach { (ch, v) -> echo(u, ch, 16 - v) }
        9 -> eq.forEach { (p, v) -> echo(u, p, v) }
        else -> values[u]?.let { echo(u, *it) }
    }

    private fun cmd(c: Int, a: IntArray) {
        synchronized(cmds) { cmds.add(c to a.toList()) }
        fun one(u: Int, lo: Int, hi: Int) { a.getOrNull(0)?.let { values[u] = intArrayOf(it.coerceIn(lo, hi)); current(u) } }
        when (c) {
            0 -> when (a.getOrNull(0)) { -3 -> { values[3] = intArrayOf(1); current(3) }; -4 -> { values[3] = intArrayOf(0); current(3) } }
            1 -> if (a.size >= 2 && a[0] in eq) { eq[a[0]] = a[1].coerceIn(0, 20); echo(9, a[0], eq[a[0]]!!) }
            2 -> one(10, 0, 6)
            3 -> if (a.size >= 2 && a[0] in 0..1) { val bf = values[8]!!.clone(); bf[a[0]] = a[1].coerceIn(0, 14); values[8] = bf; current(8) }
            5 -> one(11, 0, 10)
            6 -> one(12, 0, 10)
            7 -> one(13, 0, 1)
            32 -> if (a.size >= 2 && a[0] in delay) { delay[a[0]] = a[1].coerceIn(0, 100); echo(34, a[0], delay[a[0]]!!) }
            53 -> if (a.size >= 2 && a[0] in level) { level[a[0]] = a[1].coerceIn(0, 16); echo(53, a[0], level[a[0]]!!) }
            55 -> one(55, 0, 1)
        }
    }

    private fun echo(u: Int, vararg v: Int) {
        val cbs = synchronized(callbacks) { callbacks[u]?.toList() } ?: return
        for (cb in cbs) {
            val d = Parcel.obtain()
            try {
                d.writeInterfaceToken(CB)
                d.writeInt(u); d.writeIntArray(v); d.writeFloatArray(null); d.writeStringArray(null)
                cb.transact(1, d, null, IBinder.FLAG_ONEWAY)
            } finally { d.recycle() }
        }
    }
}
