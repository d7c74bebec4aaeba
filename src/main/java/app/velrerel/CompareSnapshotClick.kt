package app.velrerel

import android.view.View

// кнопка «сравнить»
internal class CompareSnapshotClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // Same finish step as FinishSnapshotTask, only the status text differs.
        learnBg(activity, "Сравниваю до и после…", CompareSnapshotTask(activity))
    }
}
