/*
 * Builds the headphone screens and the logic behind them: a tone-based hearing test whose per-ear
 * thresholds become a 10-band per-ear EQ, an offline left/right balance check that runs noise
 * through a separate Processor and tries switching off suspect settings, and the headphone tab
 * with the scene pad, per-corner channel panels and a Bluetooth card. UI handlers write into the
 * shared params a.p and then call Engine.changed() or eqApply so the engine picks the change up.
 * Views are not patched in place: handlers rebuild them through sheetFill, show, hpTabFill or
 * hpTabSliders. Hearing-test state is kept in hearStep (−1 when idle), hearEar (0 left, 1 right)
 * and hearThr[ear][step]. The balance check runs on a worker thread and posts its result back with
 * runOnUiThread.
 */
package app.velrerel

import android.content.Intent
import android.media.AudioDeviceInfo
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.Random
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Draws the hearing test as a small state machine driven by hearStep and hearEar, plus a card for
 * editing the per-ear EQ by hand; every button changes state and then calls sheetFill so the whole
 * sheet is redrawn from that state.
 */
fun MainActivity.hearSheet(): View {
    val a = this
    return a.u.col(0, 12).apply {
        addView(a.u.card().apply {
            addView(a.u.h("🦻 Тест слуха"))
            addView(a.u.mut(L.t(
                "Надень наушники, громкость телефона — обычная, как слушаешь музыку, и не меняй её до конца теста. " +
                "Для каждого тона двигай ползунок, пока тон не станет едва слышен. Тест не медицинский — только подгонка звука.")))
            // A negative step means no test is running. Starting resets to the left ear and the
            // first frequency, and plays that tone at the level already stored in hearThr, so the
            // slider resumes from the last result.
            if (a.hearStep < 0) {
                addView(a.u.btn("▶ Начать тест (левое ухо)", true) {
                    a.hearEar = 0; a.hearStep = 0
                    // The last argument of HearTone.play is true for the left ear, matching the
                    // hearEar == 0 checks used elsewhere.
                    HearTone.play(a.HEAR_F[0], a.hearThr[0][0], true); a.sheetFill()
                })
            } else {
                val f = a.HEAR_F[a.hearStep]; val ear = L.t(if (a.hearEar == 0) "левое" else "правое")
                addView(a.u.text(L.t("Ухо:") + " $ear · ${a.fmtHz(f)} · ${a.hearStep + 1}/${a.HEAR_F.size}",
                    14, C.text, true))
                // The slider writes straight into hearThr, range −90…−10 dB in 1 dB steps. Live
                // moves replay the tone at the new level, so the user hears each change while
                // dragging.
                addView(a.u.slider("Громкость тона", -90.0, -10.0, 1.0, a.hearThr[a.hearEar][a.hearStep],
                    { a.spDb(it) }) { v, live ->
                    a.hearThr[a.hearEar][a.hearStep] = v
                    if (live) HearTone.play(f, v, a.hearEar == 0)
                })
                val cr = a.u.flow(6)
                cr.addView(a.u.btn("✔ Едва слышно — дальше", true) {
                    // Order: every frequency of the left ear, then the right ear from step 0, then
                    // stop and apply. With N entries in HEAR_F the test takes 2N confirmations,
                    // and applyHear reads exactly 8 thresholds per ear.
                    if (a.hearStep < a.HEAR_F.size - 1) {
                        a.hearStep++
                        HearTone.play(a.HEAR_F[a.hearStep], a.hearThr[a.hearEar][a.hearStep], a.hearEar == 0)
                    } else if (a.hearEar == 0) {
                        a.hearEar = 1; a.hearStep = 0
                        HearTone.play(a.HEAR_F[0], a.hearThr[1][0], false)
                    } else {
                        // The tone is stopped and hearStep set to −1 before applying, so the
                        // redraw below shows the start button again.
                        HearTone.stop(); a.hearStep = -1; a.applyHear()
                        Tip.show(a, L.t("Готово: эквалайзер по ушам включён"))
                    }
                    a.sheetFill()
                })
                // Stopping abandons the test but keeps the thresholds already entered; earOn and
                // the ear curves are left as they were.
                cr.addView(a.u.btn("Стоп") { HearTone.stop(); a.hearStep = -1; a.sheetFill() })
                addView(cr)
            }
        })

        addView(a.u.card().apply {
            addView(a.u.switch_("Коррекция по ушам", a.p.earOn,
                L.t("Работает в наушниках, после всей остальной обработки.")) {
                a.p.earOn = it; Engine.changed(); a.sheetFill() })
            // Each pair holds a reference to the live array in a.p, so slider writes at arr[i]
            // change earL/earR directly.
            for ((name, arr) in listOf(L.t("Левое ухо") to a.p.earL, L.t("Правое ухо") to a.p.earR)) {
                addView(a.u.text(name, 13.5, C.text, true))
                for (i in 0 until 10) addView(a.u.slider(a.fmtHz(OCT10[i]), -12.0, 12.0, 0.5, arr[i],
                    { v -> a.spDb(v) }) { v, live -> arr[i] = v; a.eqApply(live) })
            }
            // Zeroes both ear curves and turns correction off; hearThr is not cleared, so a new
            // test starts from the old levels.
            addView(a.u.btn("Сбросить") {
                a.p.earL.fill(0.0); a.p.earR.fill(0.0); a.p.earOn = false; Engine.changed(); a.sheetFill() })
        })
    }
}

