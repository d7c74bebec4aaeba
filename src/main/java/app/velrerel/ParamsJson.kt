/*
 * Converts the Params settings object to and from org.json objects under short keys, and merges
 * site, style, volume-slot and preset JSON into it. Writing goes through toJson, which retries
 * once after reflectively replacing NaN and infinite numbers, because JSONObject rejects
 * non-finite doubles. The readers (fromJson, applySite, applySiteStyle, loadVol, loadPreset)
 * assign fields with fallbacks and finish with clampAll once they have changed anything, and
 * fromJson also runs repairNumbers. copy, withoutComp and extrasOnly build new Params instances
 * from the receiver. Each key that toJson0 writes has to match the key that fromJson reads, or the
 * value is lost on reload.
 */
package app.velrerel

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reference instance built from the Params constructor. fixNums reads replacement values for
 * broken numbers from it. It is created on first use and then shared.
 */
private val defP by lazy { Params() }
/**
 * Per-class list of instance fields, including inherited ones. It is filled once per class by
 * fieldsOf, so repeated repairs skip the reflection walk.
 */
private val fieldCache = ConcurrentHashMap<Class<*>, Array<Field>>()

/**
 * JSONObject.put throws JSONException for NaN or infinite doubles. When that happens, the receiver
 * is repaired in place and serialized again. A second failure propagates to the caller, so toJson
 * can change the settings it was asked to write.
 */
fun Params.toJson(): JSONObject = try { toJson0() } catch (e: JSONException) { repairNumbers(); toJson0() }
/**
 * The extension and this function would both compile to a static toJson(Params), so the JVM name
 * is changed to keep the two from clashing.
 */
@JvmName("toJsonOf") fun toJson(p: Params): JSONObject = p.toJson()

/**
 * Starts the reflective walk at depth 0 and uses the default instance as the source of replacement
 * values.
 */
fun Params.repairNumbers() = fixNums(this, defP, 0)

/**
 * Walks from the given class up through its superclasses, stopping before Object. Fields of the
 * class itself come first. Static fields are dropped, and so are fields that cannot be made
 * accessible. Under a race, getOrPut may compute the list twice, and either result is equivalent.
 */
private fun fieldsOf(k: Class<*>): Array<Field> = fieldCache.getOrPut(k) {
    val list = ArrayList<Field>()
    var c: Class<*>? = k
    while (c != null && c !== Any::class.java) {
        c.declaredFields.forEach { f ->
            if (!Modifier.isStatic(f.modifiers) && runCatching { f.isAccessible = true }.isSuccess)
                list.add(f)
        }
        c = c.superclass
    }
    list.toTypedArray()
}

/**
 * Replaces non-finite numbers in o field by field, taking each replacement from the same field of
 * def when def is given. Every field runs inside runCatching, so an error such as reading def of
 * another class skips only that one field. Depth above 5 stops the descent, which allows six
 * nested levels.
 */
private fun fixNums(o: Any, def: Any?, depth: Int) {
    if (depth > 5) return
    for (f in fieldsOf(o.javaClass)) runCatching {
        val t = f.type
        when (t) {
            java.lang.Double.TYPE -> { val v = f.getDouble(o);
                // The replacement is the default's field value. An infinite default falls back to
                // 0.0. With def null, the value becomes 0.0.
                if (v.isInfinite() || v.isNaN()) { val d = if (def != null) f.getDouble(def) else 0.0; f.setDouble(o, if (d.isNaN() || d.isFinite()) d else 0.0) } }
            java.lang.Float.TYPE -> { val v = f.getFloat(o);
                if (v.isInfinite() || v.isNaN()) { val d = if (def != null) f.getFloat(def) else 0f; f.setFloat(o, if (d.isNaN() || d.isFinite()) d else 0f) } }
            DoubleArray::class.java -> {
                val a = f.get(o) as? DoubleArray ?: return@runCatching
                val d = (if (def != null) f.get(def) else null) as? DoubleArray
                // Arrays are fixed in place element by element. Each bad entry takes the default
                // array's entry at the same index. If that entry is missing or non-finite, it
                // becomes 0.0. Example: [1.0, NaN] with default [0.0, 2.5] gives [1.0, 2.5].
                for (i in a.indices) if (a[i].isInfinite() || a[i].isNaN())
                    a[i] = d?.getOrNull(i)?.let { if (it.isInfinite() || it.isNaN()) 0.0 else it } ?: 0.0 }
            FloatArray::class.java -> {
                val a = f.get(o) as? FloatArray ?: return@runCatching
                // Float arrays take no default and always reset bad entries to 0f.
                for (i in a.indices) if (a[i].isInfinite() || a[i].isNaN()) a[i] = 0f }
            else -> {
                val v = f.get(o) ?: return@runCatching
                when {
                    v is Array<*> -> { val d = (if (def != null) f.get(def) else null) as? Array<*>
                        // Elements of object arrays are repaired with the default array's element
                        // at the same index as their reference.
                        for (i in v.indices) v[i]?.let { if (isAppValue(it)) fixNums(it, d?.getOrNull(i), depth + 1) } }
                    // List elements have no matching default, so their bad numbers become 0.0 or
                    // 0f.
                    v is List<*> -> for (x in v) x?.let { if (isAppValue(it)) fixNums(it, null, depth + 1) }
                    isAppValue(v) -> fixNums(v, if (def != null) f.get(def) else null, depth + 1)
                }
            }
        }
    }
}

/**
 * Limits recursion to objects from this package. Params itself and enums are excluded, so a nested
 * Params is never walked. Library types such as strings and collections fail the name test.
 */
private fun isAppValue(o: Any): Boolean =
    (o !is Params && !o.javaClass.isEnum && o.javaClass.name.startsWith("app.velrerel"))

/**
 * Builds the whole JSON snapshot. Several short keys carry the same meaning as long names
 * elsewhere in the code, and fromJson must read each of them back under the same key.
 */
