/*
 * Keeps the audio engine alive as a foreground service. startEngine starts it, and each
 * onStartCommand initialises Engine, promotes the service to foreground and applies notification
 * button actions. It also turns a passed capture permission into Engine.projection and then
 * reroutes audio. The running flag, set while the service exists, lets refresh update the
 * notification only then.
 */
package app.velrerel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder

/** Запустить обработку: foreground-служба держит процесс, плеер и перехват живыми. */
fun startEngine(ctx: Context) {
    // Android may refuse to start a foreground service, for example from the background; that
    // failure is only logged.
    try { ctx.startForegroundService(Intent(ctx, EngineService::class.java)) }
    catch (e: Throwable) { Engine.note("Обработка: Android не дал запустить службу (${e.javaClass.simpleName})") }
}

/**
 * Foreground-служба движка. Без действия — просто держит движок (BootReceiver, startEngine);
 * "player" — плеер заиграл; "mprev"/"mpp"/"mnext" — кнопки уведомления. Разрешение на перехват
 * приходит доп. полями projCode/projData.
 */
class EngineService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        Engine.init(this)
        @Suppress("DEPRECATION") val data = i?.getParcelableExtra<Intent>("projData")
        // up runs before getMediaProjection below, so the projection service type is already
        // declared when the projection is taken.
        up(this, data != null || Engine.projection != null)
        running = true
        when (i?.action) {
            "mprev" -> Engine.player?.prev()
            "mpp" -> Engine.player?.pause()
            "mnext" -> Engine.player?.next()
        }
        if (data != null) runCatching {
            // A missing projCode falls back to 0.
            val mp = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(i.getIntExtra("projCode", 0), data)
            mp?.registerCallback(object : MediaProjection.Callback() {
                // The identity check lets only the current projection clear itself, so a stop from
                // an older projection leaves a newer one in place.
                override fun onStop() { if (Engine.projection === mp) { Engine.projection = null; Engine.route() } }
            }, null)
            Engine.projection = mp
            Engine.note(if (mp != null) "Матрица: разрешение на перехват звука получено" else "Матрица: разрешение не принято")
        }.onFailure { Engine.note("Матрица: разрешение не принято (${it.javaClass.simpleName})") }
        // route runs on every start, so the sound path follows the settings and projection even
        // when no action was passed.
        Engine.route()
        return START_STICKY
    }

    override fun onDestroy() { running = false; super.onDestroy() }

    companion object {
        private const val ID = 7
        private const val CH = "engine"
        /**
         * running is set in onStartCommand and cleared in onDestroy.
         */
        @Volatile private var running = false

        private fun build(ctx: Context): Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(NotificationChannel(CH, "DSP", NotificationManager.IMPORTANCE_LOW))
            val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                PendingIntent.getActivity(ctx, 20, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
            val b = Notification.Builder(ctx, CH).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("DSP").setContentText(L.t("DSP · свой движок")).setContentIntent(open)
            return MediaCtl.notification(ctx, b).build()
        }

        private fun up(s: Service, proj: Boolean) {
            // With proj false the type is MEDIA_PLAYBACK only; with proj true the MEDIA_PROJECTION
            // bit is ORed in as well.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                (if (proj) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
            runCatching { s.startForeground(ID, build(s), type) }
                .onFailure { Engine.note("Обработка: уведомление службы не показано (${it.javaClass.simpleName})") }
        }

        /** Плеер сменил трек или состояние — обновить уведомление, если служба идёт. */
        fun refresh(ctx: Context) {
            // Notifying with the same ID replaces the foreground notification instead of adding a
            // second one.
            if (running) runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(ID, build(ctx)) }
        }
    }
}
