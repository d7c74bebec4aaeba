package app.velrerel

import android.view.View

class ReadChipSettingsClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Chip reading goes through learnBg with a progress message while it runs.
        learnBg(activity, "Читаю настройки чипа…", ReadChipSettingsTask(activity))
    }
}
