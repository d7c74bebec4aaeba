// Stand-in for the device's MediaStore audio index (authority "media"), which Robolectric does not have:
// a ContentProvider over an in-memory SQLite table that runs the caller's projection, selection and order.
// Rows come in through insert(), as on a phone; "_data" may name a file that openFile() hands out.
package app.velrerel

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, " +
            "duration INTEGER, _display_name TEXT, date_added INTEGER, relative_path TEXT, _data TEXT)")
        return true
    }

    override fun query(uri: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        return if (id != null) db.query("audio", proj, "_id = ?", arrayOf(id.toString()), null, null, null)
        else db.query("audio", proj, sel, args, null, null, order)
    }

    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val row = ContentValues(v ?: ContentValues())
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row))
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int {
        val id = uri.lastPathSegment?.toLongOrNull()
        return if (id != null) db.delete("audio", "_id = ?", arrayOf(id.toString())) else db.delete("audio", sel, args)
    }

    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri) = "audio/*"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val path = query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        /** Registers a fresh, empty index under "media" for the running test. */
        fun install(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }
}