/** Тест слуха → эквалайзер по ушам: отклонение порогов от середины × 0,6, предел ±10 дБ,
 *  перенос на 10 полос, ниже 250 Гц — вполовину. */
fun MainActivity.applyHear() {
    val a = this
    for (ear in 0..1) {
        val r = a.hearThr[ear]
        // base is the median of the 8 thresholds, the mean of the 4th and 5th sorted values.
        // Example: sorted [−60,−55,−50,−50,−45,−40,−40,−30] gives (−50 + −45)/2 = −47.5.
        val base = (r.sorted()[3] + r.sorted()[4]) / 2
        // A higher threshold means the tone had to be louder, so it gets a boost. A point 10 dB
        // above base gives +6 dB; one 20 dB above gives 12, clamped to +10.
        val corr = DoubleArray(8) { ((r[it] - base) * 0.6).coerceIn(-10.0, 10.0) }
        val dst = if (ear == 0) a.p.earL else a.p.earR
        for (i in 0 until 10) {
            val f = OCT10[i]
            // Band frequencies are clamped to 250…8000 Hz before interpolating corr over HEAR_F,
            // so lower bands reuse the 250 Hz value and higher ones the 8000 Hz value. Bands below
            // 250 Hz are then halved: +4 dB at 250 Hz becomes +2 dB at 63 Hz.
            dst[i] = Params.interpLog(a.HEAR_F, corr, f.coerceIn(250.0, 8000.0)) *
                (if (f < 250.0) 0.5 else 1.0)
        }
    }
    // Correction is switched on only after both curves are written, and Engine.changed() publishes
    // both together.
    a.p.earOn = true
    Engine.changed()
}

/** Прогоняет одинаковый в Л и П розовый шум через процессор с данными настройками и
 *  возвращает разницу громкости ушей (дБ) и задержку между ними (мс). */
private fun measureBalance(params: Params): Pair<Double, Double> {
    // Sets the shared Out.quadActive flag to false before measuring; this function does not
    // restore it.
    Out.quadActive = false
    // 96000 frames is 2 s at 48 kHz. The buffer is interleaved stereo, so it holds 2n floats.
    val n = 96000
    val inp = FloatArray(n * 2)
    var b0 = 0.0; var b1 = 0.0; var b2 = 0.0
    // A fixed seed makes the noise identical on every call, so measurements differ only by the
    // settings passed in.
    val r = Random(11)
    for (i in 0 until n) {
        val w = r.nextGaussian()
        // Three one-pole filters fed by the same Gaussian sample, summed with a direct term and
        // scaled down, shape white noise into the tilted noise the KDoc describes.
        b0 = 0.99765 * b0 + w * 0.0990460; b1 = 0.96300 * b1 + w * 0.2965164; b2 = 0.57 * b2 + w * 1.0526913
        val v = ((b0 + b1 + b2 + w * 0.1848) * 0.03).toFloat()
        // Left and right get the same sample, so any level or timing difference in the output
        // comes from the processor.
        inp[2 * i] = v; inp[2 * i + 1] = v
    }
    // A new Processor is built and configured with the candidate params on each call, rather than
    // using the live engine's instance.
    val p = Processor(48000.0).also { it.syncComp = true }
    p.configure(params, true, Engine.eqGains)
    val out = FloatArray(inp.size)
    var pos = 0
    // Processes in blocks of at most 256 frames, copying each block into a temporary array that
    // process() works on and then back into out. 96000 frames is exactly 375 blocks.
    while (pos < n) {
        val cnt = min(256, n - pos)
        val f = FloatArray(cnt * 2)
        System.arraycopy(inp, pos * 2, f, 0, cnt * 2)
        p.process(f, cnt)
        System.arraycopy(f, 0, out, pos * 2, cnt * 2)
        pos += cnt
    }
    var el = 0.0; var er = 0.0
    // Energy is summed only from frame 24000 (0.5 s), which skips the start-up part of filters and
    // delays.
    for (i in 24000 until n) {
        el += out[2 * i].toDouble() * out[2 * i]; er += out[2 * i + 1].toDouble() * out[2 * i + 1]
    }
    var best = -1e30; var bestLag = 0
    // Cross-correlates left against right shifted by ±144 samples (±3 ms at 48 kHz), using every
    // 3rd frame to save time. A positive bestLag means the right channel is later: a 48-sample
    // delay gives 48/48 = 1.0 ms.
    for (lag in -144..144) {
        var s = 0.0; var i = 24000
        while (i < n - 200) { s += out[2 * i].toDouble() * out[2 * (i + lag).coerceIn(0, n - 1) + 1]; i += 3; }
        if (s > best) { best = s; bestLag = lag }
    }
    // A positive dB value means the right ear is louder: er = 2·el gives +3.01 dB. The 1e-20 terms
    // keep log10 finite on silent output.
    return 10 * log10((er + 1e-20) / (el + 1e-20)) to bestLag / 48.0
}

