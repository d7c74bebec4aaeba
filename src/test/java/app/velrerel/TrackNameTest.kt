/*
 * Checks the artist and title that TrackName.resolve gives for bare file names and for tags with
 * broken encodings.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Name clean-up rules that the library's titles rest on (dictionaries from assets/names). */
@RunWith(RobolectricTestRunner::class)
class TrackNameTest {
    private fun res(file: String, title: String? = null, artist: String? = null): Pair<String, String> {
        // Library.names runs before each resolve, with the application context.
        Library.names(RuntimeEnvironment.getApplication())
        return TrackName.resolve(file, title, artist).let { it.artist to it.title }
    }

    @Test fun fileNameSplitsCleansAndSpellsRussianInCyrillic() {
        // The cases cover a track-number prefix, underscores with a site tag in brackets, lower
        // case with "(official video)", and an em dash as the separator.
        assertEquals("Кино" to "Группа крови", res("01. Kino - Gruppa krovi.mp3"))
        assertEquals("Кино" to "Звезда по имени солнце", res("kino_-_zvezda_po_imeni_solnce_(muzofond.fm).mp3"))
        assertEquals("Queen" to "Bohemian Rhapsody", res("queen - bohemian rhapsody (official video).mp3"))
        assertEquals("Imagine Dragons" to "Believer", res("Imagine Dragons — Believer.flac"))
    }

    @Test fun brokenTagEncodingsAreRepaired() {
        // Builds broken text on purpose: the title's UTF-8 bytes and the artist's windows-1251
        // bytes are each read as Latin-1. resolve must recover both.
        val utf8AsLatin1 = String("Группа крови".toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
        val cp1251AsLatin1 = String("Кино".toByteArray(charset("windows-1251")), Charsets.ISO_8859_1)
        assertEquals("Кино" to "Группа крови", res("track01.mp3", utf8AsLatin1, cp1251AsLatin1))
    }
}
