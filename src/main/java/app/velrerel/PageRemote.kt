/*
 * Builds the phone-remote UI as MainActivity extensions: the settings card, the sheet switch, the
 * banner, the connect dialog, the large QR view and deep-link handling. Every piece reads shared
 * state from Remote (role, code, link, peer, status, pend) and from the "remote" preferences.
 * Callbacks that change that state call show() afterwards so the screen is rebuilt from the new
 * values. Remote.role selects the branch: "host" waits for a phone, "client" drives a head unit,
 * and empty offers both. askBt runs before hosting or connecting, so BLUETOOTH_CONNECT is
 * requested first on API 31 and later.
 */
package app.velrerel

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

// ============ УПРАВЛЕНИЕ С ТЕЛЕФОНА ============
//
//  Здесь — экран настройки пульта. Роль устройства — в Remote.role.

internal fun MainActivity.remoteCard(): LinearLayout {
    // The card's content depends entirely on Remote.role at build time, so a role change shows up
    // only after the next show().
    val c = u.card()
    c.addView(u.h("📱 Пульт: управление с телефона"))
    c.addView(u.mut(L.t("Телефон управляет приложением на магнитоле: те же экраны, звук меняется в машине. На магнитоле включи «Ждать телефон», на телефоне введи её код. Связь — по общей Wi-Fi сети (точка доступа магнитолы или телефона), по Bluetooth или через интернет (у магнитолы свой 4G).")))

    // These preferences hold "code" (the saved host code), "net" (15 when internet waiting is on,
    // 0 when off, 15 by default) and "last" (prefill for the connect dialog).
    val pp = getSharedPreferences("remote", Context.MODE_PRIVATE)

    when (Remote.role) {
        "host" -> {
            c.addView(u.text(L.t("Код магнитолы"), 12.5, C.mut))
            // The code is split into groups of three for reading, so "123456" shows as "123 456";
            // a length that is not a multiple of three leaves a shorter last group.
            val codeView = u.text(Remote.code.chunked(3).joinToString(" "), 34, C.acc, true)
            codeView.gravity = Gravity.CENTER
            codeView.letterSpacing = 0.12f
            c.addView(codeView)

            // QR — адрес pult.html с кодом магнитолы и версией приложения.
            if (Remote.code.length == 6) {
                // Reached only when the code has exactly 6 characters, so the QR never carries a
                // partial code; a tap opens qrBig with the same URL.
                val qr = QrView(this, pultUrl())
                qr.setOnClickListener { qrBig() }
                c.addView(qr, u.lp(u.dp(200), u.dp(200)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL; topMargin = u.dp(6); bottomMargin = u.dp(4)
                })
                c.addView(u.mut(L.t("Наведи камеру телефона на QR-код — приложение откроется и подключится само. Нет приложения или оно старое — сначала откроется страница загрузки. Тап по коду — крупнее.")))
            }

            // With no link the label says it is waiting; otherwise it shows the link name, plus "
            // · peer" when a peer name is known.
            val contactLabel = if (Remote.link.isEmpty()) L.t("жду телефон…")
            else Remote.linkName(Remote.link) +
                    (if (Remote.peer.isNotEmpty()) " · " + Remote.peer else "")
            c.addView(u.kv(L.t("Связь"), contactLabel,
                if (Remote.link.isEmpty()) C.mut else C.acc))
            val st = Remote.status
            if (st.isNotEmpty()) c.addView(u.mut(st))

            val btns = u.flow(6)
            btns.addView(u.btn("🔄 " + L.t("Новый код")) {
                // The new code is saved under "code", and Remote.code is blanked before startHost,
                // unlike the other start paths, which load it from preferences first.
                val c2 = Remote.newCode()
                pp.edit().putString("code", c2).apply()
                Remote.code = ""
                Remote.startHost(this, pp.getInt("net", 15)); show()
            })
            // Stops hosting; show() then redraws this card in its idle branch.
            btns.addView(u.btn("⏹ " + L.t("Не ждать")) { Remote.stop(this, true); show() })
            c.addView(btns)

            // Привязанные телефоны — каждый можно отвязать.
            val ph = Remote.paired(this)
            // ph is a JSON array of paired phones; entries that are not JSON objects are skipped
            // by the continue below.
            if (ph.length() > 0) {
                c.addView(u.text(L.t("Привязанные телефоны"), 13.5, C.mut))
                for (i in 0 until ph.length()) {
                    val j = ph.optJSONObject(i) ?: continue
                    val row = u.row(8)
                    row.addView(u.text("📱 " + (j.optString("name").ifEmpty { L.t("Телефон") }),
                        14, C.text), u.lp(0, -2, 1f))
                    // The lambda captures this row's j, so confirming unpairs exactly that phone
                    // by its "id" and then rebuilds the list.
                    row.addView(u.btn("✖ " + L.t("Отвязать")) {
                        AppAlert(this)
                            .setTitle(L.t("Отвязать телефон?"))
                            .setMessage(L.t("Сам он больше не подключится — только если снова ввести код магнитолы."))
                            .setPositiveButton(L.t("Отвязать")) { _, _ ->
                                Remote.unpair(this, j.optString("id")); show()
                            }
                            .setNegativeButton(L.t("Отмена"), null)
                            .show()
                    })
                    c.addView(row)
                }
            }

            // Any stored "net" above zero counts as on; because the default is 15, internet
            // waiting is on until the user turns it off.
            val wifiOk = pp.getInt("net", 15) > 0
            c.addView(u.switch(
                "Ждать и через интернет", wifiOk,
                L.t("Когда у магнитолы свой 4G, а у телефона — свой интернет. Связь через сайт, задержка ~1–2 с. Первые 15 минут после включения магнитола отвечает сразу, дальше — в пределах минуты (реже спрашивает сайт), пока телефон на связи — сразу.")
            ) {
                // The toggle persists the mode first, then restarts hosting with the saved code,
                // so the running host and the stored setting stay in step.
                pp.edit().putInt("net", if (it) 15 else 0).apply()
                // Перезапуск ожидания с сохранённым кодом и новым режимом сети.
                Remote.code = pp.getString("code", "") ?: ""
                Remote.startHost(this, if (it) 15 else 0); show()
            })
        }
        "client" -> {
            // hu() can return null when no head unit is stored; orEmpty() then gives an empty
            // name, and only the grouped code is shown.
            val name = Remote.hu(this)?.optString("name").orEmpty()
            c.addView(u.kv(
                L.t("Магнитола"), (if (name.isNotEmpty()) "$name · " else "") + Remote.code.chunked(3).joinToString(" "),
                C.acc))
            c.addView(u.kv(L.t("Связь"),
                if (Remote.link.isEmpty()) L.t("нет — подключусь сам") else Remote.linkName(Remote.link),
                if (Remote.link.isEmpty()) C.yel else C.acc))
            // Что умеет звук магнитолы — по её возможностям.
            val caps = Remote.hostCaps
            // With no capabilities received yet, the whole sound row is left out.
            if (caps != null) {
                // Each capability flag or kind adds one phrase. For example, dly true plus a kinds
                // set containing "bb" gives two phrases joined by " · ", while an empty chip adds
                // nothing.
                val bits = ArrayList<CharSequence>()
                val chip = caps.optString("chip")
                if (chip.isNotEmpty()) bits += L.t("чип") + " " + chip
                if (caps.optBoolean("hd")) bits += L.t("режим «DSP магнитолы»")
                if (caps.optBoolean("dir")) bits += L.t("Прямое управление")
                val kinds = Remote.hostKinds
                if ("eq" in kinds) bits += L.t("EQ чипом")
                if (caps.optBoolean("dly")) bits += L.t("задержки чипом")
                if ("bb" in kinds || "ld" in kinds) bits += L.t("бас-буст/Loudness чипом")
                if (bits.isNotEmpty())
                    c.addView(u.kv(L.t("Звук магнитолы"), bits.joinToString(" · "),
                        C.text))
            }

            // pend marks changes made offline; the note changes wording depending on whether a
            // link exists to send them over now.
            if (Remote.pend)
                c.addView(u.note(
                    if (Remote.link.isEmpty()) "Настроено без связи — уйдёт в машину, как только магнитола появится."
                    else "Отправляю в машину то, что настроено без связи…", 2))
            val st2 = Remote.status
            if (st2.isNotEmpty()) c.addView(u.mut(st2))

            val btns = u.flow(6)
            // The button text promises that the phone gets its own settings back; that depends on
            // what Remote.stop does with its true flag.
            btns.addView(u.btn("⏏ " + L.t("Отключиться — вернуть телефону его настройки"), true) {
                Remote.stop(this, true); show()
            })
            btns.addView(u.btn("✖ " + L.t("Отвязать магнитолу")) { askForget() })
            c.addView(btns)
        }
        else -> {
            // Простаивает — предложить обе стороны.
            val hu = Remote.hu(this)
            // Idle but with a remembered head unit: offer to resume with its stored code and jump
            // straight to the dashboard.
            if (hu != null) {
                c.addView(u.kv(L.t("Привязана магнитола"),
                    hu.optString("name").ifEmpty { L.t("Магнитола") }, C.acc))
                val btns = u.flow(6)
                btns.addView(u.btn("📱 " + L.t("Пульт машины"), true) {
                    askBt(); Remote.resume(this, hu.optString("code")); go("dash")
                })
                btns.addView(u.btn("✖ " + L.t("Отвязать магнитолу")) { askForget() })
                c.addView(btns)
                val rst = Remote.status
                if (rst.isNotEmpty()) c.addView(u.mut(rst))
            }
            val roles = u.flow(6)
            // Becoming the host reuses the saved code and net mode, so the phone can reconnect
            // with the same code as before.
            roles.addView(u.btn("🚗 " + L.t("Это магнитола — ждать телефон"), true) {
                askBt()
                Remote.code = pp.getString("code", "") ?: ""
                Remote.startHost(this, pp.getInt("net", 15)); show()
            })
            roles.addView(u.btn("📱 " + L.t("Это телефон — подключиться")) {
                // Разрешение BLUETOOTH_CONNECT просим до ввода кода.
                askBt()
                remoteConnectDialog()
            })
            c.addView(roles)
        }
    }
    return c
}

