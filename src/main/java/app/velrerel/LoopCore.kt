/*
 * Captures system playback as interleaved stereo PCM and streams it as raw little-endian floats.
 * open() must run first. In submix mode it builds a 16-bit AudioRecord on REMOTE_SUBMIX; otherwise
 * it builds a loopback mix and policy by reflection, registers the policy, and takes the
 * AudioRecord it creates. pump() then does blocking reads until alive() turns false or reads keep
 * failing, converting 16-bit samples to floats so both modes emit the same format. close() stops
 * the recorder and unregisters any policy; rec, policy and errs are the state these calls share.
 */
package app.velrerel

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Захват системного аудио. Два режима:
// mode="submix": обычный AudioRecord с источником REMOTE_SUBMIX, PCM 16 бит стерео.
// mode="loop" (по умолчанию): AudioPolicy через рефлексию с loopback-миксом, PCM float стерео.
class LoopCore(
  private val c: Context,
  private val excludeUid: Int,
  private val rate: Int,
  private val frames: Int,
  private val mode: String = "loop",
) {
  private var rec: AudioRecord? = null
  private var policy: Any? = null
  private var audioManager: AudioManager? = null
  private var pcm16 = false
  /**
   * Counts failed or empty reads in a row; idle() increments it and every successful read resets
   * it to 0.
   */
  private var errs = 0

  /**
   * Returns "ok" or a string starting with "ERR"; reflection failures in loop mode are thrown, not
   * returned.
   */
  fun open(): String {
    if (mode == "submix") {
      val fmt = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(rate)
        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
        .build()
      val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
      // The buffer is the larger of four minimum buffers and frames*16 bytes; frames=1024 gives
      // 16384 bytes, four reads of 1024 frames of 2 channels at 2 bytes each.
      val b = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
        .setAudioFormat(fmt)
        .setBufferSizeInBytes(maxOf(minBuf * 4, frames * 16))
      if (Build.VERSION.SDK_INT >= 31) runCatching { b.setContext(c) }
      rec = b.build(); pcm16 = true
      if (rec!!.state != AudioRecord.STATE_INITIALIZED) {
        return "ERR submix не инициализировался"
      }
      return "ok"
    }
    // loop: AudioMixingRule -> AudioMix -> AudioPolicy, всё через рефлексию
    fun enc(f: Int, r: Int, cm: Int) = AudioFormat.Builder()
      .setEncoding(f).setSampleRate(r).setChannelMask(cm).build()
    // The mix delivers float stereo at the requested rate, so pump can forward reads without
    // conversion.
    val cap = enc(AudioFormat.ENCODING_PCM_FLOAT, rate, AudioFormat.CHANNEL_IN_STEREO)

    val mixRule = Class.forName("android.media.audiopolicy.AudioMixingRule\$Builder")
      .getConstructor().newInstance()
    val addRule = mixRule.javaClass.getMethod("addRule", AudioAttributes::class.java, Int::class.javaPrimitiveType)
    val match = 1 // RULE_MATCH_ATTRIBUTE_USAGE
    // Only these three usages are matched into the mix.
    for (usage in intArrayOf(AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN)) {
      addRule.invoke(mixRule, AudioAttributes.Builder().setUsage(usage).build(), match)
    }
    // RULE_MATCH_UID = 4: исключаем excludeUid из микса, иначе петля
    mixRule.javaClass.getMethod("excludeMixRule", Int::class.javaPrimitiveType, Any::class.java).invoke(mixRule, 4, excludeUid)
    val rule = mixRule.javaClass.getMethod("build").invoke(mixRule)

    // AudioMix.Builder(AudioMixingRule)
    val mixBuilder = Class.forName("android.media.audiopolicy.AudioMix\$Builder")
      .getConstructor(rule.javaClass).newInstance(rule)
    mixBuilder.javaClass.getMethod("setFormat", AudioFormat::class.java).invoke(mixBuilder, cap)
    mixBuilder.javaClass.getMethod("setRouteFlags", Int::class.javaPrimitiveType).invoke(mixBuilder, 2) // MIX_ROUTE_FLAG_LOOP_BACK = 2
    val mix = mixBuilder.javaClass.getMethod("build").invoke(mixBuilder)

    val policyBuilder = Class.forName("android.media.audiopolicy.AudioPolicy\$Builder")
      .getConstructor(Context::class.java).newInstance(c)
    policyBuilder.javaClass.getMethod("addMix", mix.javaClass).invoke(policyBuilder, mix)
    val pol = policyBuilder.javaClass.getMethod("build").invoke(policyBuilder)

    // AudioManager через непубличный конструктор; при неудаче — системный сервис.
    val am = runCatching {
      val ctor = AudioManager::class.java.getDeclaredConstructor(Context::class.java)
      ctor.isAccessible = true
      ctor.newInstance(c)
    }.getOrNull() ?: c.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Policy and manager are stored only after registration returns 0, so close() unregisters only
    // a registered policy.
    val rc = am.javaClass.getMethod("registerAudioPolicy", pol.javaClass).invoke(am, pol) as Int
    if (rc != 0) return "ERR registerAudioPolicy=$rc"
    policy = pol; audioManager = am

    // The sink must come from the same mix object that was added to the policy.
    rec = pol.javaClass.getMethod("createAudioRecordSink", mix.javaClass).invoke(pol, mix) as AudioRecord
    return "ok"
  }

  /**
   * n is the read result: a negative error code sleeps 20 ms, zero sleeps 2 ms; both increment
   * errs, but only a negative result can end the loop, once errs exceeds 50.
   */
  private fun idle(n: Int): Boolean {
    errs++
    runCatching { Thread.sleep(if (n < 0) 20L else 2L) }
    return n < 0 && errs > 50 // больше 50 ошибок чтения подряд — на выход
  }

  // Транспорт: float PCM LE, interleaved стерео, без заголовков.
  fun pump(out: OutputStream, alive: () -> Boolean) {
    val r = rec ?: return
    if (pcm16) {
      // ob holds frames*2 floats at 4 bytes each, matching one full read of frames stereo samples.
      val buf = ShortArray(frames * 2)
      val f = FloatArray(frames * 2)
      val ob = ByteBuffer.allocate(frames * 8).order(ByteOrder.LITTLE_ENDIAN)
      r.startRecording()
      while (alive()) {
        val n = r.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
        if (n > 0) {
          errs = 0
          // Dividing by 32768 maps -32768..32767 onto -1.0 to just under 1.0.
          for (i in 0 until n) f[i] = buf[i] / 32768f
          // The float view writes through to ob's backing array in little-endian order; n counts
          // samples, so n*4 bytes are sent.
          ob.clear(); ob.asFloatBuffer().put(f, 0, n)
          out.write(ob.array(), 0, n * 4); out.flush()
        } else if (idle(n)) return
      }
      return
    }
    val buf = FloatArray(frames * 2)
    val ob = ByteBuffer.allocate(frames * 8).order(ByteOrder.LITTLE_ENDIAN)
    r.startRecording()
    while (alive()) {
      val n = r.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
      if (n <= 0) { if (idle(n)) break; continue }
      errs = 0
      ob.clear(); ob.asFloatBuffer().put(buf, 0, n)
      out.write(ob.array(), 0, n * 4); out.flush()
    }
  }

  fun close() {
    // Each step is wrapped separately so a failing stop() still lets release() run.
    runCatching { rec?.stop() }; runCatching { rec?.release() }; rec = null
    // policy is cleared first so a repeated close() does not unregister twice; the async variant
    // is tried only when the direct call throws.
    policy?.let { p -> // unregister — через рефлексию, затем асинхронный вариант
      policy = null
      runCatching { audioManager!!.let { am -> am.javaClass.getMethod("unregisterAudioPolicy", p.javaClass).invoke(am, p) } }
        .onFailure { runCatching { audioManager!!.let { am -> am.javaClass.getMethod("unregisterAudioPolicyAsync", p.javaClass).invoke(am, p) } } }
    }
  }
}
