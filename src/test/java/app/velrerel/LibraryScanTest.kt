/*
 * Puts audio rows into MediaStore through the content resolver after MediaStoreStub.install, then
 * grants the storage permission straight through onRequestPermissionsResult. The test polls the
 * player's queue until the scanned songs arrive. song fills in the display name, duration, title
 * and relative path of one row. While waiting, the main looper is idled so that results posted to
 * it reach the queue, with a 10 s cap.
 */
package app.velrerel

import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {
    /**
     * The default path ends with a slash, which is expected to be gone from Track.folder.
     */
    private fun song(name: String, durMs: Long, title: String? = null, path: String = "Music/Rock/") =
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name); put(MediaStore.Audio.Media.DURATION, durMs)
            put(MediaStore.Audio.Media.TITLE, title); put(MediaStore.Audio.Media.RELATIVE_PATH, path)
        })

    /** Once the storage permission is granted, the two songs in MediaStore reach the player with clean
     *  names; a 5 s clip is left out. */
    @Test fun grantedPermissionScansSongsIntoThePlayer() {
        MediaStoreStub.install()
        // The title carries a track number, underscores and a site suffix. The expected result is
        // the artist and title in Cyrillic, joined by a dash.
        song("02_kino_-_gruppa_krovi_(muzofond.fm).mp3", 285_000, "02_kino_-_gruppa_krovi_(muzofond.fm)")
        song("Queen - Bohemian Rhapsody.flac", 354_000)
        // This 5 s row must not reach the queue, which the final list of two songs checks.
        song("whatsapp-ptt-0001.opus", 5_000)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.onRequestPermissionsResult(1, arrayOf(Library.perm()), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pl = Engine.player!!
        // Only entries whose URI authority is "media" are counted, so other queue entries do not
        // count toward the two songs.
        fun songs() = pl.queue.filter { it.uri?.authority == "media" }
        val t0 = System.currentTimeMillis()
        while (songs().size < 2 && System.currentTimeMillis() - t0 < 10_000) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf("Кино — Группа крови", "Queen — Bohemian Rhapsody"), songs().map { "${it.artist} — ${it.title}" })
        assertEquals(listOf("Music/Rock", "Music/Rock"), songs().map { it.folder })
        assertEquals(285_000L, songs()[0].dur)
    }
}
