/*
 * Shows the chip settings text in an AK7604 dialog, or the "✖"-prefixed error from a failed read.
 * The dialog also names the path the log was written to.
 */
package app.velrerel

class ShowChipSettingsRun(private val activity: MainActivity, private val text: String, private val path: String
) : Runnable {
    override fun run() {
        AppAlert(activity)
            .setTitle("AK7604")
            .setMessage(
                L.t(text) + "\n\n" +
                    L.t("Записано в") + " " + path
            )
            .setPositiveButton("OK", null).show()
    }
}
