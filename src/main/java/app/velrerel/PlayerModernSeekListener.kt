/*
 * Seeks only when the user releases the bar, treating progress as thousandths of pl.durMs: 250 on
 * a 200000 ms track seeks to 50000.
 */
package app.velrerel

import android.widget.SeekBar

class PlayerModernSeekListener(
    private val pl: Player,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {
        if (pl.durMs > 0) pl.seek(pl.durMs * (s?.progress ?: 0) / 1000)
    }
}
