/*
 * A fixed list of delay presets. The arguments are id, name, description, delay in ms, ratio,
 * mode, feedback and mix. The first three presets keep the default 200–6000 filter band.
 */
package app.velrerel

object DlPresets {
    val list = listOf(
        DlPreset("slap", "Слэпбэк", "Одно короткое отражение — как рок-н-ролл 50-х", 110.0, 1.0, "mono", 0.10,  -16.0),
        DlPreset("echo", "Эхо", "Классическое эхо, повторы расходятся в стороны", 350.0, 0.75, "stereo", 0.35, -15.0),
        DlPreset("ping", "Пинг-понг", "Повторы прыгают слева направо", 300.0, 1.0, "ping", 0.40, -15.0),
        DlPreset("dub",  "Даб", "Длинные тёмные повторы", 450.0, 1.0, "ping", 0.60, -14.0, 150.0, 2500.0),
        DlPreset("voc",  "Под голос", "Мягкие повторы, слова остаются чистыми", 250.0, 0.80, "stereo", 0.25, -19.0, 300.0, 5000.0),
        DlPreset("haas", "Шире (Хаас)", "Без слышимых повторов: звук шире на 10–20 мс разницы", 14.0, 1.0, "haas", 0.0,  -9.0, 150.0, 12000.0))
}