/**
 * Builds the note under the switch from the role: link state for a client, phone presence for a
 * host, and for idle either the paired head unit or a general description.
 */
fun MainActivity.remoteSwitch(): View {
    val note = when (Remote.role) {
        "client" -> L.t("Пульт магнитолы") + " · " +
            (if (Remote.link.isEmpty()) L.t("нет связи — подключусь сам")
            else Remote.linkName(Remote.link))
        "host" -> L.t("Магнитола ждёт телефон") +
            (if (Remote.link.isNotEmpty())
                " · " + L.t("Телефон на связи") + " (" + Remote.linkName(Remote.link) + ")"
            else "")
        else -> Remote.hu(this)?.let { hu ->
            L.t("Привязана магнитола") + ": " + hu.optString("name").ifEmpty { L.t("Магнитола") } + " — " +
                L.t("включу и подключусь сразу")
        } ?: L.t("Управлять магнитолой с телефона: те же экраны, звук меняется в машине.")
    }
    // The switch shows as on whenever any role is set; turning it off stops the remote in either
    // role.
    return u.switch("📱 Пульт", Remote.role.isNotEmpty(), note) {
        // Свитчер только включает и выключает пульт.
        if (it) remoteOn() else { Remote.stop(this, true); show() }
    }
}

/** Включить пульт. Уже есть роль — обновить экран. Есть привязанная
 *  магнитола — подключиться к ней. Иначе открыть настройки пульта, а если
 *  это не магнитола — сразу спросить код. */
