package app.velrerel

// Пресеты эффекта задержки (Delay).
class DlPreset(val id: String, val name: String, val about: String,
               val ms: Double, val ratio: Double, val mode: String,
               val fb: Double, val mix: Double, val low: Double = 200.0, val high: Double = 6000.0)
