/*
 * Holds two fixed, read-only preset tables for a compressor: genre presets with a full parameter
 * set, and place presets with only threshold, ratio, release and mix values. Both lists are built
 * once, when the object is first accessed. Each entry has a string id, a display name and a
 * description text. Nothing here applies or combines the two kinds.
 */
package app.velrerel

/**
 * Постоянные пресеты компрессора: музыки и места.
 */
object CompPresets {

    /**
     * In every genre entry below, mb = true goes with scHp = 0.0 and rms = false (edm, rap), while
     * mb = false goes with rms = true and a positive scHp of 60 to 120. Thr is always negative
     * (-18 to -24), and mix is 1.0 except jazz at 0.6.
     */
    class Music(
        val id: String, val name: String,
        val thr: Double, val ratio: Double, val atk: Double, val rel: Double,
        val knee: Double, val mix: Double,
        val scHp: Double, val rms: Boolean, val mb: Boolean,
        val about: String
    )

    /**
     * A place preset has no atk, knee, scHp, rms or mb fields, so those settings can only come
     * from a genre preset.
     */
    class Place(
        val id: String, val name: String,
        val thr: Double, val ratio: Double, val rel: Double, val mix: Double,
        val about: String
    )

    /** mb = 3-полосный компрессор (бас гнётся отдельно). */
    val music: List<Music> = listOf(
        Music("uni", "Универсал",
            thr = -18.0, ratio = 2.5, atk = 15.0, rel = 200.0, knee = 8.0, mix = 1.0,
            scHp = 80.0, rms = true, mb = false,
            about = "Любая музыка: слегка выравнивает громкость, бас не качает."),
        Music("rock", "Рок / метал",
            thr = -20.0, ratio = 3.0, atk = 20.0, rel = 150.0, knee = 6.0, mix = 1.0,
            scHp = 100.0, rms = true, mb = false,
            about = "Плотные гитары, удар барабанов остаётся — атака 20 мс пропускает щелчок."),
        Music("pop", "Поп",
            thr = -18.0, ratio = 2.5, atk = 12.0, rel = 180.0, knee = 8.0, mix = 1.0,
            scHp = 80.0, rms = true, mb = false,
            about = "Голос ровно впереди, мягкое колено."),
        Music("edm", "Электроника / бас",
            thr = -20.0, ratio = 3.0, atk = 25.0, rel = 120.0, knee = 6.0, mix = 1.0,
            scHp = 0.0, rms = false, mb = true,
            about = "3 полосы: бочка сжимается сама и не «проваливает» синты и верх."),
        Music("rap", "Рэп / хип-хоп",
            thr = -20.0, ratio = 3.5, atk = 30.0, rel = 160.0, knee = 6.0, mix = 1.0,
            scHp = 0.0, rms = false, mb = true,
            about = "3 полосы: тяжёлый низ держится отдельно, голос не тонет под басом."),
        Music("jazz", "Джаз / классика",
            thr = -24.0, ratio = 1.6, atk = 30.0, rel = 400.0, knee = 12.0, mix = 0.6,
            scHp = 60.0, rms = true, mb = false,
            about = "Очень мягко и пополам с исходным: тихие места слышнее, динамика живая."),
        Music("talk", "Речь / подкасты",
            thr = -24.0, ratio = 4.0, atk = 5.0, rel = 250.0, knee = 8.0, mix = 1.0,
            scHp = 120.0, rms = true, mb = false,
            about = "Голос одной громкости — тихий собеседник не теряется.")
    )

    /**
     * The city entry holds 0 for thr and 1 for ratio, rel and mix. The other places move both ways
     * from it: thr from -10 to 4, ratio from 0.7 to 1.6, rel from 0.9 to 1.3. All five ids are
     * distinct.
     */
    val places: List<Place> = listOf(
        Place("quiet", "Тихо (стоянка, дом)",
            thr = 4.0, ratio = 0.7, rel = 1.2, mix = 0.85,
            about = "Шума нет — сжатие слабее, динамика почти вся."),
        Place("city", "Город",
            thr = 0.0, ratio = 1.0, rel = 1.0, mix = 1.0,
            about = "Обычный шум салона."),
        Place("road", "Трасса (шумно)",
            thr = -6.0, ratio = 1.3, rel = 0.9, mix = 1.0,
            about = "Шум дороги глушит тихие места — они поднимаются сильнее."),
        Place("night", "Ночь (тихо и ровно)",
            thr = -10.0, ratio = 1.6, rel = 1.3, mix = 1.0,
            about = "Слушаешь тихо: громкие места не подпрыгивают, тихие слышно."),
        Place("hp", "Наушники",
            thr = 3.0, ratio = 0.8, rel = 1.1, mix = 0.7,
            about = "В наушниках шума нет и слышно всё — мягко и с долей исходного.")
    )
}
