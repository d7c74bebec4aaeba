/*
 * Builds the app's styled views in code. The companion holds the global scale k and the hints
 * flag, which compute loads from the "ui" preferences. Each Ui instance then fixes its pixel
 * factor d from density times k, so compute must run before a Ui is created for the scale to
 * apply. Factories such as text, btn, chip, card and slider style their views according to the
 * Skin and Dsp flags. Backgrounds go through plate, which falls back to bgr's CapGd. Sliders built
 * with a getter carry a Runnable tag that syncSliders runs across a view tree.
 */
package app.velrerel

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Created on first use and then shared.
 */
val DSP_MED: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

/**
 * Maps each card built by card() to its fill color. Weak keys let an entry go once its view is no
 * longer referenced.
 */
val cardColor = WeakHashMap<View, Int>()

/** Подгоняет кегль текста под ширину, не ниже [minSp]. */
fun TextView.fitWidth(minSp: Float = 7f) {
    // Captured once, so each layout pass restarts from the original size and the text can grow
    // back after a shrink.
    val base = textSize
    addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
        val tv = v as TextView
        // Text width left after the compound paddings.
        val w = r - l - tv.totalPaddingLeft - tv.totalPaddingRight
        if (w > 0) {
            // All-caps text is measured as it is shown.
            val s = if (tv.isAllCaps) tv.text.toString().uppercase() else tv.text.toString()
            // A copy, so that measuring does not change the view's own paint.
            val p = Paint(tv.paint)
            var sp = base
            // нижняя граница не растёт от увеличенного системного шрифта
            val density = tv.resources.displayMetrics.density
            // With minSp 7, density 2 and scaledDensity 2.6, the floor is 14 px.
            val floor = minSp * minOf(tv.resources.displayMetrics.scaledDensity, density)
            // 4% запаса на погрешность измерения, шаг 0.5 px
            while (true) {
                p.textSize = sp
                // Shrinks while the text plus 4% is wider than w and still above the floor. The
                // floor can be undershot by up to 0.5 px.
                if (!(p.measureText(s) * 1.04f > w && sp > floor)) break
                sp -= 0.5f
            }
            // менять кегль, только если разница заметна: каждый setTextSize вызывает новый layout
            if (abs(sp - tv.textSize) > 0.25f) tv.post { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp) }
        }
    }
}

class Ui(val ctx: Context) {
    companion object {
        /**
         * Length above which mut() hides a text while hints is off.
         */
        const val HINT_LEN = 70
        // Long explanatory texts under settings are hidden unless this is on.
        @JvmStatic var hints = false
        // Global UI scale factor applied to sizes and text.
        @JvmStatic var k = 1f

        /** Shrinks the UI on small landscape screens (below 520dp on the short side). */
        fun auto(c: Configuration): Float {
            val f = minOf(c.screenHeightDp, c.screenWidthDp).toFloat()
            // Only landscape screens whose short side is under 520dp shrink. For an 800×400 screen
            // f is 400, giving 0.77. The result never goes below 0.7.
            if (c.screenWidthDp > c.screenHeightDp && f < 520f) return (f / 520f).coerceIn(0.7f, 1f)
            return 1f
        }

        /** Loads the UI preferences and sets [k]; without a saved scale it falls back to [auto]. */
        fun compute(ctx: Context): Float {
            // 0 means no saved scale. The !(f > 0f) test below also catches negative or NaN
            // values.
            var f = ctx.getSharedPreferences("ui", 0).getFloat("scale", 0f)
            hints = ctx.getSharedPreferences("ui", 0).getBoolean("hints", false)
            PathCol.on = ctx.getSharedPreferences("ui", 0).getBoolean("pathCol", false)
            PathCol.ext = ctx.getSharedPreferences("ui", 0).getBoolean("uiExt", false)
            if (!(f > 0f)) f = auto(ctx.resources.configuration)
            k = f
            return k
        }
    }

    /**
     * d includes k, but touch does not, so the minimum touch height stays 34dp at any scale.
     */
    val d = ctx.resources.displayMetrics.density * k
    val touch = (34 * ctx.resources.displayMetrics.density).toInt()

    /**
     * Rounds half up for positive values. With v = 10 and d = 2.625, 26.25 becomes 26.
     */
    fun dp(v: Number): Int = (v.toFloat() * d + 0.5f).toInt()

    /** Rounded shape whose corner radius is capped by its own height once laid out. */
    class CapGd(private val dd: Float) : GradientDrawable() {
        // The requested radius in px. While it is 0, the bounds never change the radius.
        var want = 0f

