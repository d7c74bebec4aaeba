package app.velrerel

/**
 * Reverb room preset; lowCut/highCut are in Hz.
 */
class RevPreset(
    val id: String,
    val name: String,
    val about: String,
    val mix: Double,
    val decay: Double,
    val size: Double,
    val pre: Double,
    val er: Double,
    val bright: Double,
    val diff: Double = 0.7,
    val width: Double = 1.0,
    val lowCut: Double = 150.0,
    val highCut: Double = 9000.0,
)
