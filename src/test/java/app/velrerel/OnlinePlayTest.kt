package app.velrerel

import android.media.MediaFormat
import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.YtmServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatTrackShadow::class])
class OnlinePlayTest {
    private val yt = YtmServer()
    @After fun off() { Engine.player?.stop(); Ytm.base = Ytm.ORIGIN; yt.stop() }

    /** An online track's stream is fetched in ranges while it plays, and at its end the player goes on to the next. */
    @Test fun onlineTrackStreamsAndMovesOn() {
        Ytm.base = yt.base
        Engine.init(RuntimeEnvironment.getApplication())
        val songs = Ytm.search("Lumen Drive").shelves.flatMap { it.items }.filter { it.playable }.take(2)
        // Robolectric's extractor doesn't parse media: it is given the stand-in's PCM for a stream still loading
        // (any MediaDataSource) or already whole in the cache (the next track is fetched ahead while one plays),
        // and its codec passes the PCM through.
        val pcm = yt.wav(yt.songs.first { it.id == songs[0].id }).let { it.copyOfRange(44, it.size) }
        for (src in listOf("MediaDataSource") + songs.map { File(YtStream.dir, it.id).absolutePath })
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        Online.play(songs, 0, "Lumen")
        val t0 = System.currentTimeMillis()
        // one main-thread task at a time: the advance to the next track is seen before a later one moves on again
        val main = shadowOf(Looper.getMainLooper())
        while (Engine.player!!.current()?.yt != songs[1].id && System.currentTimeMillis() - t0 < 30_000) {
            if (main.isIdle) Thread.sleep(20) else main.runOneTask()
        }
        assertEquals(songs[1].id, Engine.player!!.current()?.yt)
        assertTrue(yt.ranges.count { it.startsWith(songs[0].id) } > 1)
    }
}
