package app.velrerel

import android.content.Context

/**
 * Режим «подрезки вершин» на выходе; значение хранится в SharedPreferences.
 *   false/new — новая мягкая. По умолчанию.
 *   true /soft — старая мягкая.
 */
object CeilMode {
    private const val PREF = "ui"
    private const val KEY = "ceil"
    /**
     * Volatile so other threads see a change made through set.
     */
    @Volatile var soft = false
    fun load(ctx: Context) {
        // Any stored value other than "soft", or no value at all, selects the new mode.
        soft = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "new") == "soft"
    }
    fun set(ctx: Context, on: Boolean) {
        soft = on
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, if (on) "soft" else "new").apply()
    }
}
