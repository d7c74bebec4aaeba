package app.velrerel

import android.view.View

class SaveDspAppsClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Click handler that starts extraction through learnBg, showing where output is saved.
        learnBg(activity, "Сохраняю APK и сведения в Download/VelreRel_DSP…", SaveDspAppsTask(activity))
    }
}