private fun Params.toJson0(): JSONObject = JSONObject().apply {
    put("mode", mode.name); put("enabled", enabled)
    put("dsp", JSONArray(siteDsp.toList())); put("pv", JSONArray(sitePv.toList())); put("pvSrc", pvSrc); put("pvName", pvName)
    put("nB", nBands); put("userN", JSONArray(userN.toList()))
    put("useDsp", useDsp); put("dspMig", dspMig); put("pvN", pvNorm); put("usePv", usePv); put("huDel", huDelay); put("dir", direct)
    put("chipHd", chipHead); put("dirSnap", directSnap); put("dirRes", directResume)
    // aHM is always written as true. Because fromJson keeps autoHead only when aHM is true, data
    // saved here keeps autoHead, while older data without the flag loads with autoHead turned off.
    put("pre", preGain); put("aHead", autoHead); put("aHM", true); put("sLd", smartLoud); put("aG", autoGain)
    put("eqLin", eqLin); put("eqDyn", eqDyn); put("dqP", dynEqP); put("dqA", dynEqAmt); put("dqO", dynEqOver)
    put("tOn", toneOn); put("mP", masterP); put("tone", JSONArray(tone.toList()))
    put("tSoft", toneSoft); put("tSoftOn", toneSoftOn); put("tLoud", toneLoud)
    put("sLdA", smartLoudAmt); put("ldB", ldBase)
    put("dynH", dynHead); put("hKeep", headKeep); put("hMan", headMan)
    put("eqChip", eqChip); put("chipFx", chipFx); put("dynA2", dynAuto)
    put("bbOn", bbOn); put("bbHz", bbHz); put("bbDb", bbDb); put("bbW", bbW); put("bbSm", bbSmart); put("vB", vBass); put("b32", bands32)
    put("bassFx", bass.toJson()); put("space", space.toJson()); put("ir", ir.toJson())
    put("ddc", ddc); put("xf", xfeed); put("mono", monoHz); put("sHi", sideHi); put("wOn", widthOn)
    put("hfr", hfr); put("hfrOn", hfrOn)
    put("rvL", rvLo); put("rvLOn", rvLoOn); put("rvM", rvMid); put("rvMOn", rvMidOn); put("dess", deEss)
    put("norm", normOn); put("normD", normDown); put("normT", normTarget)
    put("earOn", earOn); put("earL", JSONArray(earL.toList())); put("earR", JSONArray(earR.toList()))
    put("dynEng", dynEng); put("dLA", dynLoopAndroid); put("dynPart", dynPart); put("tEng", toneEng); put("bEng", bassEng)
    put("ldShare", ldShare); put("ldE", ldEng)
    put("hpEq", JSONArray(hpEq.toList())); put("hpEqN", hpEqName); put("hpEqF", hpEqF)
    put("comp", JSONObject().put("on", comp.on).put("thr", comp.thr).put("ratio", comp.ratio)
        .put("atk", comp.atk).put("rel", comp.rel).put("knee", comp.knee).put("post", comp.post).also { comp.putX(it) })
    put("lim", JSONObject().put("on", lim.on).put("ceil", lim.ceil).put("rel", lim.rel).also { lim.putX(it) })
    // Marks the limiter ceiling as already migrated, so fromJson skips its one-time ceiling
    // replacement on files written here.
    put("ceilMig", true)
    put("sceneOn", sceneOn); put("m4", matrix4); put("mk", matrixKind); put("mdl", matrixDelay); put("ai", ai); put("trF", trimFixed); put("aiD", aiDepth); put("lis", listen); put("hpF", hpFront); put("hpR", hpRear); put("hpRot", hpRot)
    put("hpO", JSONArray(hpOff.toList())); put("hpD", JSONArray(hpDist.toList())); put("hpRoom", hpRoom)
    put("hpC", JSONArray(hpCorners.map { it.toJson() })); put("mpos", matrixPos); put("calPan", JSONArray(calPan.toList())); put("calPh", JSONArray(calPh.toList())); put("och", outCh); put("qWay", quadWay); put("qRes", quadRes); put("fad", fader); put("bassHz", bassHz)
    // Null channel chains are written as JSONObject.NULL so that positions stay aligned. fromJson
    // reads them back with optJSONObject, which gives null for these entries.
    put("siteCh", JSONArray(siteCh.map { it ?: JSONObject.NULL })); put("siteChSig", siteChSig); put("siteChP", siteChPreset)
    put("siteChL", siteChList)
    put("alev2", autoLevel)
    put("sShift", sceneShift); put("sOffS", org.json.JSONArray(sceneOff.toList()))
    // The same speaker list is also written under aSpk further down. fromJson reads allSpk first
    // and lets aSpk replace it when present.
    put("allSpk", JSONArray(allSpk.map { JSONObject().put("ch", it.ch).put("type", it.type).put("size", it.size).put("x", it.x).put("y", it.y).put("z", it.z) }))
    put("sStepS", sceneStep); put("midDb", midDb); put("vcOn", vcOn); put("lcomp", levelComp); put("width", width); put("sDepth", sceneDepth); put("sep", separation)
    put("corners", JSONArray(corners.map { it.toJson() })); put("aSpk", JSONArray(allSpk.map { it.toJson() }))
    put("sSpk", JSONArray(siteAll.map { it.toJson() }))
    put("spkMv", spkMoved)
    put("subN", subN); put("subR", subRole); put("subs", JSONArray(subs.map { it.toJson().put("mute", it.mute) }))
    // The cast selects the JSONObject(Map) constructor, which turns each extra channel name into a
    // key.
    put("sxMs", JSONObject(siteExtraMs as Map<*, *>))
    put("buf", bufferFrames); put("auto", autoStart); put("rmax", radioMax); put("rclip", radioClip)
    put("car", carName); put("sync", lastSiteSync); put("eqName", siteEqName)
    put("lr", JSONArray(lrDiff.toList())); put("forced", JSONArray(forced.toList()))
    put("spk", JSONArray(spk.map { JSONArray(it.toList()) }))
    put("spkOk", JSONArray(spkOk.toList()))
    put("head", JSONArray(head.toList())); put("siteHead", JSONArray(siteHead.toList()))
    put("siteSpk", JSONArray(siteSpk.map { JSONArray(it.toList()) }))
    put("spkMv", spkMoved)
    put("sideRef", sideRef)
    // siteTemp is left out while it is NaN, because put would throw. On reload, fromJson restores
    // NaN as the fallback.
    if (!siteTemp.isNaN()) put("siteTemp", siteTemp)
    put("carW", carW); put("carL", carL); put("dsrc", delaySrc); put("temp", tempC)
    put("lout", loopOut); put("lvm", loopVolMode)
    put("ogain", outGainDb)
    put("volP", volPresets); put("lvp", loopVolPost); put("lve", loopVolEv)
    put("glob", useGlobal); put("afx", androidFx)
    put("appPre", JSONArray(appPresets))
    put("sitePre", sitePresets); put("siteStyle", siteStyle)
    put("sxBad2", submixBad); put("sxOk", submixOk); put("lpBad2", loopBad); put("lpOk", loopOk)
    put("asd", autostartDone); put("pin", pinnedDone)
    put("profCar", profCar); put("profHp", profHp)
    put("sComp", JSONObject().put("thr", siteComp.thr).put("ratio", siteComp.ratio)
        .put("atk", siteComp.atk).put("rel", siteComp.rel).put("knee", siteComp.knee).put("post", siteComp.post))
    put("sLim", JSONObject().put("ceil", siteLim.ceil).put("rel", siteLim.rel))
    put("sMs", JSONArray(siteMs.toList())); put("sDb", JSONArray(siteDb.toList()))
}

/**
 * Creates a fresh Params and copies scene, matrix, speaker-layout, delay and several gain fields
 * onto it. Fields not assigned here, such as mode, comp and lim, keep the values a new Params
 * starts with. Loops with fixed bounds expect the arrays to have at least 4 (or 3, or 2) slots.
 */
