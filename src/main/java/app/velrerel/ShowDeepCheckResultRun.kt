/*
 * Shows the deep check text, translated, in an alert with an OK button.
 */
package app.velrerel

internal class ShowDeepCheckResultRun(private val activity: MainActivity, private val text: String) : Runnable {
    override fun run() {
        val b = AppAlert(activity).setTitle(L.t("Глубокая проверка"))
            .setMessage(L.t(text)).setPositiveButton("OK", null)
        // The share button is added only when DspLearn.lastZip returns non-null.
        if (DspLearn.lastZip(activity) != null)
            b.setNeutralButton(L.t("📤 Отправить"), ShareDeepCheckDialogClick(activity))
        b.show()
    }
}
