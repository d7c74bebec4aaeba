package app.velrerel

import android.graphics.Paint
import android.os.SystemClock

// Помощники для самописных View: подгон текста под ширину, ограничители значений и признак «идёт ли звук».

const val GRAB_DP = 30f

fun rgR(r: Float) = if (r > 0.5f) r else 0.5f
/**
 * Unlike coerceIn, which throws, a reversed range gives its midpoint: 5f.fitIn(10f, 4f) is 7f.
 */
fun Float.fitIn(lo: Float, hi: Float): Float = when { hi < lo -> (lo + hi) / 2f; this < lo -> lo; this > hi -> hi; else -> this }
@JvmName("fitInOf") fun fitIn(v: Float, lo: Float, hi: Float): Float = v.fitIn(lo, hi)


// Уменьшает размер букв до minTs, пока текст не влезет в maxW; если не влез — обрезает с «…».
fun fitText(s: String, maxW: Float, ts: Float, minTs: Float, p: Paint): String {
    p.textSize = ts
    if (maxW <= 0f) return ""
    // Shrinks in 0.5 steps and never goes below minTs; the Paint keeps the last size tried.
    while (p.measureText(s) > maxW && p.textSize > minTs) p.textSize = maxOf(minTs, p.textSize - 0.5f)
    if (p.measureText(s) <= maxW) return s
    var take = s.length
    // Stops at one character, so the result is at least the first character plus "…", even if that
    // is still too wide.
    while (take > 1 && p.measureText(s.substring(0, take).trimEnd() + "…") > maxW) take--
    return s.substring(0, take).trimEnd() + "…"
}

// Идёт ли звук: анализатор жив и недавний пик громче -70 дБ.
fun liveSound(): Boolean =
    Rta.live() && SystemClock.uptimeMillis() - Procs.peakAt < 700 && Procs.peak > -70
