/*
 * Holds a fixed catalogue of color themes and turns a theme key into live colors or a CSS string.
 * apply looks the theme up through get and parses its hex strings into ints stored in C's fields.
 * When Skin.real is set and Fx.on is not, it then replaces the accent, second accent, corner and
 * on-accent colors with values from a skin palette. PathCol.update runs last. css builds a
 * stylesheet from the same theme, and resolve maps "auto" to "dark" before every lookup.
 */
package app.velrerel

import android.graphics.Color

object Theme {
    /**
     * Every color field is a hex string that apply later passes to Color.parseColor, so each must
     * be in a form it accepts, such as "#RRGGBB". In every entry of all, corner holds four colors.
     */
    class T(val key:String,val title:String,val emoji:String,val bg:String,val bg2:String,val card:String,val card2:String,val line:String,val text:String,val mut:String,val acc:String,val acc2:String,val corner:List<String>)

    /**
     * Order matters, because get falls back to index 0, the "dark" entry, for any unknown key.
     */
    val all = listOf(
        T("dark","Тёмная","🔊","#0F1115","#16191F","#181B22","#1D2129","#272C36","#EEF1F5","#8A93A3","#6C8CFF","#46C2FF", listOf("#6C8CFF","#FF7AB6","#5BE3B0","#FFC65C")),
        T("amoled","Чёрная (AMOLED)","🖤","#000000","#000000","#000000","#0A0A0A","#262626","#FFFFFF","#6A6A6A","#FFFFFF","#BBBBBB", listOf("#FFFFFF","#CFCFCF","#9A9A9A","#6E6E6E")),
        T("halloween","Хэллоуин","🎃","#07040B","#0E0716","#1A1024","#24162F","#3D2A48","#F6E9DD","#9F8BB0","#FFB15A","#E8641A", listOf("#FFB15A","#C69CFF","#8FE07A","#FF7A7A")),
        T("newyear","Новый год","🎄","#3A050C","#4A060E","#5C0A14","#6E0F1A","#A8505A","#FFFFFF","#FFD3D7","#FFFFFF","#FFD36E", listOf("#FFFFFF","#FFD36E","#7FE0A0","#9FD8FF")),
        T("neon","Неон","🕹","#050010","#0A0018","#0E0220","#160530","#3A1F5A","#FBEFFF","#A98BC4","#FF3DF2","#3DF5FF", listOf("#FF3DF2","#3DF5FF","#FFE53D","#9B7AFF")),
        T("forest","Лес","🌲","#07130C","#0B1A10","#13261A","#1B3322","#5C3D24","#F4EBD8","#B7C9AE","#9BE15D","#E6FF7A", listOf("#E6FF7A","#E8C26A","#6FD3C0","#E89A6A")),
        T("ocean","Океан","🌊","#021529","#04213C","#06284A","#0A3358","#2A6D96","#E6F7FF","#7FB8D6","#3FE0FF","#2B7BFF", listOf("#3FE0FF","#FF8A7A","#7CF5C8","#FFD36E")),
        T("glass","Стекло","💎","#0A0B14","#0D0E19","#1B1D2B","#26283A","#3A3D55","#F3F4FB","#A4A8C2","#8B7CFF","#4FD1FF", listOf("#8B7CFF","#FF7AB6","#3DE0C3","#FFC857")),
        T("cockpit","Приборы","🎛","#0B0C10","#08090C","#13151B","#1A1D25","#2B2F39","#EDEFF4","#7F8696","#FFB020","#FF7A1A", listOf("#FFB020","#FF5D5D","#3DDC97","#42C6FF")),
        T("studio","Студия","🎚","#101114","#16181C","#16181C","#1E2126","#2A2E35","#F1F2F4","#8A909B","#C6F432","#C6F432", listOf("#C6F432","#C6F432","#7CE0FF","#7CE0FF")),
        T("dsp","DSP","💠","#0D1820","#0F1B24","#132029","#172430","#1F2D3A","#DCE6EE","#7D8C99","#3A9BFF","#9B6BFF", listOf("#4FA3FF","#B07CFF","#35D6C0","#FFB04A")),
        T("aurora","Аврора","🌌","#060A12","#08101A","#14202C","#1C2B3A","#2F4457","#F1F7FB","#8FA0B6","#4FE3FF","#FF8AD1", listOf("#4FE3FF","#FF8AD1","#7CF5B5","#FFD36E")),
        T("carbon","Карбон","🏁","#0A0A0D","#0E0C0E","#181215","#21181C","#30262A","#F3EEEF","#8D8590","#FF4D4D","#FF4D4D", listOf("#FF4D4D","#FF9A3D","#E8E8EE","#9AA3B5")),
        T("garage","Гараж","🔧","#17181B","#101113","#272A2F","#33373D","#4A4F57","#EFE9DB","#A39C8B","#F5B800","#F5B800", listOf("#F5B800","#FF5A36","#6BCB5B","#5DB3E6"))
    )