/** Замер на копии текущих настроек. При заметном перекосе по очереди выключает подозреваемые
 *  настройки и оставляет те, без которых перекос падает хотя бы вдвое. */
fun MainActivity.balanceMeasure(): BalanceRes {
    val a = this
    // Copies the live params through a JSON round trip and then copies huChip explicitly, so each
    // tweak only changes a private copy, never a.p.
    fun measure(tweak: (Params) -> Unit): Pair<Double, Double> {
        val p = Params()
        p.fromJson(a.p.toJson())
        p.huChip = a.p.huChip
        tweak(p)
        return measureBalance(p)
    }
    val base = measure { }
    // Each suspect pairs a label with a function that switches one group of features off. The same
    // function is stored in causes so balanceSheet can later apply it to the live params.
    val suspects = listOf<Pair<String, (Params) -> Unit>>(
        "поворот сцены" to { q -> q.hpRot = 0.0 },
        "сдвинутые динамики" to { q -> q.hpReset() },
        "уровни и задержки виртуальных динамиков" to { q ->
            for (cn in q.hpCorners) { cn.db = 0.0; cn.lvl = 0.0; cn.ms = 0.0; cn.mute = false; cn.inv = false
                cn.eq.fill(0.0); cn.hp = 0.0; cn.lp = 0.0; cn.bb = 0.0; cn.soft = 0.0
                cn.cOn = false; cn.lOn = false } },
        "подгонка под слух (по уху)" to { q -> q.earOn = false },
        "сцена в наушниках" to { q -> q.sceneOn = false },
        "ширина и голос" to { q -> q.vcOn = false; q.widthOn = false },
    )
    val causes = ArrayList<Triple<String, Double, (Params) -> Unit>>()
    // The search runs only when the imbalance is at least 0.5 dB or 0.1 ms; otherwise causes stays
    // empty.
    if (Math.abs(base.first) >= 0.5 || Math.abs(base.second) >= 0.1) {
        for ((label, clear) in suspects) {
            val res = measure(clear)
            // Score = |dB| + 3·|ms|. A suspect counts if clearing it at least halves the base
            // score. Example: base 2 dB, 0.2 ms → 2.6; cleared 0.8 dB, 0.1 ms → 1.1 < 1.3, so it
            // is reported. Each suspect is tested alone against base, so several can be reported.
            if (Math.abs(res.first) + Math.abs(res.second) * 3 <
                (Math.abs(base.first) + Math.abs(base.second) * 3) * 0.5)
                // Stores the dB imbalance measured without this feature; balanceText prints it as
                // the value after removing it.
                causes.add(Triple(label, res.first, clear))
        }
    }
    return BalanceRes(base.first, base.second, causes)
}

fun MainActivity.balanceText(r: BalanceRes): String = buildString {
    append(L.t("Движок приложения, твои настройки наушников:") + "\n")
    // "Equal" needs |dB| < 0.05 and "in time" needs |ms| < 0.01. These are much tighter than the
    // search thresholds, so small leftovers are still printed as numbers.
    val chan = if (Math.abs(r.db) < 0.05) L.t("Громкость ушей одинаковая")
        else L.t(if (r.db > 0.0) "Правое ухо громче на" else "Левое ухо громче на") +
            String.format(" %.1f ", Math.abs(r.db)) + L.t("дБ")
    val time = if (Math.abs(r.ms) < 0.01) L.t("по времени ровно")
        else L.t(if (r.ms > 0.0) "правое запаздывает на" else "левое запаздывает на") +
            String.format(" %.2f ", Math.abs(r.ms)) + L.t("мс")
    append("$chan; $time\n")
    if (r.ok) append("\n" + L.t("✔ Баланс ровный: приложение звук в сторону не сдвигает."))
    else {
        for ((label, solo, _) in r.causes)
            append("\n" + L.t("⚠ Сдвигает:") + " " + L.t(label) +
                String.format(" (" + L.t("без этого") + " %+.1f " + L.t("дБ") + ")", solo))
        // Reached when no single suspect halves the score, or when the search was skipped.
        if (r.causes.isEmpty()) append("\n" + L.t("Одной настройкой причину не найти: сдвиг складывается из нескольких."))
    }
}

fun MainActivity.balanceCheck(): String = balanceText(balanceMeasure())

/** Делает ухо тише: снижает уровень виртуальных динамиков этой стороны на db (в пределах −20…+6 дБ). */
fun MainActivity.trimEar(right: Boolean, db: Double) {
    val a = this
    // Corners 1 and 3 are the right-side speakers (ПП, ЗП), and 0 and 2 the left ones, as in the
    // ПЛ/ПП/ЗЛ/ЗП order used on this screen.
    val corners = if (right) intArrayOf(1, 3) else intArrayOf(0, 2)
    // Lowers the level by db, clamped to −20…+6. Example: a corner at 0 dB trimmed by 1.5 becomes
    // −1.5 dB; trimming −19.5 by 1 stops at −20.
    for (c in corners) a.p.hpCorners[c].db = (a.p.hpCorners[c].db - db).coerceIn(-20.0, 6.0)
    Engine.changed()
}

