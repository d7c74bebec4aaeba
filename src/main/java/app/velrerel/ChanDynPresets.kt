/*
 * Holds a fixed table of per-channel presets, each a set of eleven values, and copies the one
 * matching a given id onto a Corner's c*, l* and dynP fields.
 */
package app.velrerel

object ChanDynPresets {
    class P(val id: String, val name: String, val cOn: Boolean, val thr: Double,
            val rat: Double, val att: Double, val rel: Double, val post: Double,
            val lOn: Boolean, val ceil: Double, val lRel: Double)
    val list = listOf(
        P("off", "Выкл", false, -18.0, 2.0, 10.0, 150.0, 0.0, false, -1.0, 60.0),
        P("safe", "Защита динамика", false, -18.0, 2.0, 10.0, 150.0, 0.0, true, -2.0, 80.0),
        P("bass", "Плотный бас / саб", true, -16.0, 3.0, 25.0, 180.0, 2.0, true, -1.0, 120.0),
        P("mid", "Мидбас / овалы", true, -18.0, 2.5, 15.0, 150.0, 1.5, true, -1.5, 80.0),
        P("tw", "Твитеры / верх", true, -20.0, 2.0, 3.0, 80.0, 0.0, true, -4.0, 40.0),
        P("voice", "Голос", true, -20.0, 2.5, 8.0, 120.0, 2.0, false, -1.0, 60.0)
    )
    fun apply(c: Corner, id: String) {
        /**
         * The first matching id wins, so ids must stay unique; an unknown id returns early and
         * leaves the Corner unchanged.
         */
        val p = list.firstOrNull { pp -> pp.id == id } ?: return
        c.cOn = p.cOn; c.cThr = p.thr; c.cRat = p.rat; c.cAtt = p.att; c.cRel = p.rel; c.cPost = p.post
        c.lOn = p.lOn; c.lCeil = p.ceil; c.lRel = p.lRel; c.dynP = p.id
    }
}
