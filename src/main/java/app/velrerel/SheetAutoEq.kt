/*
 * Builds the AutoEQ headphone-correction sheet and a details panel for the correction currently in
 * use. autoEqSheet sets up a search field, type chips, a refresh button and a result list. Typing
 * and chip taps both lead to fillList, which queries AutoEqDb with the shared aeqQ and aeqT fields
 * and adds one row per hit. Tapping a row applies a local profile at once, or downloads an online
 * one first. applyAeq writes the curve, the name key and a packed "pre|filters" string into p, and
 * aeqDetails reads that string back later.
 */
package app.velrerel

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Locale
import kotlin.math.roundToInt

// Signed value with one decimal and a comma separator, e.g. "+1,5"
fun MainActivity.n1(x: Double): String = "%+.1f".format(Locale.US, x).replace('.', ',')

fun MainActivity.aeqDetails(c: LinearLayout) {
    // With limit 2, only the first '|' splits, so the whole filter text reaches AutoEq.unpack
    // intact. A missing or unparsable preamp falls back to 0.0.
    val parts = p.hpEqF.split('|', limit = 2)
    val pre = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
    val filters = AutoEq.unpack(parts.getOrNull(1) ?: "")
    // copyOf hands the mini view a snapshot, so later writes into p.hpEq by applyAeq do not alter
    // this drawn curve.
    c.addView(EqMini(this, p.hpEq.copyOf(), C.acc, false, pre), u.lp(-1, u.dp(84)))
    val info = L.t("Предусиление") + " " + n1(pre) + " " + L.t("дБ") +
            (if (filters.isNotEmpty()) " · " + L.t("фильтров:") + " " + filters.size else "") +
            " · " + L.t("компрессора и лимитера в AutoEQ нет")
    c.addView(u.text(info, 12.5, C.mut))
    if (filters.isNotEmpty()) {
        val line = u.flow(4)
        // Sorting by centre frequency lays the chips out from low to high.
        for (f in filters.sortedBy { it.fc }) {
            // Type 'H' is labelled "Верх" and 'L' is labelled "Низ". Every other letter is shown
            // as "Пик".
            val tn = when (f.type) {
                'H' -> "Верх"
                'L' -> "Низ"
                else -> "Пик"
            }
            // 1500 gives "1,5 кГц", and 2000 gives "2,0", trimmed to "2 кГц". Below 1000 the value
            // is rounded, so 120.4 gives "120 Гц".
            val fl = if (f.fc >= 1000) "%.1f".format(Locale.US, f.fc / 1000).replace('.', ',').removeSuffix(",0") +
                    " " + L.t("кГц") else "${f.fc.roundToInt()} ${L.t("Гц")}"
            val chip = u.pill("${L.t(tn)} $fl ${n1(f.g)}")
            // Boosts use the accent colour and cuts are muted. A gain of exactly 0 counts as a
            // boost.
            chip.setTextColor(if (f.g >= 0) C.acc else C.mut)
            line.addView(chip)
        }
        c.addView(line)
    }
}

fun MainActivity.applyAeq(e: AutoEqDb.E) {
    // If the entry has no curve, nothing is changed and the sheet stays open.
    val src = e.curve() ?: return
    src.copyInto(p.hpEq)
    // row() rebuilds this same "name · src" key to highlight the selected profile, so both places
    // must keep one format.
    p.hpEqName = e.name + " · " + e.src
    // aeqDetails splits this string at the first '|' to get the preamp and the filter list back.
    p.hpEqF = "${e.pre}|${e.f}"
    // The engine is notified only after p holds the new curve. The sheet is then closed and the
    // main view redrawn.
    Engine.changed()
    closeSheet(false)
    Tip.show(this, L.t("Коррекция наушников загружена:") + " " + e.name)
    show()
}