/** Шторка с итогом замера и действием: убрать первую найденную причину или подровнять громкое ухо. */
fun MainActivity.balanceSheet(r: BalanceRes) {
    val a = this
    a.openSheet(L.t("Баланс Л/П")) {
        a.u.col(0, 10).apply {
            addView(a.u.card().apply { addView(a.u.text(a.balanceText(r), 14, C.text)) })
            addView(a.u.card().apply {
                // A positive db means the right ear is louder, matching the sign produced by
                // measureBalance.
                val right = r.db > 0.0
                val w = L.t(if (right) "правое" else "левое")
                // When the result is ok the processing is not shifting the sound, so the user is
                // asked which ear they hear as louder, and is pointed outside the app.
                if (r.ok) {
                    addView(a.u.text(L.t("Какое ухо ты слышишь громче?"), 14, C.text, true))
                    val fr = a.u.flow(6)
                    fr.addView(a.u.btn("◀ " + L.t("Левое")) { a.earAdvice(false) })
                    fr.addView(a.u.btn(L.t("Правое") + " ▶") { a.earAdvice(true) })
                    fr.addView(a.u.btn("✔ " + L.t("Одинаково")) {
                        a.closeSheet(); Tip.show(a, L.t("Отлично — баланс в порядке")) })
                    addView(fr)
                } else if (r.causes.isNotEmpty()) {
                    // Only the first found cause is offered. Its function is the same one used on
                    // the measurement copy, now applied to the live params.
                    val (keyRu, _, clear) = r.causes.first()
                    addView(a.u.text(L.t("Громче") + " " + w + " " + L.t("ухо") +
                        String.format(" (%.1f ", Math.abs(r.db)) + L.t("дБ") + "). " +
                        L.t("Убрать причину:") + " «" + L.t(keyRu) + "»?", 14, C.text, true))
                    addView(a.u.flow(6).apply {
                        addView(a.u.btn("✔ " + L.t("Убрать"), true) {
                            clear(a.p); Engine.changed(); a.closeSheet()
                            Tip.show(a, L.t("Убрано:") + " " + L.t(keyRu)); a.show() })
                        addView(a.u.btn(L.t("Оставить — так задумано")) { a.closeSheet() })
                    })
                } else {
                    addView(a.u.text(L.t("Громче") + " " + w + " " + L.t("ухо") +
                        String.format(" (%.1f ", Math.abs(r.db)) + L.t("дБ") + "). " +
                        L.t("Подровнять — сделать его тише?"), 14, C.text, true))
                    addView(a.u.flow(6).apply {
                        addView(a.u.btn("✔ " + L.t("Подровнять"), true) {
                            // Trims the louder ear by the whole measured difference.
                            a.trimEar(right, Math.abs(r.db)); a.closeSheet()
                            Tip.show(a, L.t("Подровнял")); a.show() })
                        addView(a.u.btn(L.t("Оставить")) { a.closeSheet() })
                    })
                }
            })
        }
    }
}

fun MainActivity.earAdvice(right: Boolean) {
    val a = this
    a.openSheet(L.t(if (right) "Громче правое ухо" else "Громче левое ухо")) {
        a.u.col(0, 10).apply { addView(a.u.card().apply {
            val w = L.t(if (right) "правое" else "левое"); val o = L.t(if (right) "левое" else "правое")
            addView(a.u.text(L.t("В обработке оба уха одинаковые — перекос дальше по пути звука. Проверь по порядку:"), 14, C.text, true))
            addView(a.u.text("1. " + L.t("«Баланс звука» в настройках Android (Специальные возможности → Аудио): ползунок посередине?"), 13.5, C.text))
            addView(a.u.text("2. " + L.t("Поменяй наушники местами (левый — в правое ухо). Если громче стало") + " " + o +
                " — " + L.t("дело в наушниках; если по-прежнему") + " " + w + " — " + L.t("в телефоне, источнике или самом треке."), 13.5, C.text))
            addView(a.u.text("3. " + L.t("Bluetooth: отключи и подключи наушники заново — иногда громкость каналов «залипает»."), 13.5, C.text))
            val fr = a.u.flow(6)
            // Each tap trims the ear by another 1 dB without closing the sheet, so taps add up
            // until trimEar reaches its −20 dB limit.
            fr.addView(a.u.btn(L.t("Подровнять в приложении:") + " " + w + " −1 " + L.t("дБ")) {
                a.trimEar(right, 1.0); Tip.show(a, "$w −1 " + L.t("дБ")) })
            fr.addView(a.u.btn(L.t("Готово")) { a.closeSheet(); a.show() })
            addView(fr)
        }) }
    }
}

