package app.velrerel

import kotlin.math.abs

/** Результат «Проверки баланса»: разбаланс и то, что его вызывает. */
class BalanceRes(
    val db: Double,                 // громкость, дБ
    val ms: Double,                 // задержка, мс
    val causes: List<Triple<String, Double, (Params) -> Unit>>, // (описание, значение, действие над Params)
) {
    /**
     * Balanced only when the level is within 0.5 dB and the delay is within 0.1 ms.
     */
    val ok get() = abs(db) < 0.5 && abs(ms) < 0.1
}
