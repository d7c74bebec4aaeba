/*
 * Turns two Params into readable comparison rows, one per processing block. Each block's formatter
 * returns the localized "off" label when the block is disabled, and otherwise a short summary with
 * comma decimals. rows runs every formatter on both sides, and Row.changed compares only the
 * resulting text. otherChanges compares serialized sound keys and subtracts the changed rows to
 * count differences the rows do not show. Nothing here keeps state.
 */
package app.velrerel

import kotlin.math.abs

/**
 * Сравнение двух звуков понятным языком: строка на каждый блок
 * («Тембр: было → стало»), а не сырые цифры.
 */
object PresetDiff {

    /** Одна строка сравнения: название + «было» + «стало». */
    class Row(val name: String, val was: String, val now: String) {
        /**
         * Only the rendered text is compared, so a value change hidden by rounding, or by the
         * block being off on both sides, does not count as changed.
         */
        val changed: Boolean get() = was != now
    }

    // все подписи идут через L.t → в текущем языке
    private fun t(s: String): String = L.t(s)
    /**
     * Always signed, one decimal, and a dot becomes a comma: 2.34 gives "+2,3" and 0.0 gives
     * "+0,0".
     */
    private fun f1(v: Double) = "%+.1f".format(v).replace('.', ',')
    private fun db(v: Double) = "${f1(v)} ${t("дБ")}"
    private fun off() = t("выкл")

    /**
     * Tone reads as off when its switch is off or when every band is under 0.05 in magnitude, so
     * [0.0, 0.04, -0.02] shows the off label.
     */
    fun tone(q: Params): String = if (!q.toneOn || q.tone.all { abs(it) < 0.05 }) off()
        else q.tone.joinToString(" / ") { f1(it) } + (if (q.toneSoftOn) " · " + t("мягко") else "")

    fun comp(q: Params): String {
        if (!q.comp.on) return off()
        // A style id missing from CompPresets.music falls back to the localized "свой" label.
        val nm = t(CompPresets.music.firstOrNull { it.id == q.comp.style }?.name ?: "свой")
        // The threshold has no decimals and the ratio has one, so thr -18 with ratio 4 gives "… ·
        // -18 дБ · 1:4,0".
        return nm + " · %.0f %s · 1:%.1f".format(q.comp.thr, t("дБ"), q.comp.ratio).replace('.', ',')
    }

    fun lim(q: Params): String {
        if (!q.lim.on) return off()
        val nm = t(LimPresets.list.firstOrNull { it.id == q.lim.preset }?.name ?: "свой")
        // Optional parts appear only past small thresholds: drive above 0.05, soft above 0.02, and
        // the shield only when guard is set.
        return "$nm · " + t("потолок") + " ${db(q.lim.ceil)}" +
            (if (q.lim.drive > 0.05) " · " + t("вход") + " ${db(q.lim.drive)}" else "") +
            (if (q.lim.guard) " · 🛡" else "") +
            (if (q.lim.soft > 0.02) " · " + t("мягко") else "")
    }

    fun bass(q: Params): String {
        if (!q.bass.on) return off()
        // "ai_sys" is not resolved by BassPresets.byId here, so it gets its own label, and any
        // other unknown id becomes "свой".
        val nm = t(BassPresets.byId(q.bass.preset)?.name
            ?: if (q.bass.preset == "ai_sys") "✨ Под мою систему" else "свой")
        return "$nm · " + t("объём") + " " + f1(q.bass.boost) + " · " + t("глубина") + " " + f1(q.bass.sub) +
            " · " + t("от") + " " + "%.0f ".format(q.bass.subsonic) + t("Гц")
    }

    fun loud(q: Params): String {
        if (!q.smartLoud) return off()
        // smartLoudAmt is a fraction shown as a truncated percent, and "%%" prints a literal sign:
        // 0.756 with ldBase 2.0 gives "75 % · +2,0 дБ".
        return "%d %% · +%.1f ".format((q.smartLoudAmt * 100).toInt(), q.ldBase).replace('.', ',') + t("дБ")
    }

    fun bb(q: Params): String = if (!q.bbOn) off()
        else "%.0f ".format(q.bbHz) + t("Гц") + " " + db(q.bbDb)

    /**
     * Values under 0.01 read as off, and others are truncated to a percent: 0.255 gives "25 %".
     */
    fun vb(q: Params): String = if (q.vBass < 0.01) off() else "${(q.vBass * 100).toInt()} %"

    /**
     * Headroom has no off state, so this row always shows a number.
     */
    fun head(q: Params): String = "%.1f ".format(q.headStaticDb()).replace('.', ',') + t("дБ")