fun Params.copy(): Params = Params().also { n ->
    ir.copyTo(n.ir)
    n.sceneOn = sceneOn; n.matrix4 = matrix4; n.matrixKind = matrixKind; n.matrixDelay = matrixDelay; n.ai = ai; n.aiDepth = aiDepth; n.listen = listen; n.hpFront = hpFront; n.hpRear = hpRear; n.hpRot = hpRot
    for (i in 0 until 4) { n.hpOff[i] = hpOff[i]; n.hpDist[i] = hpDist[i] }
    n.hpRoom = hpRoom
    // copyTo writes into the objects the new instance already owns, so corner objects are not
    // shared between the two Params.
    for (i in 0 until 4) hpCorners[i].copyTo(n.hpCorners[i])
    n.solo = solo; n.outGainDb = outGainDb; n.autoGain = autoGain
    n.matrixPos = matrixPos; n.separation = separation
    for (i in 0 until 4) {
        n.calPan[i] = calPan[i]; n.calPh[i] = calPh[i]; n.spkOk[i] = spkOk[i]
        for (k in 0 until 3) n.spk[i][k] = spk[i][k]
        corners[i].copyTo(n.corners[i])
    }
    n.subN = subN; n.subRole = subRole
    for (i in 0 until 2) { subs[i].copyTo(n.subs[i]); n.subs[i].mute = subs[i].mute }
    n.siteExtraMs.putAll(siteExtraMs)
    for (i in 0 until 3) { n.head[i] = head[i]; n.siteHead[i] = siteHead[i] }
    for (i in 0 until 4) for (k in 0 until 3) n.siteSpk[i][k] = siteSpk[i][k]
    // addAll copies references, so both instances share the same speaker element objects.
    n.siteAll.addAll(siteAll); n.spkMoved = spkMoved; n.allSpk.addAll(allSpk)
    n.fader = fader; n.bassHz = bassHz; n.autoLevel = autoLevel; n.delaySrc = delaySrc; n.tempC = tempC; n.midDb = midDb; n.width = width; n.vcOn = vcOn; n.eqChip = eqChip; n.chipFx = chipFx; n.ldEng = ldEng
    n.bbOn = bbOn; n.bbHz = bbHz; n.bbDb = bbDb; n.smartLoud = smartLoud
    n.huDelay = huDelay; n.huChip = huChip; n.huDly = huDly; n.direct = direct
    // When no curve is stored and eqChip is on, the curve is computed with chipShare(). If that
    // throws, the result is null instead of an error.
    n.chipCurve = chipCurve ?: if (eqChip) runCatching { chipShare() }.getOrNull() else null
    n.chipHead = chipHead
    n.sceneShift = sceneShift; n.sceneDepth = sceneDepth
    for (i in 0 until 4) n.sceneOff[i] = sceneOff[i]
    n.outCh = outCh; n.levelComp = levelComp; n.carW = carW; n.carL = carL; n.sideRef = sideRef; n.tempC = tempC
}
/**
 * The JVM name is changed because the extension copy() compiles to the same static signature.
 */
@JvmName("copyOf") fun copy(p: Params): Params = p.copy()

/**
 * Makes a deep copy by running the settings through a JSON string, then turns off the compressor
 * and records its previous state in compByAndroid. Fields that the JSON does not carry (curves,
 * solo, huChip, huDly) are assigned directly. If the round trip fails, the copy keeps constructor
 * defaults plus these assigned fields.
 */
fun Params.withoutComp(): Params {
    val n = Params()
    runCatching { n.fromJson(org.json.JSONObject(toJson().toString())) }
    n.comp.on = false; n.compByAndroid = comp.on; n.chipCurve = chipCurve; n.dynCurveX = dynCurveX; n.solo = solo; n.huChip = huChip; n.huDly = huDly; n.masterP = masterP
    return n
}

/**
 * Builds settings that carry only the extra effects (space, ddc, hfr, reverb, normalizer, width,
 * de-esser, bass, tone, loudness). It forces the main chain off: direct, scene, matrix, chip EQ,
 * compressor, stereo output, listen "car" and zero gains.
 */
fun Params.extrasOnly(): Params {
    val n = Params()
    space.copyTo(n.space); n.ddc = ddc; n.hfr = hfr; n.hfrOn = hfrOn
    n.rvLo = rvLo; n.rvLoOn = rvLoOn; n.rvMid = rvMid; n.rvMidOn = rvMidOn
    n.normOn = normOn; n.normTarget = normTarget; n.normDown = normDown; n.monoHz = monoHz; n.sideHi = sideHi; n.widthOn = widthOn
    n.deEss = deEss
    n.enabled = true; n.direct = false; n.listen = "car"; n.sceneOn = false; n.matrix4 = false; n.ai = false; n.outCh = 2
    n.huDelay = false; n.eqLin = false; n.eqChip = false; n.chipFx = false; n.toneOn = false; n.comp.on = false
    n.autoGain = false; n.autoHead = false; n.dynHead = 0.0; n.dynAuto = false; n.preGain = 0.0; n.outGainDb = 0.0
    n.useDsp = false; n.usePv = false
    n.vcOn = vcOn; n.midDb = midDb; n.width = width; n.levelComp = false
    n.mode = mode
    // The JSON round trip gives the new instance its own copy of the bass settings.
    n.bass.fromJson(bass.toJson())
    if (!bassEng) { n.bass.boost = 0.0; n.bass.sub = 0.0 }
    // Tone is copied only when both toneEng and toneOn are set. Otherwise it stays off with
    // default bands.
    if (toneEng && toneOn) { n.toneOn = true; for (i in 0 until 4) n.tone[i] = tone[i]; n.toneSoft = toneSoft; n.toneSoftOn = toneSoftOn; n.toneLoud = toneLoud }
    n.vBass = vBass; n.eqDyn = eqDyn; n.dynEqP = dynEqP; n.dynEqAmt = dynEqAmt; n.dynEqOver = dynEqOver || !ShizukuBridge.looping
    // The dynamic curve is computed only when eqDyn is on and eqChipNow() agrees. If the
    // computation throws, the result is null.
    n.dynCurveX = if (eqDyn && eqChipNow()) runCatching { directCurve() }.getOrNull() else null
    val chipFxNow = chipFxNow()
    n.smartLoud = smartLoud && !ldChipNow(); n.smartLoudAmt = smartLoudAmt; n.ldBase = ldBase
    n.bbOn = bbOn && !chipFxNow; n.bbDb = bbDb; n.bbHz = bbHz; n.bbW = bbW; n.bbSmart = bbSmart
    // In hybrid loudness mode, smart loudness is forced on with its amount lowered by one, floored
    // at zero. For example, 1.5 becomes 0.5 and 0.8 becomes 0.0. The base is also cleared.
    if (ldHybrid()) { n.smartLoud = true; n.smartLoudAmt = (smartLoudAmt - 1.0).coerceAtLeast(0.0); n.ldBase = 0.0 }
    // Without looping, when androidFx is on and SessionFx reports a global effect, loudness
    // (unless hybrid), bass boost and the subsonic filter are dropped.
    if (!ShizukuBridge.looping && androidFx && SessionFx.hasGlobal()) { if (!ldHybrid()) n.smartLoud = false; n.bbOn = false; n.bass.subsonic = 0.0 }
    // A limiter is wanted when any remaining stage can add level. vBass only counts above 0.02,
    // and a tone band only counts above 0.05.
    val limOn = n.smartLoud || n.bbOn || n.vBass > 0.02 || n.bass.on || space.active() || vcActive() || (n.toneOn && n.tone.any { it > 0.05 })
    n.lim.on = false
    if (limOn) { n.lim.on = true; n.lim.ceil = lim.ceil; n.lim.rel = lim.rel; n.lim.look = lim.look }
    // This runs last and can override the choices above. With dynEng, the full compressor is
    // copied, which turns comp.on back to the receiver's value, and the limiter is copied if it
    // was on. With only dynPart, just the limiter is copied, and only if it was on.
    if (dynEng) { comp.copyTo(n.comp); if (lim.on) lim.copyTo(n.lim) } else if (dynPart && lim.on) lim.copyTo(n.lim)
    return n
}

/**
 * Reads every key with a fallback, so missing keys give defaults and never exceptions. Some blocks
 * (bassFx, comp, lim, forced, sSpk) are applied only when present and otherwise leave current
 * values. It ends with clampAll, then repairNumbers for non-finite fields that clampAll does not
 * list, then hpDq().
 */