        override fun onBoundsChange(r: Rect) {
            super.onBoundsChange(r)
            if (want > 0f) {
                val f = r.height().toFloat()
                // Taller than 48·dd, the radius is capped at 18·dd. Otherwise it is capped at half
                // the height. With dd = 2, a 40 px shape gets at most 20.
                setCornerRadius(if (f > 48 * dd) minOf(want, 18 * dd) else minOf(want, f / 2))
            }
        }
    }

    fun bgr(color: Int, r: Number = 14, stroke: Int = C.line, sw: Number = 1): GradientDrawable =
        CapGd(d).apply {
            setColor(color)
            // Each skin keeps the corner radius within its own range
            val radius: Number = when {
                // garage caps the radius at 5. cockpit and studio cap it at 10. glass raises it to
                // at least 16.
                Skin.garage -> minOf(r.toFloat(), 5f)
                Skin.cockpit || Skin.studio -> minOf(r.toFloat(), 10f)
                Skin.glass -> maxOf(r.toFloat(), 16f)
                else -> r
            }
            cornerRadius = dp(radius).toFloat()
            // Stored so that CapGd can cap it again once the bounds are known.
            want = cornerRadius
            // Setting sw to 0 or below leaves the shape with no stroke.
            if (sw.toFloat() > 0) setStroke(dp(sw), stroke)
        }

    /** A filled shape (background/track/accent) becomes the active mode's own shell, see [Skin]. */
    fun plate(color: Int, r: Number, stroke: Int, rivets: Boolean = false, glow: Boolean = false): Drawable {
        // The checks run in order garage, glass, cockpit, so when several skin flags are set the
        // earlier one wins. Only the last case returns a plain bgr shape.
        if (Skin.garage) return Skin.Plate(color, dp(minOf(r.toFloat(), 5f)).toFloat(), rivets, d, stroke, glow)
        // Passes whether the color is C.acc2 or C.acc, and whether it is C.card2.
        if (Skin.glass) return Skin.Glass(dp(maxOf(r.toFloat(), 18f)).toFloat(), d, color == C.acc2 || color == C.acc,
            color == C.card2)
        if (Skin.cockpit) return Skin.Line(color, dp(minOf(r.toFloat(), if (Skin.carbon) 16f else 10f)).toFloat(), d,
            color == C.acc2 || color == C.acc)
        return bgr(color, r, stroke)
    }

    /** Bar background, see [Skin.Hazard]. */
    fun barBg(side: Boolean = false): Drawable = when {
        // garage takes priority over Dsp, and Dsp over glass.
        Skin.garage -> Skin.Hazard(C.bg2, d, side)
        Dsp.on -> ColorDrawable(0xD007111B.toInt())
        Skin.glass -> ColorDrawable(0xCC0A0B14.toInt())
        else -> ColorDrawable(C.bg2)
    }

