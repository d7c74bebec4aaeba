/*
 * Wiggle completion callback that shows a tip pointing to the confirm button.
 */
package app.velrerel

internal class WiggleChangeDone(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        Tip.show(activity, L.t("Готово. Звук менялся? Тогда «✔ Это работает»"))
    }
}
