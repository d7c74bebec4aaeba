package app.velrerel

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

/** Скриншот-тур: проходит по шагам, снимает окно через PixelCopy, сохраняет в Pictures/DSP (галерея),
 *  затем возвращает исходную страницу. */
fun MainActivity.shotTour() {
    // Guards against a second tour while one is running; finish() clears the flag, including when
    // the activity is already gone.
    if (Shots.running) return
    Shots.running = true
    val h = Handler(Looper.getMainLooper())
    val origPage = page
    val origTab = soundTab
    // Copied because the steps overwrite subSel entries; finish() restores this snapshot.
    val origSubSel = HashMap(subSel)
    val hadHead = dashHeadOpen
    val ver = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
    // For example, version "1.2" and the fourth step give "DSP_1.2_4_presety_maksimum_basa.png";
    // an unknown version gives the "DSP_" prefix.
    val base = "DSP_$ver"

    // Шаги: что открыть и (опц.) доп. действие (скролл/раскрыть).
    val steps = listOf(
        // 1) главный экран
        Shots.Step("scena", { closeSheet(false); dashHeadOpen = false; navGo("dash") }),
        // 2) экран + шторка открыта + головка раскрыта
        Shots.Step("scena_knopki", {
            dashShade?.setOpenNow(true)
            dashHeadOpen = true
        }),
        // 3) динамика — лимитер
        Shots.Step("dinamika_limiter", {
            dashHeadOpen = false
            subSel["dyn"] = "Лимитер"
            navGo("sound:comp")
        }),
        // 4) пресеты — показываю группу «максимальные»
        Shots.Step("presety_maksimum_basa", {
            navGo("presets")
        }, {
            // скроллим к группе «максимальные»
            val grp = L.t("💪 ИИ · Максимальные").substringAfter("·").trim()
            scrollToText(grp)
        }),
        // 5) бас
        Shots.Step("bas", { subSel["bass"] = "Бас"; navGo("sound:bass") }),
        // 6) эквалайзер — кривая
        Shots.Step("ekvalaizer", { subSel["eq"] = "Кривая"; navGo("sound:eq") }),
    )

    runCatching { Toast.makeText(applicationContext, L.t("Снимаю экраны — около 10 секунд, ничего не нажимай"), Toast.LENGTH_LONG).show() }

    var saved = 0
    fun finish() {
        Shots.running = false
        if (isFinishing || isDestroyed) return
        runCatching {
            subSel.clear(); subSel.putAll(origSubSel)
            dashHeadOpen = hadHead
            // The sound page is reopened through its "sound:<tab>" route.
            if (origPage == "sound") navGo("sound:$origTab") else navGo(origPage)
        }
        Tip.show(
            this, if (saved > 0) L.t("Готово: снимков") + " $saved — " + L.t("«Изображения/DSP» (Pictures/DSP) в галерее или файлах") else L.t("Не получилось сохранить снимки"), true
        )
    }

    fun runStep(i: Int) {
        // Ends the tour early when the activity is closing, still going through finish().
        if (i >= steps.size || isFinishing || isDestroyed) { finish(); return }
        val step = steps[i]
        runCatching { step.open(this) }                       // открыть экран (через навигацию)
        h.postDelayed({
            runCatching { step.then?.invoke(this) }           // доп. действие (скролл/раскрыть)
            h.postDelayed({
                capture { bmp ->
                    if (bmp == null) { h.post { runStep(i + 1) } }
                    else Thread {
                        // saved is incremented before the next step is posted, so finish() sees
                        // the final count.
                        if (saveShot(bmp, "${base}_${i + 1}_${step.name}")) saved++
                        bmp.recycle()
                        h.post { runStep(i + 1) }
                    }.start()
                }
            }, if (step.then != null) 600L else 200L)        // время на скролл/раскрытие
        }, 1100L)                                             // время на перерисовку экрана
    }
    h.post { runStep(0) }
}

/** Скрин окна: PixelCopy окна активити. null при неудаче. */
private fun MainActivity.capture(done: (Bitmap?) -> Unit) {
    val w = window?.decorView
    if (w == null || w.width <= 0 || w.height <= 0) { done(null); return }
    val bmp = runCatching { Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888) }.getOrNull() ?: run { done(null); return }
    runCatching {
        // The callback runs on the main looper; on failure the bitmap is recycled here, and on
        // success the caller recycles it.
        PixelCopy.request(window, bmp, PixelCopy.OnPixelCopyFinishedListener { res ->
            if (res == PixelCopy.SUCCESS) done(bmp) else { bmp.recycle(); done(null) }
        }, Handler(Looper.getMainLooper()))
    }.onFailure { bmp.recycle(); done(null) }
}

/** Сохраняет Bitmap в Pictures/DSP через MediaStore (видно в галерее/файловом менеджере). */
private fun MainActivity.saveShot(bmp: Bitmap, name: String): Boolean = runCatching {
    val cv = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DSP")
        // IS_PENDING hides the entry until the PNG is fully written; setting it to 0 publishes it.
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    // Any null result throws inside runCatching, so saveShot returns false.
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
    contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    cv.clear(); cv.put(MediaStore.Images.Media.IS_PENDING, 0)
    contentResolver.update(uri, cv, null, null)
    true
}.getOrDefault(false)

/** Ищет view, текст которого содержит t, в дереве текущей страницы и прокручивает к нему (чтобы показать группу). */
private fun MainActivity.scrollToText(t: String) {
    val sv = curScroll ?: return
    val root = sv.getChildAt(0) ?: return
    val target = findText(t, root) ?: return
    var y = 0; var v: View? = target
    // Sums each ancestor's top offset to get the target's y inside root; v becomes null if root is
    // not an ancestor.
    while (v != null && v != root) { y += v.top; v = v.parent as? View }
    // корень не найден среди предков — не прокручиваем
    if (v == null) return
    // Leaves a 40dp margin above the target and never scrolls below 0.
    sv.scrollTo(0, (y - u.dp(40)).coerceAtLeast(0))
}
private fun findText(t: String, v: View): View? {
    // Depth-first search in child order; the first match wins.
    if (v is TextView && v.text?.contains(t) == true) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) { findText(t, v.getChildAt(i))?.let { return it } }
    return null
}

/** Состояние тура и его шаги: что открыть и что сделать после перерисовки. */
object Shots {
    @Volatile var running = false
    class Step(val name: String, val open: MainActivity.() -> Unit, val then: (MainActivity.() -> Unit)? = null)
}