fun Params.fromJson(o: JSONObject) {
    profCar = o.optString("profCar", ""); profHp = o.optString("profHp", "")
    mode = runCatching { Mode.valueOf(o.optString("mode", "STEREO")) }.getOrDefault(Mode.STEREO)
    enabled = o.optBoolean("enabled", true)
    dynEng = o.optBoolean("dynEng", false)
    dynLoopAndroid = o.optBoolean("dLA", false)
    dynPart = o.optBoolean("dynPart", false)
    toneEng = o.optBoolean("tEng", false)
    bassEng = o.optBoolean("bEng", false)
    ldShare = o.optBoolean("ldShare", false)
    ldEng = o.optBoolean("ldE", false)
    // The array is zeroed before reading, so bands missing from a shorter array end up at 0
    // instead of keeping old values.
    hpEq.fill(0.0); o.readArr31("hpEq", hpEq)
    hpEqName = o.optString("hpEqN", ""); hpEqF = o.optString("hpEqF", "")
    // readArr31 does not clear first. Entries beyond the stored array keep their previous values.
    o.readArr31("dsp", siteDsp); o.readArr31("pv", sitePv); pvSrc = o.optString("pvSrc", ""); pvName = o.optString("pvName", "")
    if (pvEmpty()) pvBuiltin()
    o.readArr31("user", user); o.readArr31("lr", lrDiff)
    // The band count is clamped to 10..32 and userN is reallocated. When userN is absent and the
    // count is 31, the older user array is copied in instead.
    nBands = o.optInt("nB", 31).coerceIn(10, 32); userN = DoubleArray(nBands)
    val userNArr = o.optJSONArray("userN")
    if (userNArr != null) { for (i in 0 until minOf(nBands, userNArr.length())) userN[i] = userNArr.optDouble(i, 0.0) } else if (nBands == 31) user.copyInto(userN)
    useDsp = o.optBoolean("useDsp", false); dspMig = o.optBoolean("dspMig", false)
    // Data without dspMig gets useDsp turned off once, and then the flag is set. Since toJson
    // writes dspMig, later loads keep the stored useDsp.
    if (!dspMig) { dspMig = true; useDsp = false }
    usePv = o.optBoolean("usePv", false)
    huDelay = o.optBoolean("huDel", false); direct = o.optBoolean("dir", false); directSnap = o.optString("dirSnap", ""); directResume = o.optBoolean("dirRes", false); pvNorm = o.optBoolean("pvN", true); preGain = o.optDouble("pre", 0.0)
    autoHead = o.optBoolean("aHead", false); if (!o.optBoolean("aHM", false)) autoHead = false
    smartLoud = o.optBoolean("sLd", true); autoGain = o.optBoolean("aG", true)
    eqLin = o.optBoolean("eqLin", false)
    eqDyn = o.optBoolean("eqDyn", false)
    dynEqP = o.optString("dqP", "dq_loud"); dynEqAmt = o.optDouble("dqA", 1.0); dynEqOver = o.optBoolean("dqO", true)
    toneOn = o.optBoolean("tOn", false); masterP = o.optString("mP", "")
    o.optJSONArray("tone")?.let { a -> for (i in 0 until minOf(4, a.length())) tone[i] = a.optDouble(i, 0.0) }
    toneSoft = o.optDouble("tSoft", 0.5); toneSoftOn = o.optBoolean("tSoftOn", false); toneLoud = o.optDouble("tLoud", 0.0)
    smartLoudAmt = o.optDouble("sLdA", 1.0); ldBase = o.optDouble("ldB", 0.0)
    dynHead = o.optDouble("dynH", 0.0); headKeep = o.optBoolean("hKeep", false); headMan = o.optBoolean("hMan", false)
    eqChip = o.optBoolean("eqChip", false); chipFx = o.optBoolean("chipFx", false)
    dynAuto = o.optBoolean("dynA2", false)
    bbOn = o.optBoolean("bbOn", false); bbHz = o.optDouble("bbHz", 54.0); bbDb = o.optDouble("bbDb", 6.0); bbW = o.optInt("bbW", 1)
    bbSmart = o.optBoolean("bbSm", false)
    vBass = o.optDouble("vB", 0.0); bands32 = o.optBoolean("b32", true)
    chipHead = o.optBoolean("chipHd", false)
    o.optJSONObject("bassFx")?.let { bass.fromJson(it) }
    // An absent space block is passed as an empty object, so space still goes through its own
    // fromJson with no keys.
    space.fromJson(o.optJSONObject("space") ?: JSONObject())
    ir.fromJson(o.optJSONObject("ir"))
    ddc = o.optString("ddc", "")
    xfeed = o.optInt("xf", 0).coerceIn(0, 3)
    monoHz = o.optDouble("mono", 120.0).let { if (it.isNaN()) 120.0 else it.coerceIn(0.0, 300.0) }
    sideHi = o.optDouble("sHi", 3.0).let { if (it.isNaN()) 3.0 else it.coerceIn(-6.0, 9.0) }
    // Without wOn, the width stage is on only when the file has mono and the values are not
    // neutral. For example, monoHz 120 gives true, while monoHz 0 with sideHi 0 gives false.
    widthOn = o.optBoolean("wOn", o.has("mono") && (monoHz > 1.0 || Math.abs(sideHi) > 0.05))
    hfr = o.optDouble("hfr", 0.5).let { if (it.isNaN()) 0.5 else it.coerceIn(0.0, 1.0) }
    hfrOn = o.optBoolean("hfrOn", o.has("hfr") && hfr > 0.001)
    val rvvOn = o.optBoolean("rvvOn", false)
    // Each band reads its own key, then the shared rvv key, then 0.6. The result is clamped to
    // 0..1. The shared rvvOn likewise serves as the fallback for both on-flags.
    fun readRv(k: String): Double = o.optDouble(k, o.optDouble("rvv", 0.6)).let { if (it.isNaN()) 0.6 else it.coerceIn(0.0, 1.0) }
    rvLo = readRv("rvL"); rvMid = readRv("rvM")
    rvLoOn = o.optBoolean("rvLOn", rvvOn); rvMidOn = o.optBoolean("rvMOn", rvvOn)
    deEss = o.optDouble("dess", 0.0).let { if (it.isNaN()) 0.0 else it.coerceIn(0.0, 1.0) }
    normOn = o.optBoolean("norm", false)
    normDown = o.optBoolean("normD", false)
    normTarget = o.optDouble("normT", -16.0).let { if (it.isNaN()) -16.0 else it.coerceIn(-24.0, -8.0) }
    earOn = o.optBoolean("earOn", false)
    earL.fill(0.0); earR.fill(0.0)
    // Up to 10 bands per ear are read. NaN becomes 0, and values are clamped to ±12. Bands not in
    // the file stay at the zero set just before.
    o.optJSONArray("earL")?.let { a -> for (i in 0 until minOf(10, a.length())) earL[i] = a.optDouble(i, 0.0).let { v -> if (v.isNaN()) 0.0 else v.coerceIn(-12.0, 12.0) } }
    o.optJSONArray("earR")?.let { a -> for (i in 0 until minOf(10, a.length())) earR[i] = a.optDouble(i, 0.0).let { v -> if (v.isNaN()) 0.0 else v.coerceIn(-12.0, 12.0) } }
    o.optJSONObject("comp")?.let {
        comp.on = it.optBoolean("on", true); comp.thr = it.optDouble("thr", -18.0); comp.ratio = it.optDouble("ratio", 3.0); comp.atk = it.optDouble("atk", 12.0)
        comp.rel = it.optDouble("rel", 180.0); comp.knee = it.optDouble("knee", 6.0); comp.post = it.optDouble("post", 3.0); comp.getX(it)
    }
    o.optJSONObject("lim")?.let { lim.on = it.optBoolean("on", true); lim.ceil = it.optDouble("ceil", -1.0); lim.rel = it.optDouble("rel", 60.0); lim.look = it.optDouble("look", 5.0); lim.getX(it) }
    // One-time migration for data without ceilMig. A ceiling of -4.0 (within 0.01) is replaced by
    // the ceiling and drive of the LimPresets entry whose id matches lim.preset. If no entry
    // matches, nothing changes.
    if (!o.optBoolean("ceilMig", false) && Math.abs(lim.ceil + 4.0) < 0.01) {
        LimPresets.list.find { it.id == lim.preset }?.let { lim.ceil = it.ceil; lim.drive = it.drive }
    }
    sceneOn = o.optBoolean("sceneOn", true); matrix4 = o.optBoolean("m4", false)
    // The default depends on whether the m4 key exists: "classic" when it does, "soft" when it
    // does not.
    matrixKind = o.optString("mk", if (o.has("m4")) "classic" else "soft")
    matrixPos = o.optString("mpos", "fixed")
    matrixDelay = o.optString("mdl", "wire"); ai = o.optBoolean("ai", false); trimFixed = o.optBoolean("trF", false); aiDepth = o.optDouble("aiD", 0.6); listen = o.optString("lis", "car"); hpFront = o.optDouble("hpF", 30.0); hpRear = o.optDouble("hpR", 110.0); hpRot = o.optDouble("hpRot", 0.0)
    // Resetting first gives entries missing from hpO and hpD their reset values, because readArr4
    // only overwrites positions present in the file.
    hpReset()
    o.readArr4("hpO", hpOff)
    o.readArr4("hpD", hpDist)
    // NaN offsets become 0. Distances that are NaN or not positive become 1.0, and the rest are
    // clamped to 0.5..1.6. For example, 2.0 becomes 1.6.
    for (i in 0..3) { hpOff[i] = hpOff[i].let { if (it.isNaN()) 0.0 else it.coerceIn(-180.0, 180.0) }; hpDist[i] = hpDist[i].let { if (it.isNaN() || it <= 0.0) 1.0 else it.coerceIn(0.5, 1.6) } }
    hpRoom = o.optDouble("hpRoom", 0.25)
    o.optJSONArray("hpC")?.let { a -> for (i in 0 until minOf(4, a.length())) a.optJSONObject(i)?.let { c -> hpCorners[i].db = c.optDouble("db", 0.0); hpCorners[i].inv = c.optBoolean("inv"); hpCorners[i].mute = c.optBoolean("mute"); hpCorners[i].procFrom(c) } }
    o.optJSONArray("calPan")?.let { a -> for (i in 0 until minOf(4, a.length())) calPan[i] = a.optDouble(i, calPan[i]) }
    o.optJSONArray("calPh")?.let { a -> for (i in 0 until minOf(4, a.length())) calPh[i] = a.optDouble(i, calPh[i]) }
    outCh = o.optInt("och", 2)
    quadWay = o.optString("qWay", "quad"); quadRes = o.optJSONObject("qRes") ?: JSONObject()
    // These lines write to the shared Out object, so loading settings also changes its quad state
    // and way id.
    runCatching { Out.quadActive = outCh == 4; Out.wayId = quadWay }
    fader = o.optDouble("fad", 0.0)
    bassHz = o.optDouble("bassHz", 100.0)
    o.optJSONArray("siteCh")?.let { a -> for (i in 0 until minOf(4, a.length())) siteCh[i] = a.optJSONObject(i) }; siteChSig = o.optString("siteChSig", ""); siteChPreset = o.optString("siteChP", "")
    siteChList = o.optJSONArray("siteChL") ?: JSONArray()
    autoLevel = o.optBoolean("alev2", false)
    // The legacy allSpk entries are loaded here. The aSpk array below replaces them when it
    // exists.
    sceneShift = o.optDouble("sShift", 0.0); sceneDepth = 0.0; allSpk.clear(); o.optJSONArray("allSpk")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { allSpk.add(Params.Spk(it.optString("ch"), it.optString("type"), it.optString("size"), it.optDouble("x"), it.optDouble("y"), it.optDouble("z"))) } }
    o.optJSONArray("sOffS")?.let { a -> for (i in 0 until minOf(4, a.length())) sceneOff[i] = a.optInt(i, 0) }
    sceneStep = o.optInt("sStepS", 1).coerceIn(1, 10)
    midDb = o.optDouble("midDb", 0.0); vcOn = o.optBoolean("vcOn", false); levelComp = o.optBoolean("lcomp", true); width = o.optDouble("width", 1.0); sceneDepth = o.optDouble("sDepth", 0.0)
    Out.quadActive = outCh == 4
    separation = o.optDouble("sep", 0.8)
    o.optJSONArray("corners")?.let { a -> for (i in 0 until minOf(4, a.length())) a.optJSONObject(i)?.let { c -> corners[i].ms = c.optDouble("ms", 0.0); corners[i].db = c.optDouble("db", 0.0); corners[i].inv = c.optBoolean("inv"); corners[i].mute = c.optBoolean("mute"); corners[i].procFrom(c) } }
    o.optJSONArray("sSpk")?.let { a -> siteAll.clear(); for (i in 0 until a.length()) a.optJSONObject(i)?.let { siteAll.add(Params.Spk.of(it)) } }
    o.optJSONArray("aSpk")?.let { a -> allSpk.clear(); for (i in 0 until a.length()) a.optJSONObject(i)?.let { allSpk.add(Params.Spk.of(it)) } }
    if (o.has("spkMv")) spkMoved = o.optBoolean("spkMv")
    subN = o.optInt("subN", 0).coerceIn(0, 2); subRole = o.optString("subR", "sub")
    o.optJSONArray("subs")?.let { a -> for (i in 0 until minOf(2, a.length())) a.optJSONObject(i)?.let {
        subs[i].ms = it.optDouble("ms", 0.0); subs[i].db = it.optDouble("db", 0.0); subs[i].inv = it.optBoolean("inv"); subs[i].mute = it.optBoolean("mute"); subs[i].procFrom(it) } }
    // The extra delay map is rebuilt from sxMs. optDouble without a fallback gives NaN for
    // non-numeric values.
    siteExtraMs.clear(); o.optJSONObject("sxMs")?.let { x -> val it = x.keys(); while (it.hasNext()) { val k2 = it.next(); siteExtraMs[k2] = x.optDouble(k2) } }
    bufferFrames = o.optInt("buf", 512); autoStart = o.optBoolean("auto", true); radioMax = o.optInt("rmax", 40); radioClip = o.optInt("rclip", 33)
    o.optJSONArray("forced")?.let { a -> forced.clear(); for (i in 0 until a.length()) forced.add(a.optString(i)) }
    val spkArr = o.optJSONArray("spk")
    spkArr?.let { a -> for (i in 0 until minOf(4, a.length())) a.optJSONArray(i)?.let { arr -> for (k in 0..2) spk[i][k] = arr.optDouble(k, spk[i][k]) } }
    // Flags missing from the array default to true. Positions beyond the array keep their current
    // value.
    o.optJSONArray("spkOk")?.let { a -> for (i in 0 until minOf(4, a.length())) spkOk[i] = a.optBoolean(i, true) }
    o.optJSONArray("head")?.let { a -> for (k in 0..2) head[k] = a.optDouble(k, head[k]) }
    o.optJSONArray("siteHead")?.let { a -> for (k in 0..2) siteHead[k] = a.optDouble(k, siteHead[k]) }
    o.optJSONArray("siteSpk")?.let { a -> for (i in 0 until minOf(4, a.length())) a.optJSONArray(i)?.let { arr -> for (k in 0..2) siteSpk[i][k] = arr.optDouble(k, siteSpk[i][k]) } }
    spkMoved = o.optBoolean("spkMv", false)
    sideRef = o.optString("sideRef", "front")
    siteTemp = o.optDouble("siteTemp", Double.NaN)
    carW = o.optDouble("carW", 1.8); carL = o.optDouble("carL", 4.3); delaySrc = o.optString("dsrc", "site"); tempC = o.optDouble("temp", 15.0)
    loopOut = o.optString("lout", "media"); loopVolMode = o.optString("lvm", "auto")
    outGainDb = o.optDouble("ogain", 0.0)
    volPresets = o.optJSONArray("volP") ?: JSONArray()
    loopVolPost = o.optInt("lvp", -1); loopVolEv = o.optInt("lve", 0)
    useGlobal = o.optBoolean("glob", false)
    androidFx = o.optBoolean("afx", true)
    appPresets.clear(); o.optJSONArray("appPre")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { appPresets.add(it) } }
    sitePresets = o.optJSONArray("sitePre") ?: JSONArray(); siteStyle = o.optString("siteStyle", "")
    submixBad = o.optBoolean("sxBad2"); submixOk = o.optBoolean("sxOk"); loopBad = o.optBoolean("lpBad2"); loopOk = o.optBoolean("lpOk")
    autostartDone = o.optBoolean("asd"); pinnedDone = o.optBoolean("pin")
    o.optJSONObject("sComp")?.let {
        siteComp.thr = it.optDouble("thr", -18.0); siteComp.ratio = it.optDouble("ratio", 3.0); siteComp.atk = it.optDouble("atk", 12.0)
        siteComp.rel = it.optDouble("rel", 180.0); siteComp.knee = it.optDouble("knee", 6.0); siteComp.post = it.optDouble("post", 3.0)
    }
    o.optJSONObject("sLim")?.let { siteLim.ceil = it.optDouble("ceil", -1.0); siteLim.rel = it.optDouble("rel", 60.0) }
    // readArr4 leaves entries beyond the stored array unchanged.
    o.readArr4("sMs", siteMs); o.readArr4("sDb", siteDb)
    carName = o.optString("car", ""); lastSiteSync = o.optLong("sync", 0L); siteEqName = o.optString("eqName", "")
    clampAll()
    repairNumbers()
    hpDq()
}
/**
 * The JVM name is changed because the extension fromJson compiles to the same static signature.
 */
