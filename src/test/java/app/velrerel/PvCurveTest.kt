package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test

class PvCurveTest {
    /** A GraphicEQ line (pairs in any order) fills the 31 PV bands; between points it interpolates on log frequency. */
    @Test fun graphicEqLineFills31Bands() {
        val p = Params()
        val n = p.pvFromText("GraphicEQ: 1000 -3.5; 20 -8.0; 100 -1.5; 20000 0.0")
        assertEquals(4, n)
        assertEquals("file", p.pvSrc)
        assertEquals(-8.0, p.sitePv[0], 1e-9)
        assertEquals(-1.5, p.sitePv[7], 1e-9)
        assertEquals(-2.5, p.sitePv[12], 0.05)
        assertEquals(-3.5, p.sitePv[17], 1e-9)
        assertEquals(0.0, p.sitePv[30], 1e-9)
        assertEquals(0, Params().pvFromText("hello"))
    }
}
