/*
 * Copies up to 60000 characters of the cached learn.txt report to the clipboard, then shows a tip.
 */
package app.velrerel

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import java.io.File

// копирует отчёт в буфер обмена
internal class CopyLearnReportClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // A read failure yields an empty string, so an empty clip is copied instead of throwing.
        val f = runCatching { File(activity.cacheDir, "learn.txt").readText() }.getOrDefault("")
        activity.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("DSP", f.take(60000)))
        Tip.show(activity, L.t("Скопировано. Полный отчёт — в Download/VelreRel_DSP"))
    }
}