@JvmName("fromJsonOf") fun fromJson(p: Params, o: JSONObject) = p.fromJson(o)

/**
 * Copies at most 4 leading entries. Non-numeric entries become 0.0, and dst positions past the
 * JSON array's end are left alone. Having no array at all is a no-op.
 */
private fun JSONObject.readArr4(k: String, dst: DoubleArray) {
    optJSONArray(k)?.let { a -> for (i in 0 until minOf(4, a.length())) dst[i] = a.optDouble(i, 0.0) }
}

/**
 * Same as readArr4 but for up to 31 entries, which matches the 31-band arrays.
 */
private fun JSONObject.readArr31(k: String, dst: DoubleArray) {
    optJSONArray(k)?.let { a -> for (i in 0 until minOf(31, a.length())) dst[i] = a.optDouble(i, 0.0) }
}

/**
 * Maps NaN and ±Infinity to def and clamps everything else. Example: 30.0.fin(-12.0, 12.0, 0.0)
 * gives 12.0, and NaN gives 0.0.
 */
private fun Double.fin(lo: Double, hi: Double, def: Double) =
    if (isInfinite() || isNaN()) def else coerceIn(lo, hi)

/** Поточечно: NaN/Inf → def, остальные значения — в диапазон [lo, hi]. */
private fun DoubleArray.sane(lo: Double, hi: Double, def: Double) {
    for (i in indices) this[i] = this[i].fin(lo, hi, def)
}

