package app.velrerel

// пресет: id, имя, категория, описание и список полос
class DynEqPreset(val id: String, val name: String, val cat: String, val about: String, val bands: List<DynBand>)
