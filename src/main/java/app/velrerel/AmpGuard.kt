/*
 * Holds the ampGuard flag in memory, loaded from and written through to the "ui" preferences,
 * defaulting to true.
 */
package app.velrerel

object AmpGuard {
    @Volatile var on = true
    fun load(ctx: android.content.Context) {
        on = ctx.getSharedPreferences("ui", 0).getBoolean("ampGuard", true)
    }
    fun set(ctx: android.content.Context, v: Boolean) {
        on = v
        ctx.getSharedPreferences("ui", 0).edit().putBoolean("ampGuard", v).apply()
    }
}