/** Приводит числовые параметры к допустимым диапазонам; NaN/Inf — к значению по умолчанию. */
fun Params.clampAll() {
    val p = this
    // Each call both bounds the value and repairs it, so a non-finite value takes the listed
    // default instead of being clamped.
    p.preGain = p.preGain.fin(-48.0, 24.0, 0.0); p.outGainDb = p.outGainDb.fin(-40.0, 24.0, 0.0)
    p.dynHead = p.dynHead.fin(0.0, 24.0, 0.0); p.ldBase = p.ldBase.fin(-6.0, 12.0, 0.0)
    p.smartLoudAmt = p.smartLoudAmt.fin(0.0, 3.0, 1.0); p.bbDb = p.bbDb.fin(-12.0, 18.0, 6.0)
    p.bbHz = p.bbHz.fin(20.0, 300.0, 54.0); p.vBass = p.vBass.fin(0.0, 1.0, 0.0)
    p.width = p.width.fin(0.0, 3.0, 1.0); p.midDb = p.midDb.fin(-24.0, 12.0, 0.0)
    p.hfr = p.hfr.fin(0.0, 1.0, 0.5); p.deEss = p.deEss.fin(0.0, 2.0, 0.0)
    p.normTarget = p.normTarget.fin(-40.0, -3.0, -16.0); p.dynEqAmt = p.dynEqAmt.fin(0.0, 2.0, 1.0)
    p.toneSoft = p.toneSoft.fin(0.0, 1.0, 0.5); p.monoHz = p.monoHz.fin(0.0, 500.0, 120.0)
    p.sideHi = p.sideHi.fin(-12.0, 12.0, 3.0); p.hpFront = p.hpFront.fin(0.0, 90.0, 30.0)
    p.hpRear = p.hpRear.fin(90.0, 180.0, 110.0); p.hpRot = p.hpRot.fin(-180.0, 180.0, 0.0)
    for (i in p.hpOff.indices) p.hpOff[i] = p.hpOff[i].fin(-180.0, 180.0, 0.0)
    p.sceneShift = p.sceneShift.fin(-1.0, 1.0, 0.0); p.sceneDepth = p.sceneDepth.fin(-1.0, 1.0, 0.0)
    p.fader = p.fader.fin(-1.0, 1.0, 0.0); p.separation = p.separation.fin(0.0, 1.0, 0.8)
    p.aiDepth = p.aiDepth.fin(0.0, 1.0, 0.6)
    p.tone.sane(-12.0, 12.0, 0.0)
    p.userN.sane(-24.0, 24.0, 0.0); p.user.sane(-24.0, 24.0, 0.0); p.lrDiff.sane(-24.0, 24.0, 0.0)
    p.siteDsp.sane(-30.0, 30.0, 0.0); p.sitePv.sane(-30.0, 30.0, 0.0); p.hpEq.sane(-30.0, 30.0, 0.0)
    p.comp.thr = p.comp.thr.fin(-80.0, 0.0, -18.0); p.comp.ratio = p.comp.ratio.fin(1.0, 100.0, 3.0)
    p.comp.atk = p.comp.atk.fin(0.01, 1000.0, 12.0); p.comp.rel = p.comp.rel.fin(1.0, 10000.0, 180.0)
    p.comp.knee = p.comp.knee.fin(0.0, 30.0, 6.0); p.comp.post = p.comp.post.fin(-24.0, 24.0, 0.0)
    p.comp.mix = p.comp.mix.fin(0.0, 1.0, 1.0); p.comp.scHp = p.comp.scHp.fin(0.0, 1000.0, 0.0)
    p.lim.ceil = p.lim.ceil.fin(-30.0, 0.0, -1.0); p.lim.rel = p.lim.rel.fin(1.0, 5000.0, 60.0)
    p.lim.look = p.lim.look.fin(0.0, 20.0, 5.0); p.lim.drive = p.lim.drive.fin(0.0, 12.0, 0.0)
    p.lim.hold = p.lim.hold.fin(0.0, 50.0, 0.0); p.lim.soft = p.lim.soft.fin(0.0, 1.0, 0.0)
    p.bass.let { b ->
        b.thr = b.thr.fin(-80.0, 0.0, -18.0); b.ratio = b.ratio.fin(1.0, 50.0, 3.0)
        b.atk = b.atk.fin(0.1, 500.0, 10.0); b.rel = b.rel.fin(5.0, 5000.0, 150.0)
        b.knee = b.knee.fin(0.0, 30.0, 6.0); b.post = b.post.fin(-12.0, 18.0, 0.0)
        b.boost = b.boost.fin(-12.0, 18.0, 0.0); b.sub = b.sub.fin(-12.0, 18.0, 0.0)
        b.cap = b.cap.fin(0.0, 30.0, 12.0); b.fc = b.fc.fin(20.0, 400.0, 100.0)
        b.subsonic = b.subsonic.fin(0.0, 120.0, 0.0)
        b.warm = b.warm.fin(0.0, 100.0, 0.0); b.smooth = b.smooth.fin(0.0, 100.0, 0.0)
        b.boomCut = b.boomCut.fin(-24.0, 0.0, 0.0)
        b.boomF = b.boomF.fin(30.0, 400.0, 120.0); b.boomQ = b.boomQ.fin(0.1, 10.0, 1.0)
        b.limRel = b.limRel.fin(1.0, 2000.0, 100.0); b.limAtk = b.limAtk.fin(0.5, 30.0, 4.0)
        b.limHold = b.limHold.fin(0.0, 100.0, 35.0); b.limSoft = b.limSoft.fin(0.0, 100.0, 0.0)
        b.ceil = b.ceil.fin(-24.0, 0.0, -1.0)
    }
    // Front corners, subwoofers and headphone corners share the same clamping rules, including
    // their per-channel EQ arrays.
    for (c in p.corners + p.subs + p.hpCorners) {
        c.ms = c.ms.fin(0.0, 100.0, 0.0); c.db = c.db.fin(-60.0, 12.0, 0.0)
        c.bb = c.bb.fin(-12.0, 18.0, 0.0); c.bbHz = c.bbHz.fin(20.0, 300.0, 60.0)
        c.soft = c.soft.fin(0.0, 24.0, 0.0); c.hp = c.hp.fin(0.0, 20000.0, 0.0)
        c.lp = c.lp.fin(0.0, 22000.0, 0.0)
        c.eq.sane(-24.0, 24.0, 0.0)
        c.cThr = c.cThr.fin(-80.0, 0.0, -18.0); c.cRat = c.cRat.fin(1.0, 100.0, 2.0)
        c.cAtt = c.cAtt.fin(0.01, 1000.0, 10.0); c.cRel = c.cRel.fin(1.0, 10000.0, 150.0)
        c.lCeil = c.lCeil.fin(-30.0, 0.0, -1.0); c.lvl = c.lvl.fin(-30.0, 12.0, 0.0)
        c.cPost = c.cPost.fin(-24.0, 24.0, 0.0); c.lRel = c.lRel.fin(1.0, 5000.0, 60.0)
    }
}