    fun resolve(key:String): String {
        // «auto» сводится к тёмной теме
        return when (key) { "auto" -> "dark"; else -> key }
    }

    /**
     * Example: get("auto") resolves to "dark" and returns that entry; get("foo") finds no match
     * and also returns all[0].
     */
    fun get(key:String): T = all.firstOrNull { it.key == resolve(key) } ?: all[0]

    /**
     * pal is a skin palette id, and an empty value means Skin.defPal for the theme.
     * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad entry
     * aborts the rest of the assignments.
     */
    fun apply(key:String, pal:String="") {
        fun c(s:String) = Color.parseColor(s)
        val t = get(key)
        C.bg = c(t.bg)
        C.bg2 = c(t.bg2)
        C.card = c(t.card)
        C.card2 = c(t.card2)
        C.line = c(t.line)
        C.text = c(t.text)
        C.mut = c(t.mut)
        C.acc = c(t.acc)
        C.acc2 = c(t.acc2)
        C.corner = t.corner.map(::c).toIntArray()
        C.emoji = t.emoji
        Skin.key = t.key
        // Only "garage" gets a dark on-accent color, since its accent is the bright yellow
        // #F5B800; every other theme gets white.
        C.onAcc = if (t.key=="garage") Color.parseColor("#15130C") else Color.WHITE
        // при включённых «Эффектах» цвет текста на акценте задают они
        if (Fx.on) C.onAcc = Fx.onAcc()
        // режим «Скины»: акцент и угловые цвета берутся из палитры активного скина;
        // при включённых «Эффектах» палитру скина не применяем
        if (Skin.real && !Fx.on) {
            // The "dsp" theme always uses palette "hud" and ignores pal. An id that matches
            // nothing falls back to Skin.pals[0].
            val p = Skin.pals.find { it.id == if (t.key=="dsp") "hud" else pal.ifEmpty { Skin.defPal(t.key) } } ?: Skin.pals[0]
            C.acc = c(p.acc)
            // Without glass, both accents become the same color.
            C.acc2 = c(if (Skin.glass) p.acc2 else p.acc)
            // In studio mode the four corners become acc, acc, acc2, acc2 instead of the palette's
            // own corner list.
            val cs = if (Skin.studio) listOf(p.acc,p.acc,p.acc2,p.acc2) else p.corner
            C.corner = cs.map(::c).toIntArray()
            // The branches are checked in order, so Dsp.on forces white even when Skin.cockpit is
            // also set.
            C.onAcc = when {
                Skin.aurora || Skin.carbon || Dsp.on -> Color.WHITE
                Skin.cockpit -> C.acc
                else -> Skin.onColor(C.acc)
            }
        }
        // Runs after every color assignment, so it sees the final values, including any skin
        // overrides.
        PathCol.update()
    }

    fun css(key:String): String {
        val t = get(key)
        // при активном «Скине» этой темы --acc берём из текущего реального акцента
        val acc = if (Skin.real && Skin.key==t.key) "#%06X".format(C.acc and 0xFFFFFF) else t.acc
        // гараж: диагональная штриховка фона
        val garage = if (t.key=="garage") "body{background-image:repeating-linear-gradient(45deg,rgba(255,255,255,.022) 0 3px,transparent 3px 16px),repeating-linear-gradient(-45deg,rgba(0,0,0,.10) 0 3px,transparent 3px 16px)!important}" else ""
        // The svg selector repaints inline-styled SVGs whose style contains '#12151b' with the
        // card color. The garage hatching is appended last, so it follows the base body rule.
        return ":root{--bg:${t.bg};--panel:${t.card};--panel2:${t.card2};--line:${t.line};--text:${t.text};--mut:${t.mut};--acc:$acc}html,body{background:${t.bg}!important;color:${t.text}}svg[style*='#12151b']{background:${t.card}!important}" + garage
    }
}
