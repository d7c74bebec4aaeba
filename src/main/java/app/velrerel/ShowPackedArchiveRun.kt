/*
 * Shows the packing result text in an archive dialog, with an optional send button that calls
 * shareZip.
 */
package app.velrerel

class ShowPackedArchiveRun(private val activity: MainActivity, private val text: String
) : Runnable {
    override fun run() {
        val b = AppAlert(activity)
            .setTitle(L.t("Архив"))
            .setMessage(L.t(text)).setPositiveButton("OK", null)
        // The send button is added only when DspLearn.lastZip returns a ZIP, so the dialog never
        // offers sharing without one.
        if (DspLearn.lastZip(activity) != null) {
            b.setNeutralButton(
                L.t("📤 Отправить"), SharePackedArchiveDialogClick(activity)
            )
        }
        b.show()
    }
}