    fun text(s: CharSequence, size: Number = 14, color: Int = C.text,
                     bold: Boolean = false): TT = TT(ctx).apply {
        // The size is taken as sp and multiplied by k.
        text = s; textSize = size.toFloat() * k; setTextColor(color)
        if (bold) typeface = if (Dsp.on) DSP_MED else Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.12f)   // больше воздуха между строками — длинный текст не жмётся
    }

    /**
     * The skin blocks run in order, so with both Dsp and cockpit set, cockpit's 12.5 size wins.
     */
    fun h(s: String): TT = text(s, 16, C.text, true).apply {
        setPadding(0, 0, 0, dp(8))
        if (Dsp.on) { typeface = Typeface.create("sans-serif", Typeface.NORMAL); textSize = 17f * k }
        if (Skin.garage) { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); isAllCaps = true; letterSpacing = 0.07f; setTextColor(C.acc) }
        if (Skin.cockpit) { isAllCaps = true; letterSpacing = 0.12f; textSize = 12.5f * k; setTextColor(C.acc) }
    }

    /** Muted explanation; texts longer than [HINT_LEN] are hidden unless [hints] is on. */
    fun mut(s: CharSequence, size: Number = 12.5): TT =
        text(s, size, C.mut).apply { if (!hints && s.length > HINT_LEN) visibility = View.GONE }

    /**
     * GapLayout gets the gap already converted to pixels.
     */
    fun col(pad: Int = 0, gap: Int = 10): LinearLayout = GapLayout(ctx, dp(gap)).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(pad), dp(pad), dp(pad), dp(pad)) }

    fun row(gap: Int = 8, center: Boolean = true): LinearLayout = GapLayout(ctx, dp(gap)).apply {
        orientation = LinearLayout.HORIZONTAL; if (center) gravity = Gravity.CENTER_VERTICAL }

    fun card(pad: Int = 14, color: Int = C.card): LinearLayout =
        col(gap = 8).apply {
            // Vertical padding is 2 less than horizontal.
            background = plate(color, 14, C.line, rivets = true); setPadding(dp(pad), dp(pad - 2), dp(pad), dp(pad - 2))
            // Registers the card's color in cardColor.
            cardColor[this] = color
        }

    fun btn(s: String, primary: Boolean = false, onClick: (View) -> Unit): TT = TT(ctx).apply {
        text = s; textSize = 14f * k
        setTextColor(if (primary) C.onAcc else C.text)
        gravity = Gravity.CENTER
        background = plate(if (primary) C.acc2 else C.card2, 10,
            if (primary) C.acc2 else C.line, glow = true)
        setPadding(dp(14), dp(9), dp(14), dp(9))
        if (Skin.garage) typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        if (Skin.cockpit) { isAllCaps = true; letterSpacing = 0.06f; textSize = 12.5f * k }
        // Uses touch, which k does not scale.
        minHeight = touch
        // Short single-line labels get a minimum width that fits the whole text
        if ('\n' !in text) {
            // The caps transformation is measured with Locale.ROOT.
            val shown = (if (isAllCaps) text.toString().uppercase(java.util.Locale.ROOT) else text.toString())
            val natural = kotlin.math.ceil(paint.measureText(shown) * 1.03f).toInt() +
                paddingLeft + paddingRight + dp(3)
            // The 260-unit cut is measured on the original text, not on the uppercased one.
            val oneLine = paint.measureText(text.toString()) < dp(260)
            // Only labels narrower than that cut get the natural width as their minimum.
            if (oneLine) minWidth = natural
        }
        // The handler runs through NoCrash.act, labelled with the button text.
        setOnClickListener { NoCrash.act("кнопка «$s»") { onClick(it) } }; isClickable = true
    }

    /** Selector chip; in garage and cockpit skins its width is measured in bold so it does not jump when toggled. */
    fun chip(s: String, on: Boolean, onClick: (View) -> Unit): TT = TT(ctx).apply {
        text = s; textSize = 13f * k
        setTextColor(if (on) C.onAcc else C.mut)
        gravity = Gravity.CENTER
        // In garage, unselected chips use C.text, and the typeface weight follows the state.
        if (Skin.garage) { typeface = Typeface.create("sans-serif-condensed", if (on) Typeface.BOLD else Typeface.NORMAL); if (!on) setTextColor(C.text) }
        if (Skin.glass && !on) setTextColor(C.text)
        if (Skin.cockpit) { isAllCaps = true; letterSpacing = 0.06f; textSize = 12f * k; if (on) typeface = Typeface.DEFAULT_BOLD }
        // Radius 99 asks for a full pill. On the bgr path CapGd reduces it to half the height, and
        // garage and cockpit clamp it to their own maximum.
        background = plate(if (on) C.acc2 else C.card2, 99, if (on) Skin.mix(C.acc2, 0.7f) else C.line, glow = on)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setOnClickListener { NoCrash.act("кнопка «$s»") { onClick(it) } }
        minHeight = touch; isSelected = on
        if (Skin.garage || Skin.cockpit) {
            // The width is measured in bold for both states, so toggling a chip never changes its
            // width.
            val bold = Paint(paint).apply { typeface = Typeface.create(typeface, Typeface.BOLD); isFakeBoldText = false }
            val shown = text.toString().let { if (isAllCaps) it.uppercase(java.util.Locale.ROOT) else it }
            minWidth = kotlin.math.ceil(bold.measureText(shown) * 1.01f).toInt() +
                paddingLeft + paddingRight + dp(2)
        }
    }

    /**
     * kind 1, 2 and 3 select C.grn, C.yel and C.red. Any other kind uses C.mut.
     */
    fun pill(s: String, kind: Int = 0): TT = TT(ctx).apply { text = s; textSize = 12.5f * k
        setTextColor(when (kind) { 1 -> C.grn; 2 -> C.yel; 3 -> C.red; else -> C.mut })
        // With Dsp on and kind 0, a Skin.Glass shape is used. Otherwise the fill and border are
        // the kind's color with its alpha replaced.
        background = if (Dsp.on && kind == 0) Skin.Glass(dp(99).toFloat(), d, false, true) else bgr(if (kind == 0) C.card else (when (kind) { 1 -> C.grn; 2 -> C.yel; 3 -> C.red; else -> C.mut } and 0xFFFFFF) or 0x22000000,
            99, if (kind == 0) C.line else (when (kind) { 1 -> C.grn; 2 -> C.yel; 3 -> C.red; else -> C.mut } and 0xFFFFFF) or 0x66000000)
        setPadding(dp(10), dp(4), dp(10), dp(4)) }

    /**
     * kind 1 and 2 are green and yellow. Every other kind falls to red.
     */
    fun note(s: CharSequence, kind: Int): TT = TT(ctx).apply { text = s; textSize = 13f * k
        val c = when (kind) { 1 -> C.grn; 2 -> C.yel; else -> C.red }
        setTextColor(Color.parseColor(when (kind) { 1 -> "#9FF0C9"; 2 -> "#F6D58A"; else -> "#FFB3B3" }))
        background = bgr((c and 0xFFFFFF) or 0x16000000, 12, (c and 0xFFFFFF) or 0x66000000)
        setPadding(dp(12), dp(9), dp(12), dp(9)) }

    /**
     * The label takes all the free width, and the value keeps its own width on the right.
     */
    fun kv(k: String, v: CharSequence, vColor: Int = C.text): KvRow = KvRow(ctx, dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text(k, 13.5, C.mut), LinearLayout.LayoutParams(0, -2, 1f))
        addView(text(v, 13.5, vColor, true), LinearLayout.LayoutParams(-2, -2))
        setPadding(0, dp(4), 0, dp(4))
    }

    // Tag a SeekBar carries while the user drags it, so syncSliders leaves it alone.
    private val TOUCHING = Any()

    /** Labelled slider. onChange(v, final) fires on every user tick with final=false and on release with final=true.
     *  With [get] the returned layout carries a Runnable tag that [syncSliders] uses to refresh it. */
    fun slider(label: String, min: Double, max: Double, step: Double, value: Double,
               fmt: (Double) -> String, get: (() -> Double)? = null,
               onChange: (Double, Boolean) -> Unit): LinearLayout = col(gap = 2).apply {
        // Shows the formatted value and is updated on every user change.
        val tv = text(fmt(value), 13.5, C.text, true)
        addView(row(8).apply { addView(text(label, 13.5, C.mut), LinearLayout.LayoutParams(0, -2, 1f)); addView(tv) })
        val sb = android.widget.SeekBar(ctx).apply {
            // SeekBar works in whole steps. min 0, max 1 and step 0.05 give 20 steps.
            this.max = ((max - min) / step).roundToInt()
            progress = ((value - min) / step).roundToInt().coerceIn(0, this.max)
            progressTintList = android.content.res.ColorStateList.valueOf(C.acc)
            thumbTintList = android.content.res.ColorStateList.valueOf(if (Skin.garage || Skin.cockpit) C.acc else 0xFFFFFFFF.toInt())
            // Dsp replaces the thumb with Dsp.Knob and drops its tint.
            if (Dsp.on) { thumb = Dsp.Knob(d); thumbTintList = null; splitTrack = false }
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(C.line)
            // A clearly horizontal drag keeps the scrolling parent from stealing the gesture
            var downX = 0f; var downY = 0f
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = abs(event.x - downX); val dy = abs(event.y - downY)
                        // Claims the gesture once the horizontal move passes 4 units and exceeds
                        // the vertical one.
                        if (dx > dp(4) && dx > dy) view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                // Returning false lets the SeekBar still process the event.
                false
            }
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(s: android.widget.SeekBar?, p: Int, fu: Boolean) {
                    // Only user changes report. Programmatic progress updates from the Runnable
                    // tag do not fire onChange.
                    if (!fu) return; val v = min + p * step; tv.text = fmt(v); NoCrash.act("ползунок «$label»") { onChange(v, false) } }
                // Sets the SeekBar's own tag. It is the innermost receiver that has one.
                override fun onStartTrackingTouch(s: android.widget.SeekBar?) { tag = TOUCHING }
                // The final value is rebuilt from the progress, so it is always min plus a whole
                // number of steps.
                override fun onStopTrackingTouch(s: android.widget.SeekBar?) { tag = null; NoCrash.act("ползунок «$label»") { onChange(min + (s?.progress ?: 0) * step, true) } }
            })
        }
        // This tag belongs to the column layout, not to the SeekBar.
        if (get != null) tag = Runnable {
            if (sb.tag !== TOUCHING) {
                val v = get()
                // The getter's value is snapped and clamped to the bar's range. The bar and the
                // label are written only when they differ.
                val target = ((v - min) / step).roundToInt().coerceIn(0, sb.max)
                if (sb.progress != target) sb.progress = target
                val s = fmt(v); if (tv.text.toString() != s) tv.text = s
            }
        }
        addView(sb, LinearLayout.LayoutParams(-1, dp(36)))
    }

    /** Walks the view tree and runs every Runnable tag, i.e. refreshes sliders built with a getter. */
    fun syncSliders(root: View?) {
        // Visits each view once, running a group's own tag before descending into its children.
        if (root == null) return
        if (root is ViewGroup) {
            (root.tag as? Runnable)?.run()
            for (i in 0 until root.childCount) syncSliders(root.getChildAt(i))
        } else (root.tag as? Runnable)?.run()
    }

    /**
     * The thumb color follows the on state and is set again on every toggle.
     */
    private fun swThumb(on: Boolean): Int = if (Dsp.on) (if (on) 0xFFD8E8F6.toInt() else 0xFF9AA6B0.toInt()) else (if (on) C.acc else C.mut)
    /**
     * The track uses the accent with its alpha replaced when checked, and a fixed color otherwise.
     * It is applied only under Dsp.
     */
    private fun swTrack() = android.content.res.ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf((C.acc and 0xFFFFFF) or (0xB0 shl 24), 0xFF1C2833.toInt()))

    /** Switch row: bold label with an optional muted [sub] line below it; tapping the row toggles the switch. */
    fun switch(label: String, on: Boolean, sub: String? = null, onChange: (Boolean) -> Unit): LinearLayout =
        row(10).apply { val ll = col(gap = 1).also { it.addView(text(label, 14, C.text, true)); if (sub != null) it.addView(mut(sub)) }
            addView(ll, LinearLayout.LayoutParams(0, -2, 1f))
            val sw = android.widget.Switch(ctx).apply {
                isChecked = on
                thumbTintList = android.content.res.ColorStateList.valueOf(swThumb(on))
                if (Dsp.on) trackTintList = swTrack()
                setOnCheckedChangeListener { b, ch -> (b as android.widget.Switch).thumbTintList =
                    android.content.res.ColorStateList.valueOf(swThumb(ch))
                    NoCrash.act("переключатель «$label»") { onChange(ch) } }
            }
            addView(sw)
            // A tap anywhere on the row toggles the switch, which then fires the switch's own
            // listener.
            isClickable = true; setOnClickListener { sw.toggle() }
        }

    /**
     * Same as switch, under another name.
     */
    fun switch_(label: String, on: Boolean, sub: String? = null, onChange: (Boolean) -> Unit) = switch(label, on, sub, onChange)

    fun number(value: Double, onDone: (Double) -> Unit): EditText = EditText(ctx).apply {
        // Formats with Locale.US, so 1.5 shows as "1.50". On parse a comma becomes a dot, so "1,5"
        // is accepted.
        setText("%.2f".format(Locale.US, value)); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED; setTextColor(C.text); textSize = 15f * k
        background = bgr(C.bg, 10, C.line); setPadding(dp(10), dp(8), dp(10), dp(8))
        // Returns false, so the editor action is not consumed. An action followed by a loss of
        // focus calls onDone twice.
        setOnEditorActionListener { _, _, _ -> text.toString().replace(',', '.').toDoubleOrNull()?.let(onDone); false }
        // Losing focus also submits the value; unparsable input is ignored.
        setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) text.toString().replace(',', '.').toDoubleOrNull()?.let(onDone) }
    }

    /**
     * The same gap is used horizontally and vertically.
     */
    fun flow(gap: Int = 8) = Flow(ctx, dp(gap), dp(gap))

    fun scroll(child: View) = ScrollView(ctx).apply {
        isFillViewport = true; addView(child, ViewGroup.LayoutParams(-1, -2))
        scrollBarSize = dp(3)
        // Thin rounded scrollbar thumb; ignored where the platform does not support it
        runCatching { verticalScrollbarThumbDrawable = GradientDrawable().apply {
            setColor(0x33FFFFFF); cornerRadius = dp(2).toFloat() } }
    }

    /**
     * Builds LinearLayout params, with weight defaulting to 0.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
}
