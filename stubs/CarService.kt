// Stand-in for the MTK car server (android.car.server.ICarService) that drives the AK7604 DSP,
// plugged in through Ak7604.testBinder: request.dsp.* writes are kept per key and read back with
// request.dm.get_value, as the service's data manager does.
package stubs

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

class CarService(private val eqBands40: Boolean = false) : Binder() {
    private val DESC = "android.car.server.ICarService"
    private val GAIN = listOf("front_left", "front_right", "rear_left", "rear_right", "sub_left", "sub_right")
        .map { "data.set.dsp.gain_${it}_vol" }
    private val XOVER = listOf("front_lpf", "front_hpf", "rear_lpf", "rear_hpf", "sub_lpf", "sub_hpf")
        .map { "data.set.dsp.xover_$it" }

    /** The data manager: key → Bundle or Int. */
    val data = HashMap<String, Any>()
    /** Every write key in order. */
    val writes = ArrayList<String>()

    init {
        for (k in GAIN) data[k] = Bundle().apply { putInt("delay", 0); putInt("delay_unit", 0); putInt("invert", 0); putInt("gain", 0) }
        XOVER.forEachIndexed { i, k -> data[k] = Bundle().apply { putInt("slope", 0); putInt("frequency", if (i % 2 == 0) 20000 else 20) } }
        data["data.set.dsp.bass_boost_front"] = Bundle().apply { putInt("bass_range", 0); putInt("gain", 0) }
        data["data.set.dsp.eq_loudness_on"] = 0
        data["data.set.dsp.eq_type"] = 2
        data["data.set.dsp.eq_split_type"] = 0
        data["data.factory.audio.akm_7604_eq_band_number"] = if (eqBands40) 1 else 0
    }

    override fun onTransact(code: Int, d: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != IBinder.FIRST_CALL_TRANSACTION + 4 && code != IBinder.FIRST_CALL_TRANSACTION + 5)
            return super.onTransact(code, d, reply, flags)
        d.enforceInterface(DESC)
        val key = d.readString() ?: ""
        d.readInt(); d.readInt(); d.readString()
        val b = if (d.readInt() != 0) Bundle.CREATOR.createFromParcel(d) else null
        d.readInt()
        val (status, out) = synchronized(data) { call(key, b) }
        reply?.writeNoException()
        reply?.writeInt(status)
        if (out != null) { reply?.writeInt(1); out.writeToParcel(reply!!, 0) } else reply?.writeInt(0)
        return true
    }

    private fun call(key: String, b: Bundle?): Pair<Int, Bundle?> {
        if (key.startsWith("request.dsp.")) synchronized(writes) { writes.add(key) }
        when (key) {
            "request.main.get_version" -> return 104 to null
            "request.dm.get_value" -> {
                val v = data[b?.getString("key")] ?: return -1 to null
                return 0 to Bundle().apply {
                    if (b?.getInt("type") == 7 && v is Bundle) putBundle("value", Bundle(v))
                    else if (v is Int) putInt("value", v)
                }
            }
            "request.dsp.set_gain_vol" -> GAIN.getOrNull(b!!.getInt("position"))?.let { k ->
                data[k] = Bundle().apply { for (f in listOf("delay", "delay_unit", "invert", "gain")) putInt(f, b.getInt(f)) } }
            "request.dsp.set_xover" -> XOVER.getOrNull(b!!.getInt("position"))?.let { k ->
                data[k] = Bundle().apply { putInt("slope", b.getInt("slope")); putInt("frequency", b.getInt("frequency")) } }
            "request.dsp.set_bass_boost" -> if (b!!.getInt("loudspeaker_position") == 1)
                data["data.set.dsp.bass_boost_front"] = Bundle().apply { putInt("bass_range", b.getInt("bass_range")); putInt("gain", b.getInt("gain")) }
            "request.dsp.set_loudness_on" -> data["data.set.dsp.eq_loudness_on"] = if (b!!.getBoolean("arg_boolean")) 1 else 0
            "request.dsp.set_eq_band_item" -> data["eq_band_${b!!.getInt("band_index")}"] =
                Bundle().apply { putInt("frequency", b.getInt("frequency")); putFloat("band_q", b.getFloat("band_q")); putInt("gain", b.getInt("gain")) }
            "request.dsp.reset_eq_user_mode" -> data.keys.removeAll { it.startsWith("eq_band_") }
            "request.dsp.set_eq_type" -> data["data.set.dsp.eq_type"] = b!!.getInt("arg_int")
            else -> return -1 to null
        }
        return 0 to null
    }
}
