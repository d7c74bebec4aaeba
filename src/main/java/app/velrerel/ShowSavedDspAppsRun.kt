/*
 * Shows the extract result in a done dialog. Unlike the other result dialogs, the message is not
 * passed through L.t.
 */
package app.velrerel

class ShowSavedDspAppsRun(private val activity: MainActivity, private val text: String) : Runnable {
    override fun run() {
        AppAlert(activity)
            .setTitle(L.t("Готово"))
            .setMessage(text)
            .setPositiveButton("OK", null).show()
    }
}
