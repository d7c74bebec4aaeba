/*
 * Builds JamesDSP preset archives in memory and feeds them to Import.add, then checks both where
 * the values land on a Params and how imported presets are listed and deleted. tar writes a
 * minimal tar archive, and xml wraps preference lines in a map document. The first test only reads
 * back the Params it passed in. The second sets Engine.app and then works on the presets kept for
 * the application, so its result depends on the order of its add, delete and list calls.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class JamesDspPresetTest {
    /**
     * Each entry is a 512-byte header followed by its data, zero-padded to a multiple of 512. The
     * header holds the name at offset 0, the size as 11 octal digits and a NUL at 124, typeflag
     * '0' at 156 and the magic "ustar" at 257. For example, a 100-byte body gets (512 - 100) % 512
     * = 412 padding bytes, and a 512-byte body gets none.
     */
    private fun tar(vararg f: Pair<String, String>): ByteArray {
        val o = ByteArrayOutputStream()
        for ((n, s) in f) {
            val d = s.toByteArray(); val h = ByteArray(512)
            n.toByteArray().copyInto(h); "%011o\u0000".format(d.size).toByteArray().copyInto(h, 124)
            h[156] = '0'.code.toByte(); "ustar\u0000".toByteArray().copyInto(h, 257)
            o.write(h); o.write(d); o.write(ByteArray((512 - d.size % 512) % 512))
        }
        // Two all-zero 512-byte blocks close the archive.
        o.write(ByteArray(1024)); return o.toByteArray()
    }
    private fun xml(body: String) = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n$body</map>\n"

    /** A preset .tar: its EQ, bass boost, reverb, limiter and post-gain land on the settings. */
    @Test fun presetMapsOntoSettings() {
        // eq_bands is these fifteen frequencies followed by fifteen gains of 4.0, so every userN
        // band is expected to read 4.0.
        val fr = "25.0;40.0;63.0;100.0;160.0;250.0;400.0;630.0;1000.0;1600.0;2500.0;4000.0;6300.0;10000.0;16000.0"
        val b = tar(
            "prefs/dsp_equalizer.xml" to xml("    <boolean name=\"eq_enable\" value=\"true\" />\n" +
                "    <string name=\"eq_bands\">$fr;" + List(15) { "4.0" }.joinToString(";") + "</string>\n"),
            "prefs/dsp_bass.xml" to xml("    <boolean name=\"bass_enable\" value=\"true\" />\n" +
                "    <float name=\"bass_max_gain\" value=\"6.0\" />\n"),
            "prefs/dsp_reverb.xml" to xml("    <boolean name=\"reverb_enable\" value=\"true\" />\n" +
                "    <string name=\"reverb_preset\">2</string>\n"),
            "prefs/dsp_output_control.xml" to xml("    <float name=\"limiter_threshold\" value=\"-3.0\" />\n" +
                "    <float name=\"output_postgain\" value=\"-2.0\" />\n"))
        val p = Params()
        val msg = Import.add(RuntimeEnvironment.getApplication(), "car.tar", b, p)
        // The returned message starts with the file name and must not carry the localized text for
        // an archive with no JamesDSP settings.
        assertTrue(msg, msg.startsWith("car.tar: ") && !msg.contains(L.t("в архиве нет настроек JamesDSP")))
        assertTrue(p.userN.all { kotlin.math.abs(it - 4.0) < 1e-6 })
        assertTrue(p.bbOn); assertEquals(6.0, p.bbDb, 1e-9)
        assertEquals("hall", p.space.revMatch())
        assertTrue(p.lim.on); assertEquals(-3.0, p.lim.ceil, 1e-9)
        assertEquals(-2.0, p.outGainDb, 1e-9)
    }

    /** Deleting an imported preset (import list or files sheet) keeps the other names apart from the next import. */
    @Test fun deleteThenImportKeepsNamesApart() {
        // Engine.app is set before the FileLib calls below, which take no context.
        val c = RuntimeEnvironment.getApplication(); Engine.app = c
        val b = tar("prefs/dsp_bass.xml" to xml("    <boolean name=\"bass_enable\" value=\"true\" />\n"))
        for (n in listOf("a", "b")) Import.add(c, "$n.tar", b, Params())
        // Removes "b" through Import.delete, then "a" through FileLib. After both later imports,
        // only "c" and "d" are listed, judged by the last character of each title.
        Import.delete(c, Import.list(c).first { it.kind == "preset" && it.title.endsWith("b") })
        Import.add(c, "c.tar", b, Params())
        FileLib.delete(Params(), FileLib.all(Params()).filter { it.kind == "preset" && it.key == "a" })
        Import.add(c, "d.tar", b, Params())
        assertEquals(listOf("c", "d"), Import.list(c).filter { it.kind == "preset" }.map { it.title.takeLast(1) })
    }
}
