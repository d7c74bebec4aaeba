package app.velrerel

import android.view.View

internal class TakeSnapshotClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // learnBg receives the status text and the step that takes the "before" snapshot.
        learnBg(activity, "Фотографирую настройки системы…", TakeSnapshotTask(activity))
    }
}
