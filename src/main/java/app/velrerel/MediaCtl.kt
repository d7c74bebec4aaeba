/*
 * Publishes the state of Engine.player to the system as a media session and builds its media-style
 * playback notification. session() creates one MediaSession on first use and caches it; its
 * callbacks send system transport commands (play, pause, stop, skip, seek) straight to the player.
 * update() pushes the current track's metadata and the play/pause state into that session, and
 * notification() calls update() first so the notification and the session match. Cover art comes
 * from Art.get; if it loads later and the track is still current, player.onMedia is invoked so
 * callers can refresh.
 */
package app.velrerel

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

object MediaCtl {
    private var ses: MediaSession? = null

    /**
     * Created with the application context and cached in ses, so every later call reuses the same
     * active session.
     */
    fun session(ctx: Context): MediaSession = ses ?: MediaSession(ctx.applicationContext, "VelreRel").apply {
        setCallback(object : MediaSession.Callback() {
            // Play and pause act only on a change of state, so repeated commands are ignored; a
            // pause is logged only when it actually stops playback.
            override fun onPlay() { Engine.player?.let { if (!it.playing) it.resume() } }
            override fun onPause() { Engine.player?.let { if (it.playing) { Engine.note("Плеер: пауза по команде системы (медиакнопка, руль, магнитола или другое приложение)"); it.pause() } } }
            // Stop is passed to the player even when it is already paused; only the log line
            // depends on playing.
            override fun onStop() { Engine.player?.let { if (it.playing) Engine.note("Плеер: стоп по команде системы") }; Engine.player?.stop() }
            override fun onSkipToNext() { Engine.player?.next() }
            override fun onSkipToPrevious() { Engine.player?.prev() }
            override fun onSeekTo(pos: Long) { Engine.player?.seek(pos) }
        })
        isActive = true
    }.also { ses = it }

    /**
     * True while playing or paused at a position above zero; false when there is no player.
     */
    fun active(): Boolean = Engine.player?.let { it.playing || it.posMs > 0 } == true

    fun update(ctx: Context) {
        val p = Engine.player ?: return
        val s = session(ctx)
        val t = p.current()
        val art = cover(ctx, t)
        // Missing title or blank subtitle fall back to "DSP"; a missing album becomes an empty
        // string.
        s.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, t?.title ?: "DSP")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, t?.sub?.takeIf { it.isNotBlank() } ?: "DSP")
            .putString(MediaMetadata.METADATA_KEY_ALBUM, t?.album ?: "")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, p.durMs).apply {
                if (art != null) putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
            }.build())
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_SEEK_TO)
            .setState(if (p.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                p.posMs, if (p.playing) 1f else 0f).build())
    }

    // обложка через Art; если она догрузится позже и трек всё ещё текущий — onMedia
    private fun cover(ctx: Context, t: Track?): Bitmap? {
        // Tracks without a uri never get a cover.
        t?.uri ?: return null
        return Art.get(ctx, t, 320) {
            // Identity check: if the track changed before the art arrived, no refresh is
            // triggered.
            if (it != null && Engine.player?.current() === t) Engine.player?.onMedia?.invoke()
        }
    }

    /**
     * Each action gets its own request code (21, 22, 23), so the three intents to EngineService
     * stay separate.
     */
    private fun act(ctx: Context, a: String, code: Int): PendingIntent =
        PendingIntent.getService(ctx, code,
            Intent(ctx, EngineService::class.java).setAction(a), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun notification(ctx: Context, base: Notification.Builder): Notification.Builder {
        val p = Engine.player ?: return base
        update(ctx)
        // Actions are added as previous, play/pause, next, which indices 0, 1, 2 in the compact
        // view refer to; the notification is ongoing only while playing, so a paused one can be
        // swiped away.
        val t = p.current()
        cover(ctx, t)?.let { base.setLargeIcon(it) }
        return base.setContentTitle(t?.title ?: "DSP").setContentText(t?.sub?.takeIf { it.isNotBlank() } ?: L.t("DSP · свой движок"))
            .addAction(Notification.Action.Builder(Icon.createWithResource(ctx, android.R.drawable.ic_media_previous), L.t("Назад"), act(ctx, "mprev", 21)).build())
            .addAction(Notification.Action.Builder(Icon.createWithResource(ctx, if (p.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play), L.t(if (p.playing) "Пауза" else "Играть"), act(ctx, "mpp", 22)).build())
            .addAction(Notification.Action.Builder(Icon.createWithResource(ctx, android.R.drawable.ic_media_next), L.t("Вперёд"), act(ctx, "mnext", 23)).build())
            .setStyle(Notification.MediaStyle().setMediaSession(session(ctx).sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .setOngoing(p.playing)
    }
}