fun MainActivity.autoEqSheet() = openSheet(L.t("AutoEQ — твои наушники")) {
    val root = u.col(0, 10)
    val status = u.text("", 12.5, C.mut)
    val q = EditText(this).apply {
        hint = L.t("Название: например, HD 650, AirPods, KZ ZS10")
        setText(aeqQ)
        setTextColor(C.text)
        setHintTextColor(C.mut)
        textSize = Ui.k * 15f
        isSingleLine = true
        background = u.bgr(C.card2, 12, C.line)
        setPadding(u.dp(12), u.dp(10), u.dp(12), u.dp(10))
    }
    root.addView(q)
    val flowType = u.flow(6); root.addView(flowType)
    root.addView(status)
    val list = u.col(0, 6); root.addView(list)

    // Refresh the results shortly after the user stops typing
    val deb = Runnable { fillList(list, status) }
    q.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // aeqQ lives on the activity, so reopening the sheet restores the query through
            // setText. That call runs before this listener is attached, so it does not fire a
            // search.
            aeqQ = s?.toString() ?: ""
            // Each edit cancels the pending refresh and reposts it 220 ms later, so fillList runs
            // once, after the last edit in a burst.
            h.removeCallbacks(deb)
            h.postDelayed(deb, 220)
        }
    })

    // A tapped chip sets aeqT, where null means all types, and then rebuilds the chips so the
    // selected state moves to it.
    fun typeChips() {
        flowType.removeAllViews()
        for ((t, name) in listOf<Pair<Char?, String>>(null to "Все", 'o' to "Полноразмерные",
            'i' to "Внутриканальные", 'e' to "Вкладыши")) {
            flowType.addView(u.chip(name, aeqT == t) { aeqT = t; typeChips(); fillList(list, status) })
        }
    }
    typeChips()

    root.addView(u.btn("🌐 Обновить из интернета") {
        status.text = L.t("Загружаю список AutoEQ…")
        // A null count means the fetch failed; otherwise it is the number of new online models.
        // The UI is updated through runOnUiThread.
        AutoEqDb.fetchIndex(this) { n ->
            runOnUiThread {
                fillList(list, status)
                status.text = if (n == null) L.t("Не удалось загрузить список — нет интернета?")
                                else (AutoEqDb.lastOpra?.let { L.t("База OPRA обновлена, профилей:") +
                                                               " $it. " } ?: "") +
                                L.t("Новых моделей в интернете:") + " $n"
            }
        }
    })
    root.addView(u.mut(L.t("Профили: авторы указаны у каждого (AutoEQ, sampleuser42, Rtings…). " +
            "База — OPRA (github.com/opra-project/OPRA, CC BY-SA 4.0) и AutoEQ (Jon Sample, MIT), " +
            "версия") + " " + AutoEqDb.version.ifEmpty { "—" } + ". " +
            L.t("Профили сделаны по замерам разных источников — варианты одной модели " +
            "отличаются стендом замера. В профилях есть только эквалайзер и предусиление; " +
            "компрессора и лимитера там нет.")).apply { visibility = View.VISIBLE })

    // On first open the database loads on a background thread. The list stays empty until the load
    // finishes and fillList runs on the UI thread.
    if (!AutoEqDb.loaded) { Thread { AutoEqDb.load(this); runOnUiThread { fillList(list, status) } }.start() }
    else fillList(list, status)
    root
}

private fun MainActivity.fillList(list: LinearLayout, status: TT) {
    list.removeAllViews()
    if (!AutoEqDb.loaded) { status.text = L.t("Загружаю базу AutoEQ…"); return }
    val res = AutoEqDb.search(aeqQ, aeqT)
    // A blank query shows only totals and adds no rows. A "+" is appended once 80 or more hits
    // come back.
    status.text = if (aeqQ.isBlank()) L.t("Профилей в базе:") + " ${AutoEqDb.list.size}" +
            (if (AutoEqDb.onlineCount > 0) " · 🌐 ${AutoEqDb.onlineCount}" else "") + ". " +
            L.t("Начни вводить название.")
    else L.t("Найдено:") + " ${res.size}" + if (res.size >= 80) "+" else ""
    if (aeqQ.isNotBlank()) for (e in res) list.addView(row(e, status))
    if (aeqQ.isNotBlank() && res.isEmpty()) list.addView(u.mut(
        "Ничего не нашлось. Попробуй короче (например, «650» вместо «HD650») или обнови список из интернета.").apply { visibility = View.VISIBLE })
}

private fun MainActivity.row(e: AutoEqDb.E, status: TT): View {
    val r = LinearLayout(this)
    r.orientation = LinearLayout.HORIZONTAL
    r.gravity = Gravity.CENTER_VERTICAL
    r.setPadding(u.dp(12), u.dp(8), u.dp(10), u.dp(8))
    r.minimumHeight = u.touch
    // This matches the key that applyAeq stores, so the active profile gets the accent border.
    val sel = p.hpEqName == e.name + " · " + e.src
    r.background = u.bgr(C.card2, 12, if (sel) C.acc else C.line)

    val mid = u.col(0, 1)
    mid.addView(u.text(e.name, 14, C.text, true))
    mid.addView(u.text(e.src + (AutoEqDb.typeName(e.type).takeIf { it.isNotEmpty() }?.let { " · " + L.t(it) } ?: ""), 11.5, C.mut))
    r.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))

    // Online entries have no local curve yet, so a download tag takes the mini graph's place.
    if (e.online) {
        val tag = u.text("🌐 ⤓", 13, C.acc, true).apply { gravity = Gravity.CENTER }
        r.addView(tag, LinearLayout.LayoutParams(u.dp(96), u.dp(36)))
    } else {
        val mini = EqMini(this, e.curve(), C.acc, true, e.pre)
        r.addView(mini, LinearLayout.LayoutParams(u.dp(96), u.dp(36)).apply { leftMargin = u.dp(8) })
    }
    r.setOnClickListener {
        if (e.online) {
            status.text = L.t("Скачиваю профиль…") + " " + e.name
            // A null result means the download failed; otherwise the downloaded entry is applied
            // like a local one.
            AutoEqDb.download(this, e) { f -> runOnUiThread {
                if (f == null) status.text = L.t("Не удалось скачать — нет интернета?")
                else applyAeq(f)
            } }
        } else applyAeq(e)
    }
    return r
}
