/*
 * Holds build-time flags; both are off in this build.
 */
package app.velrerel

// --- ВАРИАНТ ЭТОЙ СБОРКИ

object Variant {
    const val FULL_DEFAULT = false

    const val SHOTS = false
}
