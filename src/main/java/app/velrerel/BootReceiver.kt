package app.velrerel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Автостарт: если включены обработка и автостарт, поднимаем foreground-сервис. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Engine.init runs before Engine.p is read.
        Engine.init(ctx)
        if (!Engine.p.enabled || !Engine.p.autoStart) return
        // Only the last segment of the action is logged. A null action logs an empty string.
        Engine.note("Автостарт: ${intent.action?.substringAfterLast('.') ?: ""}")
        // Android may refuse a foreground start from the background and throw. The failure is
        // logged, not rethrown.
        runCatching { ctx.startForegroundService(Intent(ctx, EngineService::class.java)) }
            .onFailure {
                // Андроид мог отказать в запуске — пишем в лог.
                Engine.note("Автостарт: Android не дал запустить обработку из фона " +
                           "(${it.javaClass.simpleName})")
            }
    }
}
