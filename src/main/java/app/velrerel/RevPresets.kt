/*
 * Holds the fixed catalogue of reverb presets, each with an id, a display name, a short
 * description and its tuning values. Presets that leave out diff, width, lowCut or highCut take
 * the RevPreset defaults of 0.7, 1.0, 150 Hz and 9000 Hz.
 */
package app.velrerel

object RevPresets {
    /**
     * The ten ids are all distinct. For example, studio and hall set none of the optional values,
     * so both run at diff 0.7, width 1.0 and 150–9000 Hz. Plate sets pre and er to 0.0 and diff to
     * 0.9, and it has the widest band at 250–12000 Hz. Every mix value is negative, from -15.0 for
     * church to -22.0 for cabin.
     */
    val list = listOf(
        RevPreset("room", "Комната", "Небольшая жилая комната: коротко и близко",
            mix = -20.0, decay = 0.6, size = 0.3, pre = 6.0, er = 0.7, bright = 0.45,
            lowCut = 200.0, highCut = 8000.0),
        RevPreset("studio", "Студия", "Живая студия: воздух вокруг без «хвоста»",
            mix = -21.0, decay = 0.9, size = 0.42, pre = 12.0, er = 0.55, bright = 0.55),
        RevPreset("club", "Клуб", "Клуб с низким потолком: плотно и тепло",
            mix = -18.0, decay = 1.3, size = 0.55, pre = 16.0, er = 0.5, bright = 0.4,
            lowCut = 180.0, highCut = 7000.0),
        RevPreset("hall", "Зал", "Концертный зал средней величины",
            mix = -17.0, decay = 2.2, size = 0.8, pre = 26.0, er = 0.35, bright = 0.5),
        RevPreset("bighall", "Большой зал", "Филармония: широкий и долгий хвост",
            mix = -16.0, decay = 2.9, size = 0.95, pre = 34.0, er = 0.3, bright = 0.5,
            width = 1.2),
        RevPreset("church", "Собор", "Каменный собор: очень долгий, тёмный",
            mix = -15.0, decay = 5.5, size = 1.0, pre = 45.0, er = 0.2, bright = 0.32,
            width = 1.2, highCut = 7000.0),
        RevPreset("plate", "Пластина", "Студийная «пластина»: яркий, гладкий, без отражений стен",
            mix = -18.0, decay = 1.8, size = 0.6, pre = 0.0, er = 0.0, bright = 0.8,
            diff = 0.9, lowCut = 250.0, highCut = 12000.0),
        RevPreset("arena", "Стадион", "Огромное пространство с поздним эхом",
            mix = -17.0, decay = 3.6, size = 1.0, pre = 70.0, er = 0.25, bright = 0.45,
            width = 1.3),
        RevPreset("cabin", "Салон шире", "Машина: салон «раздвигается», бас не трогается",
            mix = -22.0, decay = 0.45, size = 0.25, pre = 3.0, er = 0.8, bright = 0.5,
            lowCut = 280.0, highCut = 9000.0),
        RevPreset("vocal", "Вокал", "Мягкий хвост под голос, не мажет слова",
            mix = -20.0, decay = 1.4, size = 0.5, pre = 40.0, er = 0.25, bright = 0.6,
            lowCut = 300.0, highCut = 10000.0),
    )
}
