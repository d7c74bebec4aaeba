/*
 * Works out which car head-unit firmware family the device runs, by checking installed packages,
 * classes, build strings and a DSP check, and builds a text report for diagnostics. The nested Fyt
 * object binds to a vendor toolkit service and fetches a sound-module binder through raw Parcel
 * transactions. It registers a Binder callback that fills the shared State maps, and it sends
 * one-way write commands. After binding, a delayed check marks the module as silent or keeps its
 * stock values for rollback. calibrate needs state.ok, tests each control's argument format and
 * range, and caches the results per build fingerprint; set, flat and restore then act on that
 * data.
 */
package app.velrerel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** Определение платформы магнитолы + сводка для диагностики. */
object HeadUnit {

    // --- низкоуровневые проверки ---

    private fun prop(key: String): String = runCatching {
        // SystemProperties is a hidden API, so it is called by reflection. Any failure (missing
        // class, denied access, non-string result) yields an empty string, which callers treat as
        // "absent".
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String
    }.getOrDefault("")

    /**
     * Reads the whole file, keeps the first max characters and trims them; any IO or permission
     * error gives an empty string.
     */
    private fun read(path: String, max: Int = 4000): String = runCatching {
        java.io.File(path).readText().take(max).trim()
    }.getOrDefault("")

    /**
     * True only when Class.forName succeeds, which also loads and initializes the class.
     */
    private fun hasClass(name: String): Boolean =
        runCatching { Class.forName(name) }.isSuccess

    /**
     * Catches every Throwable, so an unknown package and a package hidden from this app both
     * report false.
     */
    private fun installed(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: Throwable) { false }

    /**
     * Cache of installed package names for the life of the process, filled by the first anyPrefix
     * call. A failed query caches an empty list as well, so packages installed later are not seen.
     */
    @Volatile private var pkPrefix: List<String>? = null
    private fun anyPrefix(ctx: Context, vararg prefixes: String): Boolean {
        val list = pkPrefix ?: runCatching {
            ctx.packageManager.getInstalledPackages(0).map { it.packageName }
        }.getOrDefault(emptyList()).also { pkPrefix = it }
        // True if any installed name starts with any given prefix, e.g. "com.wits.foo" matches the
        // prefix "com.wits.".
        return list.any { p -> prefixes.any { p.startsWith(it) } }
    }