internal fun MainActivity.remoteOn() {
    if (Remote.role.isNotEmpty()) { show(); return }
    Remote.hu(this)?.let { hu ->
        askBt(); Remote.resume(this, hu.optString("code"))
        Tip.show(this, L.t("Ищу магнитолу…"))
        closeSheet(false); show(); return
    }
    // With no head unit paired, open the settings page on the remote section so the card built
    // above is visible.
    closeSheet(false); page = "set"; subSel["set"] = "Пульт"; fillRail(); show()
    // If head-unit detection throws, the device is treated as a phone and the code dialog opens at
    // once.
    val isHu = try { DspLearn.headUnit(this).yes } catch (_: Throwable) { false }
    if (!isHu) remoteConnectDialog()
}

fun MainActivity.askBt() {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions skip the
    // request; request code 77 identifies it, and failures are ignored.
    if (Build.VERSION.SDK_INT >= 31 &&
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        try { requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 77) } catch (_: Throwable) {}
}

internal fun MainActivity.remoteConnectDialog() {
    // The field is prefilled from "last"; an empty string leaves it blank.
    val pp = getSharedPreferences("remote", Context.MODE_PRIVATE)
    val box = u.col(0, 8); box.setPadding(u.dp(20), u.dp(6), u.dp(20), 0)
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER; hint = L.t("Код с экрана магнитолы")
        setText(pp.getString("last", "")); setTextColor(C.text)
        textSize = 22f; gravity = Gravity.CENTER
    }
    box.addView(input)
    // Взять настройки с магнитолы или отправить на неё свои.
    var takeHead = true
    // Rebuilds both segment buttons on every tap so their selected states always mirror the local
    // takeHead, which connect reads later.
    fun fill(b: Flow) {
        b.removeAllViews()
        b.addView(segBtn("⬇ " + L.t("Взять настройки с магнитолы"), takeHead) { takeHead = true; fill(b) })
        b.addView(segBtn("⬆ " + L.t("Отправить мои на магнитолу"), !takeHead) { takeHead = false; fill(b) })
    }
    val themeRow = u.flow(6); fill(themeRow); box.addView(themeRow)
    box.addView(u.mut(L.t("Взять — телефон покажет то, что сейчас стоит в машине, звук в машине не меняется. Отправить — в машине станет как на телефоне. Свои настройки телефона вернутся, когда отключишься.")))
    AppAlert(this)
        .setTitle(L.t("📱 Подключиться к магнитоле"))
        .setView(box)
        .setPositiveButton(L.t("Подключиться")) { _, _ ->
            val code = input.text.toString().filter { it.isDigit() }
            // Non-digits are stripped first, so "123 456" becomes "123456" and passes; anything
            // that is not exactly six digits only shows an error tip.
            if (code.length != 6) { Tip.show(this, L.t("Код — 6 цифр"), true); return@setPositiveButton }
            Tip.show(this, L.t("Ищу магнитолу…"))
            // On success the dashboard opens; on failure show() redraws the current screen, which
            // then shows Remote.status.
            Remote.connect(this, code, takeHead) { ok ->
                if (ok) { Tip.show(this, L.t("На связи — меняй звук в машине с телефона")); go("dash") }
                else show()
            }
        }
        .setNegativeButton(L.t("Отмена"), null)
        .show()
}

