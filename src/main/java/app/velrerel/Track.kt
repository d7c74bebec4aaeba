/*
 * Holds one track's metadata. yt yields the scheme-specific part only for ytm URIs. TrackSort.prep
 * fills kA, kF and kT and stamps kLang, recomputing them whenever kLang differs from the requested
 * language.
 */
package app.velrerel

import android.net.Uri

class Track(val uri: Uri?, val title: String, val test: String? = null,
            val artist: String = "", val dur: Long = 0, val album: String = "",
            val added: Long = 0, val file: String = "", val folder: String = "",
            val art: String = "") {
    val yt: String? get() = if (uri?.scheme == "ytm") uri.schemeSpecificPart else null
    val sub: String get() = artist
    // ключи сортировки считаются в TrackSort.prep; kLang — язык, для которого они посчитаны
    var kA: TrackSort.K? = null
    var kF: TrackSort.K? = null
    var kT: TrackSort.K? = null
    @Volatile var kLang = ""
}