    private fun brand(vararg words: String): Boolean {
        val s = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL)
        // Case-insensitive substring match against manufacturer, brand and model; null fields
        // become empty strings and never match.
        return s.any { v -> words.any { v.orEmpty().contains(it, true) } }
    }

    /** Определение платформы по признакам (порядок важен). */
    fun platform(c: Context): String {
        // Checks run in order and the first match wins, so the explicit service and class probes
        // take priority over the broader package-prefix checks below.
        if (installed(c, "com.syu.ms")) return "FYT (com.syu.ms)"
        if (hasClass("android.tw.john.TWUtil") || installed(c, "com.tw.service"))
            return "Topway TS (TWUtil)"
        if (installed(c, "android.microntek.service") || installed(c, "com.microntek.controlsettings"))
            return "Microntek MTCD/MTCE"
        if (installed(c, "com.hct.service") || installed(c, "com.hct.carsettings"))
            return "HCT"
        // MTK-магнитола с DSP AKM.
        if (runCatching { Ak7604.present(c) || Ak7604.family(c) }.getOrDefault(false))
            return "MTK (служба car, DSP AKM)"
        if (brand("teyes") || anyPrefix(c, "com.teyes.")) return "Teyes"
        if (anyPrefix(c, "com.hzbhd.")) return "Hzbhd (MTK)"
        if (anyPrefix(c, "com.wits.")) return "Wits / KSW"
        if (anyPrefix(c, "com.szchoiceway.")) return "Choiceway"
        if (anyPrefix(c, "com.roadrover.")) return "Roadrover"
        if (anyPrefix(c, "com.zhonghong.")) return "Zhonghong"
        if (brand("atoto") || anyPrefix(c, "com.atoto.")) return "ATOTO"
        if (anyPrefix(c, "com.nwd.")) return "NWD"
        if (anyPrefix(c, "com.softwinner.", "com.allwinnertech.")) return "Allwinner"
        if (anyPrefix(c, "com.autochips.")) return "Autochips"
        // When no vendor sign matches, the automotive system feature decides between the two
        // fallback labels; a failure there also gives the "unknown" label.
        return runCatching {
            if (c.packageManager.hasSystemFeature("android.hardware.type.automotive"))
                "Android Automotive" else "неизвестная"
        }.getOrDefault("неизвестная")
    }

    /** Диагностическая сводка по устройству. */
    fun report(c: Context): String {
        val s = StringBuilder()
        // Skips blank values, so properties that are missing or unreadable leave no line at all.
        fun line(k: String, v: String) { if (v.isNotBlank()) s.append(k).append(": ").append(v).append('\n') }

        line("Устройство", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        line("Android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        // Uses Build.BOARD when the board-platform property is empty.
        line("Платформа", prop("ro.board.platform").ifBlank { Build.BOARD })
        line("Железо", Build.HARDWARE)
        // Calls platform, which may fill the pkPrefix cache as a side effect.
        line("Прошивка", platform(c))
        listOf(
            "ro.build.display.id", "ro.product.board",
            "ro.fyt.uiid", "ro.lsec.app.version", "persist.lsec.mcu.version",
            "persist.fyt.mcu", "ro.build.fytmanufacturer",
            "sys.lsec.mcu.version", "persist.sys.mcu_version", "ro.mcu.version",
            "ro.product.customize", "ro.tw.version", "persist.tw.mcu", "ro.mtc.version"
        ).forEach { k -> line(k, prop(k)) }

        // Each non-blank line of the ALSA card list is joined with " | " and cut to 400
        // characters.
        val cards = read("/proc/asound/cards").lines().filter { it.isNotBlank() }
        line("Звуковые карты", cards.joinToString(" | ").take(400))

        // Lists each I²C device directory as "dir=name" from its name file. If the directory
        // cannot be listed the result is empty, and "нет доступа" is printed instead.
        val i2c = runCatching {
            java.io.File("/sys/bus/i2c/devices").listFiles()?.mapNotNull { f ->
                read(f.path + "/name").takeIf { it.isNotBlank() }?.let { f.name + "=" + it }
            }
        }.getOrNull().orEmpty()
        line("I²C", i2c.joinToString(", ").take(600).ifBlank { "нет доступа" })

        // Queries the package list again rather than using pkPrefix, and keeps names that contain
        // any of the keywords, ignoring case.
        val audioPkgs = runCatching { c.packageManager.getInstalledPackages(0).map { it.packageName } }
            .getOrDefault(emptyList())
            .filter { p -> listOf("syu", "fyt", "lsec", "dsp", "eq", "sound", "audio",
                "microntek", "hct", ".tw.", "topway", "teyes").any { p.contains(it, true) } }
        line("Звуковые/системные пакеты", audioPkgs.sorted().joinToString(", ").take(700))

        // статус FYT
        line("DSP FYT", Fyt.state.status)
        if (Fyt.state.values.isNotEmpty()) {
            // Sorted by u code, for example values {8: [2, -1]} prints as "баланс/фейдер=2,-1".
            val snp = Fyt.state.values.toSortedMap().map { "${Fyt.uName(it.key)}=${it.value.joinToString(",")}" }.joinToString("; ")
            line("SOUND (коды → значения)", snp)
        }
        // Channel details are shown only once the callback has confirmed the module answers.
        if (Fyt.state.ok) line("Каналы чипа FYT", FytDsp.describe())

        return s.toString().trim()
    }

    // -----------------------------------------------------------------------
    // FYT через com.syu.ms: ToolkitService → IRemoteToolkit.getModule(SOUND)
    // → IRemoteModule (cmd и register с IModuleCallback).
    // -----------------------------------------------------------------------

    object Fyt {
        /**
         * Interface descriptors written as tokens and checked by enforceInterface; they must match
         * the strings the service side uses.
         */
        private const val CB = "com.syu.ipc.IModuleCallback"
        private const val RM = "com.syu.ipc.IRemoteModule"
        private const val TK = "com.syu.ipc.IRemoteToolkit"

        // id модуля звука для getModule
        const val SOUND = 4

        // u = код фичи в модуле звука.
        const val U_MODULE_ID = 1
        const val U_VOL = 2
        const val U_MUTE = 3
        const val U_BAL_FADE = 8   // [0] баланс, [1] фейдер
        const val U_EQ_POINT = 9   // EQ: [точка, значение]
        const val U_EQ_MODE = 10   // EQ mode
        const val U_LOUD = 11      // тонкомпенсация
        const val U_SB = 12        // сабвуфер
        const val U_AMP = 13       // усилитель

        // cmd = код записи в модуль.
        const val C_EQ_POINT = 1   // [точка, значение]
        const val C_EQ_MODE = 2    // [значение]
        const val C_BAL_FADE = 3   // [0=баланс / 1=фейдер, значение]
        const val C_LOUD = 5
        const val C_SB = 6
        const val C_AMP = 7
        const val C_FIELD_MODE = 4

        /**
         * Sound-module binder. It is set by the worker thread after getModule succeeds and cleared
         * on disconnect; while it is null, cmd returns false and restore does nothing.
         */
        private var module: IBinder? = null
        val state = State()
        /**
         * Changed only through use(); set, flat and setAndVerify refuse to write while it is
         * false.
         */
        @Volatile var active = false                       // управление DSP включено
            private set
        @Volatile var calibrated = false                   // калибровка выполнена
        /**
         * Listener for state changes; the code here calls it from posts on the main looper.
         */
        var onChange: (() -> Unit)? = null

        /**
         * One adjustable control. c is the write code and u the feature code whose reports hold
         * its value. idx is its slot in the reported array (-1 means a single value), and point ≥
         * 0 marks an EQ point.
         */
        class Ctl(val key: String, val title: String, val c: Int, val u: Int, val idx: Int,
                  val point: Int = -1) {
            var min = 0
            var max = 0
            var fmt = 0            // 0=[idx,val]  1=плоский [val]  2=[v0, v1] с текущим вторым значением
            @Volatile var ok = false        // чип подтверждает команды
            /**
             * EQ controls read state.eq[point]; other controls read slot idx (or 0) of the last
             * array reported for u, or null if nothing has been reported.
             */
            fun cur(): Int? = if (point >= 0) state.eq[point]
                else state.values[u]?.getOrNull(if (idx >= 0) idx else 0)
            /**
             * Builds write arguments for a target v. For an EQ point 3 it gives [3, v] whatever
             * fmt is. For fmt 2, idx 1 and a current [5, 7] it gives [5, v]. For fmt 0 it gives
             * [idx, v], so a scalar gives [-1, v].
             */
            fun args(v: Int): IntArray = when {
                point >= 0 -> intArrayOf(point, v)
                fmt == 1 -> intArrayOf(v)
                fmt == 2 -> {
                    val cur = state.values[u] ?: intArrayOf(0, 0)
                    intArrayOf(if (idx == 0) v else cur.getOrElse(0) { 0 },
                               if (idx == 1) v else cur.getOrElse(1) { 0 })
                }
                else -> intArrayOf(idx, v)
            }
        }
        /**
         * Rebuilt from scratch on every calibrate call.
         */
        val ctls = ArrayList<Ctl>()
        /**
         * Stops a second calibration from starting while the worker thread of the first is still
         * running.
         */
        @Volatile var calibrating = false
        /**
         * Main-looper handler; every onChange and done callback in Fyt is delivered through it.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Last reported arrays keyed by u code, plus EQ point→value. Concurrent maps, because the
         * binder thread writes them while worker and main threads read them.
         */
        class State {
            @Volatile var ok = false
            @Volatile var status = "не проверялось"
            val values = ConcurrentHashMap<Int, IntArray>()
            val eq = ConcurrentHashMap<Int, Int>()
        }

        /** Отладочные имена u-кодов. */
        fun uName(k: Int) = U_NAMES[k] ?: "U$k"

        private val U_NAMES = mapOf(
            U_MODULE_ID to "чип",
            U_VOL to "громкость",
            U_MUTE to "без звука",
            U_BAL_FADE to "баланс/фейдер",
            U_EQ_POINT to "EQ",
            U_EQ_MODE to "EQ-режим",
            U_LOUD to "тонкомпенсация",
            U_SB to "саб",
            U_AMP to "усилитель"
        )

        /**
         * Transaction 1 carries an update laid out as int u, int array, float array and string
         * array. The last two are read only to consume them. A parse error is swallowed but still
         * answered with true. The first valid update sets state.ok, which the delayed check in
         * connect and calibrate rely on.
         */
        private val callback = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code == 1) {
                    runCatching {
                        data.enforceInterface(CB)
                        val u = data.readInt()
                        val iv = data.createIntArray() ?: intArrayOf()
                        data.createFloatArray(); data.createStringArray()
                        state.values[u] = iv
                        // An EQ report is [point, value]; [3, -2] sets eq[3] = -2.
                        if (u == U_EQ_POINT && iv.size >= 2) state.eq[iv[0]] = iv[1]
                        FytDsp.onUpdate(u, iv)
                        state.ok = true; state.status = "подключено — модуль SOUND отвечает"
                        handler.post { onChange?.invoke() }
                    }
                    return true
                }
                // INTERFACE_TRANSACTION
                if (code == 1598968902) { reply?.writeString(CB); return true }
                return super.onTransact(code, data, reply, flags)
            }
        }

        /** getModule(id) у IRemoteToolkit. */
        private fun getModule(tk: IBinder, m: Int): IBinder? {
            val d = Parcel.obtain(); val r = Parcel.obtain()
            return try {
                d.writeInterfaceToken(TK)
                d.writeInt(m); tk.transact(1, d, r, 0)  // getModule = транзакция 1
                r.readException(); r.readStrongBinder()
            } catch (t: Throwable) { null } finally { d.recycle(); r.recycle() }
        }

        /**
         * Transaction 3 passes the callback binder and a feature code, followed by the int 1. An
         * error in the reply is ignored, and the parcels are recycled whether or not the call
         * throws.
         */
        private fun register(m: IBinder, code: Int) {
            val d = Parcel.obtain(); val r = Parcel.obtain()
            runCatching {
                d.writeInterfaceToken(RM)
                d.writeStrongBinder(callback); d.writeInt(code); d.writeInt(1)
                m.transact(3, d, r, 0)
                runCatching { r.readException() }   // ошибка в ответе не мешает
            }
            d.recycle(); r.recycle()
        }

        /**
         * Transaction 4 with the callback and the code; the reply is not read.
         */
        private fun unregister(m: IBinder, code: Int) {
            val d = Parcel.obtain(); val r = Parcel.obtain()
            runCatching {
                d.writeInterfaceToken(RM)
                d.writeStrongBinder(callback); d.writeInt(code)
                m.transact(4, d, r, 0)
            }
            d.recycle(); r.recycle()
        }

        /** Записать в чип: cmd(code, vals). true, если вызов ушёл. */
        fun cmd(code: Int, vararg ints: Int): Boolean {
            val m = module ?: return false
            val d = Parcel.obtain()
            return try {
                d.writeInterfaceToken(RM)
                d.writeInt(code); d.writeIntArray(ints); d.writeFloatArray(null); d.writeStringArray(null)
                m.transact(1, d, null, IBinder.FLAG_ONEWAY); true
            } catch (t: Throwable) { false } finally { d.recycle() }
        }

        /** Привязаться к com.syu.ms. */
        fun connect(c: Context) {
            // conn is set only after a successful bind, so repeated calls are no-ops, while a
            // failed bind leaves conn null and lets connect try again.
            if (conn != null) return
            if (runCatching { c.packageManager.getPackageInfo("com.syu.ms", 0) }.isFailure) {
                state.status = "нет службы com.syu.ms (не FYT)"; return
            }
            state.status = "подключаюсь…"
            val sc = object : ServiceConnection {
                override fun onServiceConnected(n: ComponentName?, binder: IBinder?) {
                    // The blocking binder transactions run on a new thread, off the connection
                    // callback's thread.
                    Thread {
                        val m = binder?.let { getModule(it, SOUND) }
                        if (m == null) { state.status = "служба есть, модуль SOUND не выдан"; handler.post { onChange?.invoke() }; return@Thread }
                        module = m
                        Fyt.WATCH.forEach { register(m, it) }   // свои коды раньше кодов FytDsp
                        FytDsp.subscribing()
                        // Codes that Fyt.WATCH already registered are skipped, so no code is
                        // registered twice.
                        FytDsp.WATCH.forEach { if (it !in Fyt.WATCH) register(m, it) }
                        // The 2.5 s delay lets the first callbacks arrive. If none set state.ok
                        // the module is marked silent. Otherwise, if no stock exists and
                        // Guard.recover() returns false, the current values become the rollback
                        // baseline.
                        handler.postDelayed({
                            if (!state.ok) {
                                state.status = "модуль SOUND молчит"
                                onChange?.invoke()
                            } else if (stock.isEmpty() && !Guard.recover()) {
                                // исходные значения до вмешательства — для отката
                                stock = state.values.mapValues { it.value.clone() }
                                snapshotEq()
                                onChange?.invoke()
                            }
                            // автовключение, если пользователь его оставил включённым
                            if (state.ok && !active && canUse() &&
                                c.getSharedPreferences("hudsp", Context.MODE_PRIVATE).getBoolean("want", false)) {
                                use(true)
                                calibrate(c) { Thread { flat() }.start(); onChange?.invoke() }
                            }
                            // An exception from chipSync is swallowed, so it cannot break the
                            // delayed check.
                            if (FytDsp.wanted(c)) runCatching { Engine.chipSync() }
                        }, 2500)
                    }.start()
                }
                // Clears the module and state.ok so writes stop; conn is kept.
                override fun onServiceDisconnected(n: ComponentName?) { module = null; state.ok = false; state.status = "служба отключилась" }
            }
            // Binds by explicit component first, then by action within the package; if both fail,
            // status records it and conn stays null.
            val ok = runCatching { c.applicationContext.bindService(Intent().setClassName("com.syu.ms", "app.ToolkitService"), sc, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
            if (!ok) { val ok2 = runCatching { c.applicationContext.bindService(Intent("com.syu.ms.toolkit").setPackage("com.syu.ms"), sc, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
                if (!ok2) { state.status = "привязка к com.syu.ms не удалась"; return } }
            conn = sc
        }

        private var conn: ServiceConnection? = null

        /**
         * Unregisters the Fyt.WATCH codes, unbinds, and clears conn and module so that connect can
         * bind again.
         */
        fun disconnect(c: Context) {
            module?.let { m -> WATCH.forEach { unregister(m, it) } }
            conn?.let { runCatching { c.applicationContext.unbindService(it) } }
            conn = null; module = null
        }

        /** Ждёт, пока чип отрапортует значение want, не дольше ms. */
        private fun waitVal(ctl: Ctl, want: Int, ms: Long = 450): Int? {
            val t0 = System.currentTimeMillis()
            while (System.currentTimeMillis() - t0 < ms) { if (ctl.cur() == want) return want; Thread.sleep(30) }
            return ctl.cur()
        }

        /**
         * Определяет, какие регуляторы чип принимает, их формат и диапазон.
         * Результат хранится по отпечатку прошивки.
         */
        fun calibrate(c: Context, done: () -> Unit) {
            // Returns without calling done in client mode, while a calibration runs, or before any
            // callback has set state.ok.
            if (Remote.isClient() || calibrating) return
            if (!state.ok) return
            val pr = c.getSharedPreferences("hudsp", Context.MODE_PRIVATE)
            val fp = Build.FINGERPRINT
            // The controls are balance, fader, loudness and sub, plus one EQ control per EQ point
            // reported so far, sorted by point.
            ctls.clear()
            ctls.add(Ctl("bal", "Баланс Л ↔ П", C_BAL_FADE, U_BAL_FADE, 0))
            ctls.add(Ctl("fade", "Фейдер зад ↔ перед", C_BAL_FADE, U_BAL_FADE, 1))
            ctls.add(Ctl("loud", "Тонкомпенсация", C_LOUD, U_LOUD, -1))
            ctls.add(Ctl("sub", "Саб", C_SB, U_SB, -1))
            for (p in state.eq.keys.sorted()) {
                ctls.add(Ctl("eq$p", "EQ точка ${p + 1}", C_EQ_POINT, U_EQ_POINT, -1, p))
            }
            // The cached results apply only while the stored fingerprint equals Build.FINGERPRINT;
            // each control loads its keys, e.g. "eq3.ok" and "eq3.min".
            if (pr.getString("fp", "") == fp) {
                for (x in ctls) {
                    x.ok = pr.getBoolean(x.key + ".ok", false)
                    x.fmt = pr.getInt(x.key + ".fmt", 0)
                    x.min = pr.getInt(x.key + ".min", 0)
                    x.max = pr.getInt(x.key + ".max", 0)
                }
                calibrated = true
                handler.post { done() }
                return
            }
            calibrating = true
            state.status = "калибрую DSP магнитолы…"
            handler.post { onChange?.invoke() }
            Thread {
                cmd(0, -3)
                // Waits 350 ms before U_MUTE is read below.
                Thread.sleep(350)
                // при U_MUTE == 1 можно пробовать края диапазона
                val muted = state.values[U_MUTE]?.getOrNull(0) == 1
                for (x in ctls) {
                    // A control with no reported value is skipped and stays unconfirmed.
                    val v0 = x.cur() ?: continue

                    // Ищет границу диапазона в направлении dir.
                    fun edge(dir: Int): Int {
                        val far = dir * 100 + v0
                        cmd(x.c, *x.args(far))
                        Thread.sleep(if (muted) 400 else 250)
                        val got = x.cur() ?: v0
                        if (got != v0 && got != far) return got
                        var step = 4
                        var last = v0
                        while (step >= 1) {
                            val t = dir * step + last
                            cmd(x.c, *x.args(t))
                            if (waitVal(x, t, 300) == t) last = t else step /= 2
                            if (abs(last - v0) > 64) break
                        }
                        return last
                    }

                    // An EQ point tries only [point, v]. Indexed controls try [idx, v], then both
                    // slots with one replaced. Scalars try [v], then [-1, v].
                    val fmts = if (x.point >= 0) listOf(0)
                        else if (x.idx >= 0) listOf(0, 2)
                        else listOf(1, 0)
                    for (f in fmts) {
                        x.fmt = f
                        // Tries v0+1 then v0−1; the first value the chip echoes back confirms the
                        // format. If none works, fmt stays at the last format tried.
                        for (d in intArrayOf(1, -1)) {
                            val t = d + v0
                            cmd(x.c, *x.args(t))
                            if (waitVal(x, t) == t) { x.ok = true; break }
                        }
                        if (x.ok) break
                    }
                    // An unconfirmed control gets v0 written back in the last format tried.
                    if (!x.ok) {
                        cmd(x.c, *x.args(v0))
                    } else {
                        if (muted) {
                            x.max = edge(1)
                            x.min = edge(-1)
                        } else {
                            // Without the muted state the range is only ±3 around the current
                            // value, e.g. v0 5 → 2..8.
                            x.max = v0 + 3
                            x.min = v0 - 3
                        }
                        // Swaps the edges if they come out reversed.
                        if (x.min > x.max) { val t = x.min; x.min = x.max; x.max = t }
                        // Puts the original value back and waits up to 300 ms for it to be
                        // reported.
                        cmd(x.c, *x.args(v0))
                        waitVal(x, v0, 300)
                    }
                }
                if (muted) cmd(0, -4)
                // Saves per-control results under the current fingerprint; apply() writes them
                // asynchronously.
                val ed = pr.edit().putString("fp", fp)
                for (x in ctls) {
                    ed.putBoolean(x.key + ".ok", x.ok)
                        .putInt(x.key + ".fmt", x.fmt)
                        .putInt(x.key + ".min", x.min)
                        .putInt(x.key + ".max", x.max)
                }
                ed.apply()
                calibrating = false
                calibrated = true
                // The status names only the confirmed controls.
                val names = ctls.filter { it.ok }.joinToString(", ") { it.title }
                state.status = "подключено, управляется: " +
                    names.ifEmpty { "ничего (магнитола не принимает команды)" }
                handler.post { done(); onChange?.invoke() }
            }.start()
        }

        /**
         * Clamps to the calibrated range, so min -3, max 3, v 7 sends 3. After 500 ms done reports
         * whether the chip shows that value. Otherwise done(false) is called at once.
         */
        fun set(x: Ctl, v: Int, done: (Boolean) -> Unit) {
            if (Remote.isClient()) { done(false); return }
            if (active && x.ok) {
                val t = v.coerceIn(x.min, x.max)
                cmd(x.c, *x.args(t))
                handler.postDelayed({ done(x.cur() == t) }, 500)
                return
            }
            done(false)
        }

        /** Выставить нейтральные значения всех подтверждённых регуляторов. */
        fun flat() {
            if (Remote.isClient() || !active) return
            for (x in ctls) {
                if (!x.ok) continue
                val v = when (x.key) {
                    "loud" -> x.min
                    "sub" -> x.cur() ?: continue
                    else -> (x.min + x.max + 1) / 2
                }
                cmd(x.c, *x.args(v))
                Thread.sleep(40)
            }
        }

        /**
         * Client mode answers with the "use" flag of Dev.ho("fyt"). Locally it needs callbacks and
         * a stock snapshot; before calibration that is enough, and afterwards at least one
         * confirmed control is also needed.
         */
        fun canUse(): Boolean {
            if (Remote.isClient()) return Dev.ho("fyt").optBoolean("use")
            if (!state.ok || stock.isEmpty()) return false
            return !calibrated || ctls.any { it.ok }
        }

        /**
         * Guard.onUse runs first in every case. Enabling is refused when canUse is false, and
         * disabling an active session restores the stock values first.
         */
        fun use(on: Boolean) {
            if (Remote.isClient()) return
            Guard.onUse(on)
            if (on && !canUse()) return
            if (!on && active) restore()
            active = on
        }

        /**
         * Requires only active, not calibration. After 600 ms it checks the latest reported array
         * for uCode with expect.
         */
        fun setAndVerify(cmdCode: Int, uCode: Int, args: IntArray, expect: (IntArray) -> Boolean,
                         done: (Boolean) -> Unit) {
            if (!active) { done(false); return }
            cmd(cmdCode, *args)
            handler.postDelayed({
                val v = state.values[uCode]
                done(v != null && expect(v))
            }, 600)
        }

        /**
         * which 0 is balance and 1 is fader, and success means that slot holds v.
         */
        fun balFade(which: Int, v: Int, done: (Boolean) -> Unit) =
            setAndVerify(C_BAL_FADE, U_BAL_FADE, intArrayOf(which, v), { it.getOrNull(which) == v }, done)

        /**
         * The check reads state.eq[point] and ignores the array it is given.
         */
        fun eqPoint(point: Int, v: Int, done: (Boolean) -> Unit) =
            setAndVerify(C_EQ_POINT, U_EQ_POINT, intArrayOf(point, v), { state.eq[point] == v }, done)

        fun loud(v: Int, done: (Boolean) -> Unit) =
            setAndVerify(C_LOUD, U_LOUD, intArrayOf(v), { it.getOrNull(0) == v }, done)

        fun sub(v: Int, done: (Boolean) -> Unit) =
            setAndVerify(C_SB, U_SB, intArrayOf(v), { it.getOrNull(0) == v }, done)

        /** Вернуть значения, снятые до вмешательства. */
        fun restore() {
            // Replays balance and fader, loudness, sub, EQ mode and then each EQ point from the
            // snapshots. The writes are one-way and unverified, and active is not checked.
            if (Remote.isClient()) return
            val s = stock
            if (s.isEmpty() || module == null) return
            s[U_BAL_FADE]?.let {
                if (it.size >= 2) {
                    cmd(C_BAL_FADE, 0, it[0])
                    cmd(C_BAL_FADE, 1, it[1])
                }
            }
            s[U_LOUD]?.getOrNull(0)?.let { cmd(C_LOUD, it) }
            s[U_SB]?.getOrNull(0)?.let { cmd(C_SB, it) }
            s[U_EQ_MODE]?.getOrNull(0)?.let { cmd(C_EQ_MODE, it) }
            for ((p, v) in stockEq) cmd(C_EQ_POINT, p, v)
        }

        /**
         * Feature codes registered on connect and unregistered on disconnect; U_VOL is not among
         * them.
         */
        private val WATCH = intArrayOf(U_MODULE_ID, U_MUTE, U_BAL_FADE, U_EQ_POINT, U_EQ_MODE, U_LOUD, U_SB, U_AMP)
        /**
         * Empty until the delayed check in connect fills it, and it is filled only while empty, so
         * the first capture is kept.
         */
        @Volatile var stock: Map<Int, IntArray> = emptyMap()
            private set

        /**
         * Filled once by snapshotEq from state.eq and replayed by restore through stockEq.
         */
        @Volatile private var stockEqSnap: Map<Int, Int> = emptyMap()   // снимок EQ точки→значение до вмешательства для отката
        private val stockEq: Map<Int, Int> get() = stockEqSnap

        /** Снимок EQ до вмешательства (однократно). */
        fun snapshotEq() { if (stockEqSnap.isEmpty()) stockEqSnap = HashMap(state.eq) }
    }

}