    fun eq(q: Params): String {
        // An empty curve yields 0.0 for both ends and reads as flat, as does any curve whose
        // extremes lie within ±0.1.
        val curve = q.engineCurve(); val mx = curve.maxOrNull() ?: 0.0; val mn = curve.minOrNull() ?: 0.0
        val base = if (mx < 0.1 && mn > -0.1) t("ровно") else t("от") + " " + f1(mn) + " " + t("до") + " " + f1(mx) + " " + t("дБ")
        // When AiPresets.eqNow finds a match, its localized name is appended in quotes.
        val st = AiPresets.eqNow(q)
        return base + (st?.let { " · ✨ «" + t(it.name) + "»" } ?: "")
    }

    /**
     * A selected room takes precedence over the reverb preset, and the room name is shown as
     * RoomLib returns it, not passed through t.
     */
    fun space(q: Params): String = if (!q.space.revOn) off()
        else if (q.space.room.isNotEmpty()) t("комната") + " «" + RoomLib.nameOf(q.space.room) + "»"
        else (t(RevPresets.list.firstOrNull { it.id == q.space.revPre }?.name ?: "своя") + " · " + db(q.space.mix))

    fun delay(q: Params): String = if (!q.space.dlOn) off()
        else "%.0f ".format(q.space.dlMs) + t("мс") + " · " + db(q.space.dlMix)

    fun stage(q: Params): String = if (!q.vcOn) off()
        else t("голос") + " " + db(q.midDb) + " · " + t("ширина") + " ${(q.width * 100).toInt()} %"

    fun wband(q: Params): String = if (!q.widthOn) off()
        else t("низ в моно до") + " %.0f ".format(q.monoHz) + t("Гц") + " · " + t("верх") + " " + db(q.sideHi)

    fun hfr(q: Params): String = if (!q.hfrOn) off() else "${(q.hfr * 100).toInt()} %"

    fun norm(q: Params): String = if (!q.normOn) off()
        else "%.0f LUFS".format(q.normTarget) +
            (if (q.normDown) " · " + L.t("только громкие — тише") else "")

    fun outGain(q: Params): String = db(q.outGainDb)

    fun dyneq(q: Params): String = if (!q.eqDyn) off()
        else t(DynEqPresets.list.firstOrNull { it.id == q.dynEqP }?.name ?: "свой") +
            " · " + t(if (q.dynEqOver) "поверх" else "сам по себе")

    /** Кто выполняет компрессор и лимитер в прямом режиме; иначе «—». */
    fun dynExec(q: Params): String =
        if (!q.direct) "—"
        else t(if (q.dynEng) "Движок" else if (q.dynPart) "Android + движок" else "Android")

    /**
     * Shared by plain boolean rows such as autoGain.
     */
    fun onOff(b: Boolean) = if (b) t("вкл") else off()

    /** Все строки сравнения «было → стало». */
    fun rows(a: Params, b: Params): List<Row> = listOf(
        Row(t("Эквалайзер"), eq(a), eq(b)),
        Row(t("Тембр (низ / низ-середина / середина / верх)"), tone(a), tone(b)),
        Row(t("Loudness"), loud(a), loud(b)),
        Row(t("Бас-буст"), bb(a), bb(b)),
        Row(t("Бас без саба"), vb(a), vb(b)),
        Row(t("«Бас»"), bass(a), bass(b)),
        Row(t("Динамический EQ"), dyneq(a), dyneq(b)),
        Row(t("Компрессор"), comp(a), comp(b)),
        Row(t("Запас под динамику"), head(a), head(b)),
        Row(t("Лимитер"), lim(a), lim(b)),
        Row(t("Реверберация / комната"), space(a), space(b)),
        Row(t("Делей"), delay(a), delay(b)),
        Row(t("Голос и ширина"), stage(a), stage(b)),
        Row(t("Ширина по частотам"), wband(a), wband(b)),
        Row(t("Восстановление верха"), hfr(a), hfr(b)),
        Row(t("Антишипение"),
            if (a.deEss < 0.001) off() else "${(a.deEss * 100).toInt()} %",
            if (b.deEss < 0.001) off() else "${(b.deEss * 100).toInt()} %"),
        Row(t("Одинаковая громкость треков"), norm(a), norm(b)),
        Row(t("Громкость как у оригинала"), onOff(a.autoGain), onOff(b.autoGain)),
        Row(t("Громкость DSP"), outGain(a), outGain(b)),
    ) + (
        // строка «кто делает» — только если хотя бы один из звуков в прямом режиме
        if (!a.direct && !b.direct) emptyList() else listOf(
            Row(t("Компрессор и лимитер делает"), dynExec(a), dynExec(b))
        )
    )

    /**
     * Сколько звуковых ключей сериализации изменилось сверх строк [rows]
     * (не меньше нуля).
     */
    fun otherChanges(a: Params, b: Params): Int {
        val A = a.toJson(); val B = b.toJson()
        // A key absent on both sides yields null on both and counts as equal. For example, 5
        // differing keys with 2 changed rows gives 3, and more changed rows than keys gives 0.
        return (AiPresets.SOUND_KEYS.count { A.opt(it)?.toString() != B.opt(it)?.toString() } -
            rows(a, b).count { it.changed }).coerceAtLeast(0)
    }
}
