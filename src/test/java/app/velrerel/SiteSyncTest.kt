/*
 * Points SiteSync at a SiteHostStub and reads the site page through SiteSync.handler to see which
 * version it serves. The bundled page reports 55. A host announcing build 65 with version 56 makes
 * check replace the page, while build 64 leaves it.
 */
package app.velrerel

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SiteHostStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The site update: a newer build on the site host replaces the bundled page in the site tab. */
@RunWith(RobolectricTestRunner::class)
class SiteSyncTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun page() = SiteSync.handler(ctx).handle("site/index.html")!!.data.bufferedReader().readText()

    /**
     * Waits up to 30 s for SiteSync.check's callback and returns the message the callback
     * received.
     */
    private fun check(host: SiteHostStub): String { SiteSync.base = host.url
        val done = CountDownLatch(1); var msg = ""
        SiteSync.check(ctx, true) { _, m -> msg = m; done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS)); return msg }

    @Test fun newerBuildIsServedInPlaceOfBundledPage() {
        assertEquals("55", SiteSync.siteVer(page()))
        SiteHostStub(65, "56").use { assertEquals("Сайт обновлён до версии 56", check(it)) }
        assertEquals("56", SiteSync.siteVer(page()))
        assertTrue("__glGuard" in page())
    }

    @Test fun sameBuildKeepsBundledPage() {
        // Build 64 is not newer, so the message reports the site as fresh and the page stays at
        // 55.
        SiteHostStub(64, "56").use { assertEquals("Сайт свежий (сборка 64)", check(it)) }
        assertEquals("55", SiteSync.siteVer(page()))
    }
}
