package app.velrerel

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/** Music library from MediaStore + tag reading. */
object Library {

    /**
     * API 33 and later grant audio through READ_MEDIA_AUDIO; older versions need
     * READ_EXTERNAL_STORAGE.
     */
    fun perm() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
                 else Manifest.permission.READ_EXTERNAL_STORAGE

    fun names(ctx: Context) {
        // словари names/*.txt.gz из assets – вызвать до scan
        if (TrackName.source == null) {
            // всё под try – любой сбой ресурса = просто нет словаря
            val assets = ctx.applicationContext.assets
            // Holds application-context assets so no Activity is kept; key "x" opens
            // names/x.txt.gz, and any failure gives null.
            TrackName.source = { key -> try { assets.open("names/$key.txt.gz") } catch (_: Throwable) { null } }
        }
    }

    /** Имя из имени файла (TrackName.base); пустое → null. */
    fun fileTitle(name: String): String? {
        return TrackName.base(name).ifEmpty { null }
    }

    fun scan(ctx: Context):List<Track> {
        names(ctx)                  // idempotent: ставит source один раз
        val out = mutableListOf<Track>()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.RELATIVE_PATH)
        try {
            // Skips files shorter than 20 s (DURATION is in ms) and orders rows by file name,
            // ignoring case.
            ctx.contentResolver.query(uri, proj, "${MediaStore.Audio.Media.DURATION} >= 20000", null,
                "${MediaStore.Audio.Media.DISPLAY_NAME} COLLATE NOCASE")?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0); val name = c.getString(4) ?: ""
                    // The trailing slash is trimmed so the last folder comes out, e.g.
                    // "Music/Rock/" gives "Rock"; a null path gives "".
                    val rpath = c.getString(7)?.trimEnd('/') ?: ""          // напр. "Music/Slava Marlow"
                    val folder = rpath.substringAfterLast('/')              // последняя папка пути
                    // An album equal to its folder name, ignoring case, is treated as no album.
                    val tAl = c.getString(5).let { if (it == null || it == "<unknown>" || it.equals(folder, true)) null else it }
                    val r = try {
                        val tTi = c.getString(1); val tAr = c.getString(2).let { if (it == null || it == "<unknown>") null else it }
                        TrackName.resolve(name, tTi, tAr, tAl)
                    } catch (_: Throwable) { null }
                    val trackUri = ContentUris.withAppendedId(uri, id)
                    // Title falls back from the resolved name to the file name, then the
                    // MediaStore title, then a fixed word.
                    out += Track(trackUri,
                        r?.title ?: fileTitle(name) ?: c.getString(1) ?: "Трек", null,
                        r?.artist ?: "", c.getLong(3), r?.album ?: "", c.getLong(6),  // дата добавления
                        file = name, folder = rpath)
                }
            }
        } catch (_: Throwable) {}   // битый MediaStore/БД не должен ронять скан → то, что успели собрать
        // Runs after the cursor is closed, also when the query failed.
        TrackName.release()
        try { TrackSort.prep(out) } catch (_: Throwable) {}   // сбой подготовки сортировки не роняет скан
        return out
    }

    /** Трек из единственного Uri (при открытии из проводника): имя файла + метаданные. */
    fun one(ctx: Context, u: Uri, name: String, folder: String = ""): Track {
        names(ctx)
        var title: String? = null; var artist: String? = null; var album: String? = null; var durMs = 0L
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, u)
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            // Duration stays 0 when the tag is missing or not a number.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { durMs = it }
        } catch (_: Throwable) {}   // прочитанное до сбоя остаётся
        try { mmr.release() } catch (_: Throwable) {}    // release() может бросить
        // тот же resolve, что в scan
        val r = try { TrackName.resolve(name, title, artist, album) } catch (_: Throwable) { null }
        return Track(u, r?.title ?: fileTitle(name) ?: name, null, r?.artist ?: "", durMs,
            r?.album ?: "", System.currentTimeMillis() / 1000, file = name, folder = folder)
    }
}
