package app.velrerel

import android.graphics.Color
import kotlin.jvm.Volatile
import kotlin.math.max
import kotlin.math.min

/**
 * Colores por rol, derivados del acento activo.
 *  - engine: el acento elegido (o el color de texto si el acento es casi acromático).
 *  - android y chip: el par de tonos vivos más separados entre sí y del acento;
 *    si no hay par bien diferenciado, tonos del acento rotados ±120°.
 *    Con acento casi acromático usan gris claro / gris oscuro.
 */
object PathCol {
    @Volatile var on = false
    @Volatile var ext = false

    var engine = 0
    var android = 0
    var chip = 0

    /** Umbral de “viveza” (saturación HSV) para considerar un tono bien definido. */
    private const val SAT = 0.25f
    /** Umbral de contraste visible contra la tarjeta de reproducción. */
    private const val CONTRAST = 3.2

    /** Lee el acento actual de [C] y fija motor / android / chip. */
    fun update() {
        val pick = compute(C.acc, C.acc2, C.corner, C.card, C.text)
        engine = pick[0]; android = pick[1]; chip = pick[2]
    }

    /**
     * Devuelve {engine, android, chip} según los colores dados.
     * Lógica:
     *  - Si el acento explícito es casi acromático, devuelve texto y grises.
     *  - Recoge cada color (acentos + esquinas, sin repetir) con saturación ≥[SAT],
     *    brillo ≥0.45 y contraste ≥[CONTRAST] contra la tarjeta.
     *  - De esos, se quedan los que difieren del matiz del acento en ≥40°, y se
     *    elige el par cuya menor distancia de matiz (entre sí y con el acento)
     *    sea máxima: android = el primero, chip = el segundo.
     *  - Si no hay par con distancia ≥40°, se usan tonos del acento rotados ±120°.
     */
    fun compute(acc: Int, acc2: Int, corner: IntArray, card: Int, text: Int): IntArray {
        fun hsv(c: Int) = FloatArray(3).also { Color.colorToHSV(c, it) }
        val accH = hsv(acc)
        // Acento casi acromático (incl. por defecto blanco) → todo neutro.
        if (accH[1] < 0.18f) return intArrayOf(text, Color.rgb(176, 176, 176), Color.rgb(120, 120, 120))
        fun hueDist(a: Float, b: Float): Float {
            val d = kotlin.math.abs(a - b)
            // Hue is circular, so 350° and 10° are 20° apart, not 340°.
            return minOf(d, 360f - d)
        }
        // The accent itself passes this filter, but its hue distance of 0 removes it below.
        val colricos = (listOf(acc, acc2) + corner.toList()).distinct().filter {
            val h = hsv(it); h[1] >= SAT && h[2] >= 0.45f && contrast(it, card) >= CONTRAST
        }
        // De los candidatos se quedan los que difieren del matiz del motor,
        // antes de buscar el par más separado.
        val diferenciados = colricos.filter { hueDist(hsv(it)[0], accH[0]) >= 40f }
        var par: Pair<Int, Int>? = null
        var mejor = 0f
        for (i in diferenciados.indices) for (j in i + 1 until diferenciados.size) {
            val d = minOf(hueDist(hsv(diferenciados[i])[0], hsv(diferenciados[j])[0]),
                hueDist(hsv(diferenciados[i])[0], accH[0]),
                hueDist(hsv(diferenciados[j])[0], accH[0]))
            // The strict comparison keeps the first pair on ties, and a pair at distance 0 is
            // never chosen.
            if (d > mejor) { mejor = d; par = diferenciados[i] to diferenciados[j] }
        }
        // Sin par bien diferenciado → tonos del acento rotados ±120°.
        if (par == null || mejor < 40f)
            return intArrayOf(acc, rot(accH, card, 120f), rot(accH, card, -120f))
        val (x, y) = par
        return intArrayOf(acc, x, y)
    }

    /**
     * Tono del acento rotado [deg], con brillo 0.95 y saturación moderada que se
     * va bajando hasta lograr contraste ≥4 contra la tarjeta.
     */
    private fun rot(hsv: FloatArray, card: Int, deg: Float): Int {
        var s = hsv[1].coerceIn(0.35f, 0.6f)
        var c: Int
        do {
            // Adding 360 before the modulo keeps the hue in [0, 360) for ±120: hue 30 − 120 + 360
            // = 270, and hue 300 + 120 + 360 = 780 % 360 = 60.
            c = Color.HSVToColor(floatArrayOf((hsv[0] + deg + 360f) % 360f, s, 0.95f))
            s -= 0.06f
        } while (contrast(c, card) < 4.0 && s > 0.1f)
        return c
    }

    /** Luminancia relativa (gamma lineal) — para contraste WCAG. */
    private fun lum(c: Int): Double {
        fun ch(v: Int): Double {
            val x = v / 255.0
            return if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * ch(Color.red(c)) + 0.7152 * ch(Color.green(c)) + 0.0722 * ch(Color.blue(c))
    }
    private fun contrast(a: Int, b: Int): Double {
        val la = lum(a); val lb = lum(b)
        // The ratio ranges from 1 (same luminance) to 21 (black against white).
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /** Color de un rol por nombre; cualquier otro nombre da el del motor. */
    fun of(who: String): Int = when (who) { "android" -> android; "chip" -> chip; else -> engine }
}