/** Плашка пульта. У телефона-пульта — состояние связи и кнопка выхода, у
 *  магнитолы при живой связи — что ею управляет телефон. Иначе null. */
internal fun MainActivity.remoteBanner(): View? {
    // The client banner always appears; it adds "changes waiting" only when there is no link and
    // pend is set.
    if (Remote.role == "client") {
        val row = u.row(8); row.background = u.bgr(C.card2, 12)
        row.setPadding(u.dp(12), u.dp(6), u.dp(8), u.dp(6))
        row.addView(u.text("📱 " + L.t("Пульт магнитолы") + " · " +
            (if (Remote.link.isEmpty())
                L.t("нет связи") + (if (Remote.pend) " · " + L.t("изменения ждут") else "")
            else Remote.linkName(Remote.link)),
            13, if (Remote.link.isEmpty()) C.yel else C.acc, true),
            u.lp(0, -2, 1f))
        row.addView(u.btn("⏏ " + L.t("Отключиться")) { Remote.stop(this, true); show() })
        return row
    }
    // The host banner appears only while a phone is actually linked.
    if (Remote.role == "host" && Remote.link.isNotEmpty()) {
        val row = u.row(8); row.background = u.bgr(C.card2, 12)
        row.setPadding(u.dp(12), u.dp(6), u.dp(12), u.dp(6))
        row.addView(u.text("📱 " + L.t("Телефон управляет магнитолой") +
            " · " + Remote.linkName(Remote.link), 13, C.acc, true),
            u.lp(0, -2, 1f))
        return row
    }
    return null
}

/** Версия приложения; уходит в QR, чтобы телефон сверил её со своей.
 *  Пусто, если узнать не удалось. */
fun MainActivity.appVer(): String = try {
    // versionName can be null, and getPackageInfo can throw; both cases yield "".
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
} catch (_: Throwable) { "" }

/**
 * With code 123456 and version 1.2 the result is pultHost + "/pult.html?c=123456&v=1.2"; an empty
 * version leaves "&v=" with nothing after it.
 */
fun MainActivity.pultUrl(): String =
    Remote.pultHost + "/pult.html?c=" + Remote.code + "&v=" + appVer()

