/*
 * Holds the UI colours, the corner colour array and the emoji as mutable globals. The zero and hex
 * values are only initial values, since the init block runs after them on first access to the
 * object.
 */
package app.velrerel

import android.graphics.Color

// ── Текущая палитра UI; значения заполняет Theme ────────
object C {
    var bg = 0;     var bg2 = 0;   var card = 0;  var card2 = 0;  var line = 0
    var text = 0;   var mut = 0;   var acc = 0;   var onAcc = -1
    var acc2 = 0
    var grn: Int = Color.parseColor("#3ECF8E")
    var yel: Int = Color.parseColor("#F2C14E")
    var red: Int = Color.parseColor("#FF6B6B")
    var cyan: Int = Color.parseColor("#53C7F0")
    var corner: IntArray = intArrayOf(Color.parseColor("#7A8CFF"), Color.parseColor("#FF7A9C"),
                                      Color.parseColor("#3ECF8E"), Color.parseColor("#F2C14E"))
    var emoji: String = "🔊"
    /**
     * This runs before any outside code can read a field of C.
     */
    init { Theme.apply("dark") }
}
