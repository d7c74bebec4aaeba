package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoEqParseTest {
    /** An EqualizerAPO ParametricEQ text gives a 31-band curve: preamp plus shelves and peaks. */
    @Test fun parametricText() {
        val c = AutoEq.parse("Preamp: -6.0 dB\n" +
            "Filter 1: ON LSC Fc 105 Hz Gain 6.0 dB Q 0.70\n" +
            "Filter 2: ON PK Fc 1000 Hz Gain -4.5 dB Q 1.41\n" +
            "Filter 3: ON HSC Fc 10000 Hz Gain 3.0 dB Q 0.70\n")!!
        assertEquals(31, c.size)
        assertEquals(0.0, c[0], 0.3)     // 20 Hz: −6 + 6
        assertEquals(-10.5, c[17], 0.3)  // 1 kHz: −6 − 4.5
        assertEquals(-3.0, c[30], 0.5)   // 20 kHz: −6 + 3
    }

    /** A GraphicEQ text (frequency gain pairs) is interpolated onto the 31 bands. */
    @Test fun graphicText() {
        val c = AutoEq.parse("GraphicEQ: 20 -3,0; 1000 2.5; 20000 1.0")!!
        assertEquals(31, c.size)
        assertEquals(-3.0, c[0], 1e-9)
        assertEquals(2.5, c[17], 1e-9)
        assertEquals(1.0, c[30], 1e-9)
    }
}