/**
 * Merges one site response into the settings. Each block changes only the fields it covers, and
 * missing blocks leave current values. Some steps run on every call anyway: mirroring comp and lim
 * into siteComp and siteLim, zeroing siteDb, applying delays by delaySrc, the sync time and
 * clampAll.
 */
fun Params.applySite(j: JSONObject) {
    j.optJSONObject("eq")?.let { eq ->
        val f = eq.optJSONArray("f"); val g = eq.optJSONArray("g")
        // At least two frequency and gain points are needed. When the lists differ in length, the
        // shorter one sets the count. The points are resampled onto the 31 ISO31 frequencies with
        // interpLog.
        if (f != null && g != null && f.length() >= 2 && g.length() >= 2) {
            val n = minOf(f.length(), g.length())
            val xs = DoubleArray(n) { f.optDouble(it) }; val ys = DoubleArray(n) { g.optDouble(it) }
            for (i in 0 until 31) siteDsp[i] = Params.interpLog(xs, ys, ISO31[i])
        }
        // An hu list of exactly 31 values replaces the bands one to one. Non-numeric entries keep
        // the interpolated value.
        eq.optJSONArray("hu")?.let { hu -> if (hu.length() == 31) for (i in 0 until 31) siteDsp[i] = hu.optDouble(i, siteDsp[i]) }
        siteEqName = eq.optString("name", siteEqName); siteFreqs = eq.optJSONArray("f")
    }
    j.optJSONArray("styles")?.let { if (it.length() > 0) sitePresets = it }
    siteStyle = j.optString("style", siteStyle)
    j.optJSONArray("pv")?.let { pv ->
        if (pv.length() >= 2) {
            // Each pv entry is an [x, y] pair. A missing pair counts as 0.0.
            val xs = DoubleArray(pv.length()) { pv.optJSONArray(it)?.optDouble(0) ?: 0.0 }
            val ys = DoubleArray(pv.length()) { pv.optJSONArray(it)?.optDouble(1) ?: 0.0 }
            // сайтовая кривая не перетирает кривую из pv-файла
            if (pvSrc != "file") {
                for (i in 0 until 31) sitePv[i] = Params.interpLog(xs, ys, ISO31[i])
                pvSrc = "site"; pvName = j.optString("pvName", "").ifEmpty { "с сайта" }
            }
        }
    }
    // If no pv curve is left after the merge, the built-in one is loaded.
    if (pvEmpty()) pvBuiltin()
    j.optJSONObject("comp")?.let {
        comp.thr = it.optDouble("thr", comp.thr); comp.atk = it.optDouble("atk", comp.atk)
        // The release is capped at 1000 even when the site sends more.
        comp.rel = minOf(1000.0, it.optDouble("rel", comp.rel)); comp.knee = it.optDouble("knee", comp.knee)
        comp.post = it.optDouble("post", comp.post)
        // The ratio is taken only from "N:1" text. For example, "4:1" gives 4.0. Text without a
        // colon, or with a non-numeric first part, keeps the current ratio.
        val r = it.optString("ratio"); if (r.contains(":")) r.split(":").firstOrNull()?.toDoubleOrNull()?.let { v -> comp.ratio = v }
    }
    // siteComp always mirrors the merged compressor, even when the response had no comp block.
    siteComp.thr = comp.thr; siteComp.ratio = comp.ratio; siteComp.atk = comp.atk; siteComp.rel = comp.rel; siteComp.knee = comp.knee; siteComp.post = comp.post
    // лимитер тоже с сайта
    j.optJSONObject("lim")?.let { lim.ceil = it.optDouble("thr", lim.ceil); lim.rel = it.optDouble("rel", lim.rel) }
    siteLim.ceil = lim.ceil; siteLim.rel = lim.rel
    j.optJSONArray("spk")?.let { a ->
        val chs = arrayOf("FL", "FR", "RL", "RR"); val ks = arrayOf("x", "y", "z")
        for (i in 0 until 4) {
            // For each of FL, FR, RL and RR, entries of type "nch" are preferred when any exist.
            // The position is the mean of the chosen entries. For example, two FL entries at x 0.2
            // and 0.4 give x 0.3. A channel with no entries is marked missing and keeps its old
            // position.
            val items = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { it.optString("ch") == chs[i] }
            val nchs = items.filter { it.optString("type") == "nch" }
            val m = if (nchs.isEmpty()) items else nchs
            spkOk[i] = m.isNotEmpty()
            if (m.isNotEmpty()) for (k in 0..2) siteSpk[i][k] = m.map { it.optDouble(ks[k]) }.average()
        }
        siteAll.clear(); for (i in 0 until a.length()) a.optJSONObject(i)?.let { siteAll.add(Params.Spk.of(it)) }
        // Unless the user has moved speakers, the working positions and the full speaker list
        // follow the site.
        if (!spkMoved) { for (i in 0 until 4) for (k in 0..2) spk[i][k] = siteSpk[i][k]
            allSpk.clear(); allSpk.addAll(siteAll) }
    }
    j.optJSONObject("lis")?.let { siteHead[0] = it.optDouble("x", siteHead[0]); siteHead[1] = it.optDouble("y", siteHead[1]); siteHead[2] = it.optDouble("z", siteHead[2]) }
    j.optJSONObject("dims")?.let { carW = it.optDouble("W", carW); carL = it.optDouble("L", carL) }
    val t = j.optDouble("temp", Double.NaN)
    // Temperature is applied only when it differs from the last site value, so a manual tempC
    // survives syncs that repeat the same temperature.
    if (!t.isNaN() && t != siteTemp) { siteTemp = t; tempC = t }
    j.optJSONObject("delays")?.let { d ->
        val chs = arrayOf("FL", "FR", "RL", "RR")
        for (i in 0 until 4) if (d.has(chs[i])) siteMs[i] = d.optDouble(chs[i], 0.0)
        // Extra channels are rebuilt from scratch on every delays block. Only SB, TL and TR are
        // kept.
        siteExtraMs.clear()
        for (k in listOf("SB", "TL", "TR")) if (d.has(k)) siteExtraMs[k] = d.optDouble(k, 0.0)
    }
    for (i in 0 until 4) siteDb[i] = 0.0
    // With delay source "site", corner delays, subwoofers and head position come from the site.
    // With "head", headDelays() is used. Any other source leaves corner delays alone.
    if (delaySrc == "site") {
        j.optJSONObject("delays")?.let { d -> val chs = arrayOf("FL", "FR", "RL", "RR")
            for (i in 0 until 4) if (d.has(chs[i])) corners[i].ms = d.optDouble(chs[i], corners[i].ms) }
        if (subN > 0) subFromSite()
        for (i in 0..2) head[i] = siteHead[i]
    } else if (delaySrc == "head") headDelays()
    // однократно: сбросить уровень угла, совпадающий с trim сайта
    if (!trimFixed) { trimFixed = true
        j.optJSONObject("trim")?.let { t -> val chs = arrayOf("FL", "FR", "RL", "RR")
            // Corner levels equal to the site trim (within 1e-6) are reset to 0. trimFixed is set
            // even when no trim block arrives, so this runs on the first sync only.
            for (i in 0 until 4) if (t.has(chs[i]) && Math.abs(corners[i].db - t.optDouble(chs[i], 0.0)) < 1e-6) corners[i].db = 0.0 } }
    j.optJSONObject("my")?.let { my ->
        if (my.has("vmax")) radioMax = my.optInt("vmax", radioMax)
        if (my.has("clipU")) radioClip = my.optInt("clipU", radioClip)
    }
    // цепочки каналов применяются к углам только при смене их подписи
    j.optJSONObject("chp")?.let { cp -> val a = cp.optJSONArray("ch")
        if (a != null && a.length() >= 4) {
            for (i in 0 until 4) siteCh[i] = a.optJSONObject(i)
            siteChPreset = cp.optString("p", "")
            // The serialized channel array works as a signature, so identical chains on later
            // syncs do not overwrite corner settings the user edited.
            val sig = a.toString()
            if (sig != siteChSig) {
                siteChSig = sig
                for (i in 0 until 4) siteCh[i]?.let { corners[i].procFrom(it) }
            }
        }
    }
    // весь справочник каналов сайта
    j.optJSONArray("chpList")?.let { siteChList = it }
    // Records the wall-clock time in milliseconds as the last sync.
    carName = j.optString("car", carName); lastSiteSync = System.currentTimeMillis()
    clampAll()
}