/** Сравнить версии по частям: <0 — a младше b, 0 — равны, >0 — a новее. */
fun verCmp(a: String, b: String): Int {
    // Non-numeric parts count as 0, and a shorter version is padded with zeros, so "1.2" and
    // "1.2.0" compare equal.
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = (x.getOrNull(i) ?: 0) - (y.getOrNull(i) ?: 0)
        // Returns the raw difference of the first unequal part, not just -1 or 1: "1.10" against
        // "1.9" gives 10 - 9 = 1.
        if (d != 0) return d
    }
    return 0
}

/** QR-код и код магнитолы крупно. */
fun MainActivity.qrBig() {
    val box = u.col(0, 8); box.setPadding(u.dp(12), u.dp(6), u.dp(12), 0)
    // The QR side is 62% of the smaller screen dimension, so it fits in both orientations.
    val size = (Math.min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 0.62f).toInt()
    box.addView(QrView(this, pultUrl()), u.lp(size, size).apply {
        gravity = Gravity.CENTER_HORIZONTAL })
    box.addView(u.text(Remote.code.chunked(3).joinToString(" "), 26, C.acc, true)
        .apply { gravity = Gravity.CENTER; letterSpacing = 0.12f })
    AppAlert(this).setTitle(L.t("📱 Наведи камеру телефона")).setView(box)
        .setPositiveButton(L.t("Закрыть"), null).show()
}

/** Открыта dspcar://?c=123456 (или https-ссылка на /pult с кодом) — из QR
 *  или ссылки в телефоне. false — ссылка не наша. */
internal fun MainActivity.pultLink(d: Uri): Boolean {
    // An http(s) link counts only if its host equals pultHost's host and its path starts with
    // "/pult"; otherwise only the dspcar scheme is accepted.
    val pult = (d.scheme == "https" || d.scheme == "http") &&
               d.host == Uri.parse(Remote.pultHost).host && (d.path ?: "").startsWith("/pult")
    if (!pult && d.scheme != "dspcar") return false
    val code = (d.getQueryParameter("c") ?: "").filter { it.isDigit() }
    val ver  = d.getQueryParameter("v") ?: ""
    // From here on the link is treated as ours and true is returned even on errors, so the caller
    // does not handle it as a foreign link.
    if (code.length != 6) { Tip.show(this, L.t("В QR-коде нет кода магнитолы"), true); return true }
    // A device that is hosting cannot also connect as a phone, so the scan is refused.
    if (Remote.role == "host") {
        Tip.show(this, L.t("Это устройство само ждёт телефон: QR-код магнитолы сканируют телефоном"), true)
        return true
    }
    // The warning appears only when this app is older than the version in the link; a missing "v"
    // or an equal or newer app connects directly.
    if (ver.isNotEmpty() && verCmp(appVer(), ver) < 0) {
        AppAlert(this).setTitle(L.t("Обнови приложение на телефоне"))
            .setMessage(L.t("На магнитоле DSP {hu}, на телефоне — {me}. Поставь ту же версию, чтобы пульт видел все настройки.")
                .replace("{hu}", ver).replace("{me}", appVer()))
            .setPositiveButton(L.t("Скачать")) { _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(Remote.pultHost + "/about.html"))) } catch (_: Throwable) {}
            }
            .setNegativeButton(L.t("Подключить так")) { _, _ -> pultLinkStart(code) }
            .show()
    } else pultLinkStart(code)
    return true
}

/** Подключиться к магнитоле по коду из ссылки. */
private fun MainActivity.pultLinkStart(code: String) {
    askBt(); Tip.show(this, L.t("Ищу магнитолу…"))
    // Links always take settings from the head unit (takeHead true); on failure the tip explains
    // the network needs and the settings page opens.
    Remote.connect(this, code, true) { ok ->
        if (ok) { Tip.show(this, "📱 " + L.t("Пульт подключён"), true); go("dash") }
        else { Tip.show(this, L.t("Магнитола не отвечает: телефон и магнитола должны быть в одной Wi-Fi сети, или на магнитоле включи «Ждать и через интернет»"), true); go("set") }
    }
}

/**
 * Returns the shown dialog; confirming forgets the head unit and redraws.
 */
internal fun MainActivity.askForget(): AlertDialog =
    AppAlert(this)
        .setTitle(L.t("Отвязать магнитолу?"))
        .setMessage(L.t("Телефон перестанет подключаться к ней сам. Подключиться снова — только с кодом магнитолы."))
        .setPositiveButton(L.t("Отвязать")) { _, _ -> Remote.forget(this); show() }
        .setNegativeButton(L.t("Отмена"), null)
        .show()
