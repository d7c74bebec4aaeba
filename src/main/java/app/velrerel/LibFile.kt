/*
 * Holds descriptive fields for one file on disk.
 */
package app.velrerel

import java.io.File

class LibFile(val kind: String, val title: String, val file: File, val key: String, val pack: String, val used: String)
