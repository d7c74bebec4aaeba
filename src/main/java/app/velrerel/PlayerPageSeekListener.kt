/*
 * Seeks on release only, treating progress as thousandths of pl.durMs, so 500 on 180000 ms gives
 * 90000; nothing happens while durMs is not positive.
 */
package app.velrerel

import android.widget.SeekBar

class PlayerPageSeekListener(
    private val pl: Player,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {
        if (pl.durMs > 0) pl.seek(pl.durMs * (s?.progress ?: 0) / 1000)
    }
}
