package app.velrerel

import android.content.Context
import android.text.Spanned
import android.widget.TextView

/**
 * TextView, который сам прогоняет свой текст через L.
 * Текст со стилями (Spanned) не трогаем.
 */
class TT(ctx: Context) : TextView(ctx) {

    /**
     * Only plain text is translated. Null and Spanned pass through unchanged, so spans are kept.
     */
    override fun setText(t: CharSequence?, type: BufferType) {
        super.setText(
            if (t != null && t !is Spanned) L.t(t) else t,
            type,
        )
    }
}