fun MainActivity.hpCard(): LinearLayout {
    val a = this
    return a.u.card().apply {
        addView(a.u.h("🎧 Под твои наушники"))
        addView(a.u.mut("Работает и без Shizuku: коррекция под модель, бережный лимитер " +
            "и настройки каждого уха (ПЛ — левое, ПП — правое, ниже)."))
        addView(a.u.text(L.t("Коррекция под модель (AutoEQ):") +
            " " + (a.p.hpEqName.ifEmpty { L.t("нет") }), 13.5, C.text, true))
        if (a.p.hpEqName.isNotEmpty()) a.aeqDetails(this)
        addView(a.u.flow(6).apply {
            addView(a.u.btn("🔎 Найти свои наушники", true) { a.autoEqSheet() })
            addView(a.u.btn("📄 Свой файл…") {
                // Opens the system document picker with request code 14; the result is handled in
                // the activity. If starting the picker throws, runCatching ignores it.
                runCatching { a.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/*", "application/octet-stream")), 14) }
            })
            if (a.p.hpEqName.isNotEmpty()) addView(a.u.btn("Убрать") {
                // Removing the correction zeroes the curve and clears its name and file field; the
                // name being empty is what hides the details and this button.
                a.p.hpEq.fill(0.0); a.p.hpEqName = ""; a.p.hpEqF = ""
                Engine.changed(); a.show() })
        })
        addView(a.u.btn("⚖ Проверить баланс Л/П") {
            Tip.show(a, L.t("Проверяю…"))
            // The measurement runs on a plain thread to keep the UI responsive. Success or failure
            // is handed back to the UI thread before any view is touched.
            Thread {
                val res = runCatching { a.balanceMeasure() }
                a.runOnUiThread {
                    res.onSuccess { a.balanceSheet(it) }
                    res.onFailure { Tip.show(a, L.t("Проверка не удалась:") + " " + it.message, true) }
                }
            }.start()
        })
        addView(a.u.mut("Коррекция (AutoEQ) выравнивает АЧХ самих наушников. Эквалайзер с пресетами " +
            "работает поверх неё — это уже подгонка под стиль и под тебя. База встроена: OPRA (июль 2026) " +
            "и AutoEQ — почти 10 000 профилей, у многих моделей несколько вариантов от разных замеров. " +
            "Новее — «🌐 Обновить из интернета» в поиске. Свой файл: GraphicEQ или ParametricEQ (.txt) с " +
            "autoeq.app. Коррекция работает только в наушниках — в машине её нет."))
        // The switch shows as on only when the limiter is enabled with the "hp" preset.
        val soft = a.p.lim.on && a.p.lim.preset == "hp"
        addView(a.u.switch_("Бережно к ушам", soft,
            "Лимитер «Наушники»: без усиления, мягкие пики. Выключишь — вернётся прежний лимитер.") { on ->
            if (on) { a.uiPrefs().edit().putString("hpLimBak", a.p.toJson().toString()).apply()
                a.p.lim.apply("hp") }
            else { val bak = a.uiPrefs().getString("hpLimBak", null)
                if (bak != null) runCatching { val tmp = Params(); tmp.fromJson(JSONObject(bak))
                    tmp.lim.copyTo(a.p.lim) } else a.p.lim.apply("clean")
                a.uiPrefs().edit().remove("hpLimBak").apply() }
            Engine.changed(); a.show() })
        addView(a.u.text(L.t("Кроссфид"), 13.5, C.mut))
        addView(a.u.row(6, false).apply {
            // Crossfeed has levels 0–3. Each chip gets layout weight 1 with zero width, so the
            // four share the row equally on a single line.
            listOf(0 to "Выкл", 1 to "Мягкий", 2 to "Средний", 3 to "Сильный").forEach { (v, nm) ->
                addView(a.u.chip(nm, a.p.xfeed == v) {
                    a.p.xfeed = v; Engine.changed(); a.show() }.apply {
                    setPadding(a.u.dp(4), paddingTop, a.u.dp(4), paddingBottom); gravity = Gravity.CENTER
                    maxLines = 1 }, a.u.lp(0, -2, 1f))
            }
        })
        addView(a.u.mut(L.t("Кроссфид: немного низа каждого канала — в другое ухо, как от колонок. " +
            "Звук выходит «из головы», жёсткое стерео старых записей не режет слух. " +
            "Голос по центру не меняется.")))
    }
}

// === Сцена в наушниках ===
fun MainActivity.hpTab(): LinearLayout {
    val a = this
    return a.u.col(0, 12).apply {
        addView(a.listenRow()); addView(a.hpCard())
        a.btCard()?.let { addView(it) }   // только когда вывод идёт через Bluetooth
        if (!Skin.modern) addView(a.volCard())
        // The pad shares the live params and the current corner selection, so dragging on it edits
        // a.p directly.
        val pad = HpView(a); pad.p = a.p; pad.sel = a.hpSel
        addView(a.u.card().apply {
            addView(a.u.h("🎧 Сцена в наушниках"))
            addView(a.u.mut("Песня разбирается по частотам, и каждая ставится в одно место " +
                "вокруг головы — туда, где она стоит в миксе: гитара слева — к ПЛ, вокал — прямо, " +
                "«воздух» и реверб — назад к ЗЛ/ЗП. В каждое ухо звук приходит один раз, с разницей " +
                "по времени и «тенью головы» — снаружи головы, без эха и гребёнки, тембр не окрашивается."))
            val wide = a.isWide()
            // Pad height is 360 dp on wide layouts and 320 dp otherwise, capped at screen height
            // minus 160 dp and never below 220 dp. Example: a 600 dp tall, narrow screen gives
            // min(320, 440) = 320 dp.
            val h = min(a.u.dp(if (wide) 360 else 320), a.resources.displayMetrics.heightPixels - a.u.dp(160))
                .coerceAtLeast(a.u.dp(220))
            addView(pad, a.u.lp(-1, h))
            addView(a.u.mut("Тап по динамику — его канал ниже. Потяни динамик — встанет куда угодно: " +
                "по кругу — направление, ближе к голове — громче, дальше — тише. " +
                "Ползунки двигают пары симметрично."))
            if (a.p.hpMoved() || Math.abs(a.p.hpRot) > 0.5) addView(
                a.u.btn("↺ " + L.t("Вернуть динамики и поворот на место")) {
                    a.p.hpReset(); a.p.hpRot = 0.0; Engine.changed(); a.show() })
            addView(a.u.mut("Крутить сцену — тяни пальцем по внешнему кольцу или поверни двумя пальцами. " +
                "Двойной тап по голове — всё на место."))
            // ползунки пересобираются, когда сцену двигают пальцем
            val sliders = a.u.col(0, 6).also { hpTabSliders(it, a, pad) }
            addView(sliders)
            // While dragging, the sliders are rebuilt so they show the values the pad just
            // changed.
            pad.onMove = { live -> a.eqApply(live); if (live) hpTabSliders(sliders, a, pad) }
            addView(a.u.row(8).apply {
                // Each preset is (name, front angle, rear angle) paired with a room amount.
                val presets = listOf(Triple("Стандарт 4.0", 30.0, 110.0) to 0.25,
                    Triple("Студия", 30.0, 110.0) to 0.2, Triple("Широко", 45.0, 120.0) to 0.3,
                    Triple("Зал", 35.0, 140.0) to 0.6, Triple("Чисто (без комнаты)", 30.0, 120.0) to 0.0)
                for ((p, rm) in presets) {
                    // A chip is lit only when the speakers are unmoved and the front, rear and
                    // room values match within 0.5° and 0.01.
                    val on = !a.p.hpMoved() && Math.abs(a.p.hpFront - p.second) < 0.5 &&
                        Math.abs(a.p.hpRear - p.third) < 0.5 && Math.abs(a.p.hpRoom - rm) < 0.01
                    // Passes areaPreset one function that sets the preset values and another that
                    // puts front, rear, room and rotation back to the defaults of a fresh Params,
                    // resetting the speakers in both cases.
                    addView(a.u.chip(p.first, on) { a.areaPreset("hpscene", p.first, p.first,
                        null, on, { q -> q.hpFront = p.second; q.hpRear = p.third; q.hpRoom = rm
                            q.hpRot = 0.0; q.hpReset() }, { q -> val b = Params(); q.hpFront = b.hpFront
                            q.hpRear = b.hpRear; q.hpRoom = b.hpRoom; q.hpRot = b.hpRot; q.hpReset() }, tab = true) })
                }
            }.let { HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(it) } })
            addView(a.u.row(6).apply {
                addView(a.u.text("Соло:", 13.5, C.mut))
                // −1 means no solo; corners 0–3 play alone.
                addView(a.u.chip("выкл", a.p.solo < 0) { a.p.solo = -1; Engine.changed(false); a.show() })
                for (i in 0..3) addView(a.u.chip(arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")[i], a.p.solo == i) {
                    a.p.solo = i; Engine.changed(false); a.show() })
            }.let { HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(it) } })
        }.let { a.gate(it, "hp", 0, true) })

        addView(a.gate(a.u.card(color = C.card2).apply {
            addView(a.u.switch_("🎤 Голос и ширина", a.p.vcOn,
                "Голос (общее в Л и П) отдельной ручкой и ширина сцены — расширение звука в наушниках.") {
                a.p.vcOn = it; Engine.changed(); a.show() })
            a.vcPresets(this)
            if (a.p.vcOn) {
                addView(a.u.slider("Голос (центр)", -12.0, 12.0, 0.5, a.p.midDb,
                    { v -> if (Math.abs(v) < 0.05) "как есть" else String.format("%+.1f дБ", v) }) { v, live ->
                        a.p.midDb = v; a.eqApply(live) })
                addView(a.u.slider("Ширина сцены", 0.0, 2.0, 0.05, a.p.width,
                    { v -> if (v < 0.02) "моно" else "${(v * 100).roundToInt()} %" }) { v, live ->
                        a.p.width = v; a.eqApply(live) })
            }
        }, "hp"))

        // When a speaker is tapped on the pad, the selection is stored and the channel panel below
        // is rebuilt for that corner.
        val holder = a.u.col(0, 10).also { hl -> pad.onSel = { idx -> a.hpSel = idx; hpTabFill(hl, a, pad) } }
        fun fill() = hpTabFill(holder, a, pad)
        fill(); addView(holder)

        // Тест слуха и свой эквалайзер на каждое ухо
        addView(a.u.card(color = C.card2).apply {
            addView(a.u.text(L.t("🦻 Подгонка под слух") + (if (a.p.earOn) " · " + L.t("включена") else ""),
                14, C.text, true))
            addView(a.u.mut(L.t("По желанию: короткий тест тонами для каждого уха — и свой эквалайзер на левое и правое ухо.")))
            addView(a.u.btn("Открыть подгонку…") { a.openSheet(L.t("Подгонка под слух")) { a.hearSheet() } })
        })
    }
}

private fun hpTabSliders(host: LinearLayout, a: MainActivity, pad: HpView) {
    // Clears the host first, so repeated calls from onMove replace the sliders instead of adding
    // more.
    host.removeAllViews()
    host.addView(a.u.slider("Ширина переда", 10.0, 80.0, 1.0, a.p.hpFront,
        { "±${it.roundToInt()}°" }) { v, live -> a.p.hpFront = v; pad.invalidate(); a.eqApply(live) })
    host.addView(a.u.slider("Тыл", 95.0, 170.0, 1.0, a.p.hpRear,
        { "±${it.roundToInt()}°" }) { v, live -> a.p.hpRear = v; pad.invalidate(); a.eqApply(live) })
    // Positive rotation is labelled as turning left and negative as right.
    host.addView(a.u.slider("Поворот сцены", -180.0, 180.0, 1.0, a.p.hpRot,
        { if (Math.abs(it) < 0.5) "прямо" else if (it > 0) "влево ${it.roundToInt()}°" else "вправо ${(-it).roundToInt()}°" })
    { v, live -> a.p.hpRot = v; pad.invalidate(); a.eqApply(live) })
    host.addView(a.u.slider("Пространство назад (реверб, «воздух»)", 0.0, 1.0, 0.05, a.p.aiDepth,
        { if (it < 0.02) "всё спереди" else "${(it * 100).roundToInt()} %" })
    { v, live -> a.p.aiDepth = v; a.eqApply(live) })
    host.addView(a.u.slider("Комната (звук снаружи головы)", 0.0, 1.0, 0.05, a.p.hpRoom,
        { if (it < 0.02) "выкл" else "${(it * 100).roundToInt()} %" })
    { v, live -> a.p.hpRoom = v; a.eqApply(live) })
}

private fun hpTabFill(host: LinearLayout, a: MainActivity, pad: HpView) {
    // Rebuilds the whole channel panel for the selected corner. c is the live corner object, so
    // sliders write into it; chip handlers call hpTabFill again to redraw with the new state.
    host.removeAllViews()
    val c = a.p.hpCorners[a.hpSel]
    a.u.card().apply {
        addView(a.u.text(arrayOf("Перед левый", "Перед правый", "Зад левый", "Зад правый")[a.hpSel] +
            " · " + L.t("наушники"), 16, C.corner[a.hpSel], true))
        val rowP = a.u.row(6).apply {
            for (i in 0..3) addView(a.u.chip(arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")[i], a.hpSel == i) {
                // Updates both the activity's selection and the pad's, then redraws the pad and
                // the panel.
                a.hpSel = i; pad.sel = i; pad.invalidate(); hpTabFill(host, a, pad) })
        }
        addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(rowP) })
        addView(a.u.slider("Уровень", -24.0, 6.0, 0.5, c.db, { String.format("%+.1f дБ", it) }) { v, live ->
            c.db = v; a.eqApply(live) })
        val ctlRow = a.u.row(8).apply {
            addView(a.u.chip(if (c.mute) "Канал выключен" else "Канал играет", !c.mute) {
                c.mute = !c.mute; Engine.changed(); pad.invalidate(); hpTabFill(host, a, pad) })
            addView(a.u.btn("🔊 Тест") { Engine.testCorner(a.hpSel) })
            addView(a.u.btn("■") { Procs.corner(-1); Engine.player?.stop() })
        }
        addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(ctlRow) })
        val extra = ChPresets.selected(c)
        val chRow = a.u.row(6).apply {
            for (p in ChPresets.all.filter { it.id in setOf("flat", "voice", "bass", "nohum", "fill") }) {
                // The "flat" chip is lit only when no extra presets are selected and the corner
                // matches "flat"; any other chip is lit when its id is in the selected set.
                addView(a.u.chip(p.title, if (p.id == "flat") extra.isEmpty() && ChPresets.match(c) == "flat" else p.id in extra) {
                    ChPresets.toggle(c, p.id); Engine.changed(); hpTabFill(host, a, pad) })
            }
        }
        addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(chRow) })
        addView(a.u.btn("Этот канал — на все 4 (уровень, фильтры, EQ, буст, динамика)") {
            // Copies the selected corner onto each of the other three; the identity check skips
            // copying it onto itself.
            a.p.hpCorners.forEach { if (it !== c) c.copyTo(it) }; Engine.changed()
            pad.invalidate(); hpTabFill(host, a, pad)
            Tip.show(a, L.t("Готово: настройки этого канала скопированы на все 4.")) })
        // Corners 2 and 3 are the rear pair, so they get the text about the rear channels.
        if (a.hpSel >= 2) addView(a.u.mut(
            "Задние каналы в наушниках — это «воздух» песни своей стороны (эхо зала, широкие звуки) " +
            "и половина её баса. Их настройки меняют именно эту часть. Проверить: «Соло» этого канала."))
        else addView(a.u.mut("Канал обрабатывает только свою сторону песни: ПЛ — левую, ПП — правую, " +
            "как настоящие динамики. Голос есть в обоих — чтобы изменить его целиком, настрой оба передних канала."))
    }.let { host.addView(a.gate(it, "chmain", a.hpSel)) }

    // === фильтры канала ===
    a.u.card().apply {
        addView(a.u.text("Фильтры канала", 14, C.text, true))
        addView(a.u.slider("ФВЧ (срез низа)", 0.0, 500.0, 5.0, c.hp,
            { if (it <= 0) "выкл" else "${it.toInt()} Гц" }) { v, live -> c.hp = v; a.eqApply(live) })
        addView(a.u.row(6).apply {
            a.SLOPES.forEach { (s, n) -> addView(a.u.chip(n, c.hpSl == s) {
                c.hpSl = s; a.slopeTip(s); Engine.changed(); hpTabFill(host, a, pad) }) }
        })
        addView(a.u.slider("ФНЧ (срез верха)", 0.0, 20000.0, 50.0, c.lp,
            { if (it <= 0) "выкл" else "${it.toInt()} Гц" }) { v, live -> c.lp = v; a.eqApply(live) })
        addView(a.u.row(6).apply {
            a.SLOPES.forEach { (s, n) -> addView(a.u.chip(n, c.lpSl == s) {
                c.lpSl = s; a.slopeTip(s); Engine.changed(); hpTabFill(host, a, pad) }) }
        })
    }.let { host.addView(a.gate(it, "chflt", a.hpSel)) }

    // === эквалайзер канала ===
    a.u.card().apply {
        addView(a.u.text("Эквалайзер канала (10 полос)", 14, C.text, true))
        for (i in 0..9) addView(a.u.slider("${i + 1} · ${if (OCT10[i] >= 1000) "${(OCT10[i] / 1000).toInt()} кГц" else "${OCT10[i].toInt()} Гц"}", -12.0, 12.0, 0.5, c.eq[i],
            { String.format("%+.1f дБ", it) }) { v, live -> c.eq[i] = v; a.eqApply(live) })
        addView(a.u.btn("↺ Сбросить EQ канала") { c.eq.fill(0.0); Engine.changed(); hpTabFill(host, a, pad) })
    }.let { host.addView(a.gate(it, "cheq", a.hpSel)) }

    // === буст баса ===
    a.u.card().apply {
        addView(a.u.text("Буст баса канала", 14, C.text, true))
        addView(a.u.slider("Подъём", -6.0, 12.0, 0.5, c.bb,
            { if (Math.abs(it) < 0.05) "выкл" else String.format("%+.1f дБ", it) }) { v, live -> c.bb = v; a.eqApply(live) })
        addView(a.u.slider("Ниже частоты", 30.0, 200.0, 5.0, c.bbHz,
            { "${it.toInt()} Гц" }) { v, live -> c.bbHz = v; a.eqApply(live) })
    }.let { host.addView(a.gate(it, "cheq", a.hpSel)) }

    // === динамика канала ===
    host.addView(a.dynCard(c) { hpTabFill(host, a, pad) }.let {
        (it as? LinearLayout)?.let { it2 -> a.gate(it2, "chdyn", a.hpSel) } ?: it
    })
}

// === Bluetooth под наушники ===
fun MainActivity.btCard(): LinearLayout? {
    val a = this
    // Returns no card when the real output or its type is unknown, or when the lookup throws.
    val out = runCatching { Out.realOutput(a)?.type }.getOrNull() ?: return null
    // The BLE device types are checked only on API 31 and later, where those constants were added;
    // on older versions only A2DP counts.
    val bt = out == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        (Build.VERSION.SDK_INT >= 31 && (out == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            out == AudioDeviceInfo.TYPE_BLE_SPEAKER))
    return if (!bt) null else a.u.card().apply {
        addView(a.u.h("🔵 Наушники по Bluetooth"))
        addView(a.u.mut(L.t("Кодек Bluetooth (SBC, AAC, LDAC) сжимает звук: пики у самого 0 дБ хрипят, " +
            "верх выше ~16 кГц почти не доходит. Зато самый низ наушники играют лучше любых колонок. " +
            "Лимитер наушников держит пики с запасом и между сэмплами — кодек не перегружается.")))
        addView(a.u.btn("🔵 " + L.t("Пресет «Bluetooth без перегруза»")) { a.tapAi("hp_bt") })
        addView(a.u.mut("Шипящие и тарелки «шуршат», будто пищалка подыхает — это кодек не успевает " +
            "за поднятым верхом (и шумодав наушников его подчёркивает). Поможет антишипение и верх без лишних подъёмов."))
        a.deEssRows(this)
    }
}
