package app.velrerel

import kotlin.jvm.Volatile

/**
 * Estado compartido de la UI: pestaña activa, carpeta abierta y la acción de
 * repintado.
 */
object PlUi {
    @Volatile var tab: String = "lib"
    /** Carpeta abierta (null si no hay ninguna). */
    @Volatile var folder: String? = null
    /**
     * Null means no repaint action is set, so check before invoking.
     */
    var refresh: (() -> Unit)? = null            // acción de repintado, opcional
}