/**
 * Applies one site EQ style using the frequency list fq. It returns without changing anything when
 * gains or frequencies are missing or fewer than two points overlap. The compressor merge follows
 * the same rules as applySite: the release is capped at 1000 and the ratio is parsed from "N:1".
 */
fun Params.applySiteStyle(st: JSONObject, fq: JSONArray?) {
    val g = st.optJSONArray("g") ?: return; val f = fq ?: return
    val n = minOf(f.length(), g.length()); if (n < 2) return
    val xs = DoubleArray(n) { f.optDouble(it) }; val ys = DoubleArray(n) { g.optDouble(it) }
    for (i in 0 until 31) siteDsp[i] = Params.interpLog(xs, ys, ISO31[i])
    siteEqName = st.optString("name", siteEqName); siteStyle = st.optString("k", siteStyle)
    st.optJSONObject("comp")?.let { c ->
        comp.thr = c.optDouble("thr", comp.thr); comp.atk = c.optDouble("atk", comp.atk)
        comp.rel = minOf(1000.0, c.optDouble("rel", comp.rel)); comp.knee = c.optDouble("knee", comp.knee); comp.post = c.optDouble("post", comp.post)
        val r = c.optString("ratio"); if (r.contains(":")) r.split(":").firstOrNull()?.toDoubleOrNull()?.let { comp.ratio = it }
    }
    clampAll()
}

/** Загрузить громкость, компрессор и лимитер из сохранённой ячейки. */
fun Params.loadVol(o: JSONObject) {
    // Every field falls back to its current value, so a slot stores only what it changes.
    outGainDb = o.optDouble("g", outGainDb)
    loopVolMode = o.optString("lvm", loopVolMode)
    preGain = o.optDouble("pre", preGain)
    o.optJSONObject("comp")?.let {
        comp.on = it.optBoolean("on", comp.on); comp.thr = it.optDouble("thr", comp.thr); comp.ratio = it.optDouble("ratio", comp.ratio)
        comp.atk = it.optDouble("atk", comp.atk); comp.rel = it.optDouble("rel", comp.rel); comp.knee = it.optDouble("knee", comp.knee)
        comp.post = it.optDouble("post", comp.post); comp.getX(it)
    }
    o.optJSONObject("lim")?.let { lim.on = it.optBoolean("on", lim.on); lim.ceil = it.optDouble("ceil", lim.ceil); lim.rel = it.optDouble("rel", lim.rel); lim.getX(it) }
    clampAll()
}

fun Params.loadPreset(o: JSONObject) {
    // The band count is clamped to 10..32, and userN is rebuilt. Missing or short u arrays fill
    // the rest with 0.0.
    nBands = o.optInt("n", 31).coerceIn(10, 32)
    userN = DoubleArray(nBands) { o.optJSONArray("u")?.optDouble(it, 0.0) ?: 0.0 }
    o.optJSONArray("dsp")?.let { a -> for (i in 0 until minOf(31, a.length())) siteDsp[i] = a.optDouble(i, 0.0) }
    preGain = o.optDouble("pre", preGain)
    o.optJSONObject("comp")?.let {
        // Here, a present comp or lim block without an on key switches the stage on. loadVol keeps
        // the current state in that case.
        comp.on = it.optBoolean("on", true); comp.thr = it.optDouble("thr", comp.thr); comp.ratio = it.optDouble("ratio", comp.ratio)
        comp.atk = it.optDouble("atk", comp.atk); comp.rel = it.optDouble("rel", comp.rel); comp.knee = it.optDouble("knee", comp.knee); comp.post = it.optDouble("post", comp.post); comp.getX(it)
    }
    o.optJSONObject("lim")?.let { lim.on = it.optBoolean("on", true); lim.ceil = it.optDouble("ceil", lim.ceil); lim.rel = it.optDouble("rel", lim.rel); lim.getX(it) }
    // The EQ name is replaced even when the preset has no name key.
    siteEqName = o.optString("name"); clampAll()
}
