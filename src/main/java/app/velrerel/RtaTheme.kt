package app.velrerel

/** Показывать ли живой спектр под кривыми и каким цветом. */
object RtaTheme {
    @Volatile var on = true
    fun color(): Int = C.acc
}
