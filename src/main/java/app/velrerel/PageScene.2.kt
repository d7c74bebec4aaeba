package app.velrerel

import android.view.View
import android.widget.LinearLayout

// === Сцена ===

// Switches output to two channels and restarts outputs if four channels were active before.
private fun sceneTabTwo(activity: MainActivity, z: Boolean, s: String) {
    leaveHu(activity)
    // Captured before outCh is overwritten on the next line; reading it afterwards would always
    // give 0 and skip the restart.
    val i = if (activity.p.outCh == 4) 1 else 0
    activity.p.outCh = 2
    Out.quadActive = false
    activity.p.matrix4 = z
    if (z) {
        activity.p.matrixKind = s
        // Any matrix kind other than "classic" forces matrixPos to "fixed".
        if (s != "classic")
            activity.p.matrixPos = "fixed"
    }
    Engine.changed()
    if (i != 0)
        Engine.restartOutputs()
    show(activity)
}

private fun sceneTabSrcChips(layout: LinearLayout, activity: MainActivity) {
    layout.removeAllViews()
    for (pair in listOf(
        Pair("site", "Цифры с сайта"),
        Pair("head", "По положению головы"),
        Pair("manual", "Свои цифры")
    )) {
        val s = pair.first
        val s1 = pair.second
        layout.addView(
            activity.u.chip(s1, activity.p.delaySrc == s) {
                // "site" goes through siteDelaysNow; delaySrc is not set here and Engine.changed
                // is not called.
                if (s == "site")
                    siteDelaysNow(activity)
                else {
                    activity.p.delaySrc = s
                    if (s == "head")
                        activity.p.headDelays()
                    Engine.changed()
                }
                show(activity)
            }
        )
    }
}

private fun sceneTabTestCorner(i: Int, tt: TT, ss: Array<String>, view: View) {
    Engine.testCorner(i)
    // i must be a valid index into ss.
    tt.setText("Играет тон только из угла ${ss[i]}. Слышно из другого динамика — подстрой «Развязку».")
}
