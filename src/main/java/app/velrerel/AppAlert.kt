/*
 * Restyles a dialog when it is shown, using colours read from C plus the Dsp and Skin flags. The
 * styling covers the window, title, message, each button and each list row. create() only hooks
 * the show listener; the companion's style does the work and can be run on any AlertDialog. Rows
 * added to the list after showing are styled through a hierarchy listener.
 */
package app.velrerel

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import kotlin.math.max

/** AlertDialog wearing the active palette: pill buttons with a soft accent wash, and list rows
 *  that ripple. Styled when the dialog is shown. */
class AppAlert(ctx: android.content.Context) : AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert) {
    /**
     * Styling waits for the show listener because the window's title, buttons and list are looked
     * up only after the dialog has built its content.
     */
    override fun create(): AlertDialog {
        val d = super.create()
        d.setOnShowListener {
            // Any throw from styling is swallowed, so the dialog still appears, unstyled or partly
            // styled.
            try { style(d) } catch (e: Throwable) {}
        }
        return d
    }
    companion object {
        fun style(d: AlertDialog) {
            // Every size below is in dp times this density; at density 2.0 the 22 dp window radius
            // becomes 44 px.
            val f = d.context.resources.displayMetrics.density
            // Dsp.on takes precedence over Skin.glass, and C.card is used only when both are off.
            val surface = if (Dsp.on) 0xFF0D1B29.toInt() else if (Skin.glass) 0xFF171A2B.toInt() else C.card
            d.window?.setBackgroundDrawable(GradientDrawable().apply {
                setColor(surface)
                cornerRadius = 22 * f
                // The stroke is never below 1 px: at density 0.75, (1 * 0.75).toInt() is 0, so max
                // picks 1.
                setStroke(max(1, (1 * f).toInt()), C.line)
            })
            // the title only exists when the builder had one — guard the lookup
            val tid = d.context.resources.getIdentifier("alertTitle", "id", "android")
            if (tid != 0) d.findViewById<android.widget.TextView>(tid)?.apply {
                setTextColor(C.text); setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
            }
            d.findViewById<android.widget.TextView>(android.R.id.message)?.apply {
                setTextColor(C.text); setLineSpacing(2 * f, 1f)
            }
            // Only the positive button gets accent text and an accent wash; the negative and
            // neutral ones use the text colour.
            listOf(Pair(AlertDialog.BUTTON_POSITIVE, true), Pair(AlertDialog.BUTTON_NEGATIVE, false),
                Pair(AlertDialog.BUTTON_NEUTRAL, false)).forEach { (btn, primary) ->
                d.getButton(btn)?.apply {
                    isAllCaps = false
                    setTextColor(if (primary) C.acc else C.text)
                    background = GradientDrawable().apply {
                        // The RGB is kept and the alpha replaced: an accent of 0xFF3366CC becomes
                        // 0x263366CC, about 15% opacity.
                        setColor(if (primary) (C.acc and 0x00FFFFFF) or 0x26000000 else (C.text and 0x00FFFFFF) or 0x12000000)
                        // A radius far above half the button height gives fully rounded ends.
                        cornerRadius = 99 * f
                        setStroke(max(1, (1 * f).toInt()), if (primary) (C.acc and 0x00FFFFFF) or 0x66000000 else C.line)
                    }
                    val hp = (16 * f).toInt(); val vp = (6 * f).toInt()
                    setPadding(hp, vp, hp, vp)
                    (layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let { it.marginStart = vp; layoutParams = it }
                }
            }
            // list rows: transparent dividers and selector, each row drawn as a pill
            d.listView?.apply {
                divider = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
                dividerHeight = (8 * f).toInt()
                selector = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
                setPadding((16 * f).toInt(), (4 * f).toInt(), (16 * f).toInt(), (8 * f).toInt())
                clipToPadding = false
                // Rows that already exist are styled now, and the listener styles rows added
                // later.
                for (i in 0 until childCount) pill(f, getChildAt(i))
                setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(p: View?, c: View?) { c?.let { pill(f, it) } }
                    override fun onChildViewRemoved(p: View?, c: View?) {}
                })
            }
        }
        /**
         * Recurses through groups so every nested TextView gets the text colour.
         */
        private fun tint(v: View) {
            when (v) {
                is android.widget.TextView -> v.setTextColor(C.text)
                is android.view.ViewGroup -> for (i in 0 until v.childCount) tint(v.getChildAt(i))
            }
        }
        private fun pill(f: Float, v: View) {
            tint(v)
            // With a null mask, the ripple is clipped to the rounded content shape; its colour is
            // the accent at alpha 0x40.
            v.background = RippleDrawable(ColorStateList.valueOf((C.acc and 0x00FFFFFF) or 0x40000000),
                GradientDrawable().apply {
                    setColor((C.text and 0x00FFFFFF) or 0x10000000)
                    cornerRadius = 16 * f
                    setStroke(max(1, (1 * f).toInt()), C.line)
                }, null)
            val hp = (16 * f).toInt(); val vp = (9 * f).toInt()
            v.setPadding(hp, vp, hp, vp)
            // Rows stay at least 44 dp tall even when their text is short.
            v.minimumHeight = (44 * f).toInt()
        }
    }
}
