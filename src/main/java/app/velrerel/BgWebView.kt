package app.velrerel

import android.content.Context
import android.view.View
import android.webkit.WebView

// Поддерживаем видимость WebView: ему всегда сообщается VISIBLE (скрытие окна через GONE не передаётся).
class BgWebView(ctx: Context) : WebView(ctx) {

    override fun onWindowVisibilityChanged(visibility: Int) {
        // A window-level GONE is dropped without calling super. Any other value reaches WebView as
        // VISIBLE.
        if (visibility == View.GONE) return
        super.onWindowVisibilityChanged(VISIBLE)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Every view visibility change is passed on as VISIBLE.
        super.onVisibilityChanged(changedView, VISIBLE)
    }
}
