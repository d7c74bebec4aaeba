package app.velrerel

import android.content.ContentValues
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {
    private fun song(name: String, durMs: Long, title: String? = null, path: String = "Music/Rock/") =
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name); put(MediaStore.Audio.Media.DURATION, durMs)
            put(MediaStore.Audio.Media.TITLE, title); put(MediaStore.Audio.Media.RELATIVE_PATH, path)
        })

    /** Two songs in MediaStore come out as two tracks with clean names; a 5 s clip is left out. */
    @Test fun scanListsAudioWithCleanNames() {
        MediaStoreStub.install()
        song("02_kino_-_gruppa_krovi_(muzofond.fm).mp3", 285_000, "02_kino_-_gruppa_krovi_(muzofond.fm)")
        song("Queen - Bohemian Rhapsody.flac", 354_000)
        song("whatsapp-ptt-0001.opus", 5_000)
        val l = Library.scan(RuntimeEnvironment.getApplication())
        assertEquals(listOf("Кино — Группа крови", "Queen — Bohemian Rhapsody"), l.map { "${it.artist} — ${it.title}" })
        assertEquals(listOf("Music/Rock", "Music/Rock"), l.map { it.folder })
        assertEquals(285_000L, l[0].dur)
    }
}
