package app.velrerel

class ReadChipSettingsTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // A failed read is reported as its error message instead of the chip dump
        val r = runCatching { Ak7604.readAll() }
        val e = r.exceptionOrNull()
        // getOrThrow cannot throw here because e is null. A null message yields "✖ null".
        val s = if (e != null) "✖ " + e.message else r.getOrThrow()
        // The log is written even on failure, so the path always accompanies the text.
        val path = Ak7604.log(
            activity,
            "настройки чипа",
            s
        )
        activity.runOnUiThread(ShowChipSettingsRun(activity, s, path))
    }
}
