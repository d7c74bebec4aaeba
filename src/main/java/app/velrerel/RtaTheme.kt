package app.velrerel

/** Показывать ли живой спектр под кривыми и каким цветом. */
object RtaTheme {
    @Volatile var on = true
    fun color(): Int = 0xFF37AEFF.toInt()   // базовое свечение, как Dsp.glow
}
