/*
 * Turns Visualizer captures into display arrays: each waveform capture yields 64 samples in [-1,
 * 1] and stores their RMS in rmsHolder[0], and each FFT capture yields 32 bin magnitudes scaled by
 * that stored RMS.
 */
package com.cyretia.xbox360launcher

import android.media.audiofx.Visualizer
import androidx.compose.runtime.MutableState
import kotlin.math.sqrt

public class WmpVisualizerListener internal constructor(
  private val rmsHolder: FloatArray,
  private val waveformDelegate: MutableState<FloatArray>,
  private val spectrumDelegate: MutableState<FloatArray>,
) : Visualizer.OnDataCaptureListener {
  public override fun onWaveFormDataCapture(
    visualizer: Visualizer?,
    wave: ByteArray?,
    samplingRate: Int,
  ) {
    if (wave == null || wave.size == 0) return
    val size = 64
    var sum = 0f
    // For example, 1024 bytes gives a step of 16, while fewer than 64 bytes gives a step of 1 and
    // idx clamps to the last byte.
    val step = (wave.size / size).coerceAtLeast(1)
    val out = FloatArray(size)
    var i = 0
    while (i < size) {
      val idx = (i * step).coerceAtMost(wave.size - 1)
      // Each sample is unsigned 8-bit centred on 128, so 0x00 maps to -1 and 0x80 maps to 0.
      var v = ((wave[idx].toInt() and 0xFF) - 128) / 128f
      v = v.coerceIn(-1f, 1f)
      sum += v * v
      out[i] = v
      i++
    }
    rmsHolder[0] = sqrt(sum / size)
    setWaveform(waveformDelegate, out)
  }

  public override fun onFftDataCapture(
    visualizer: Visualizer?,
    fft: ByteArray?,
    samplingRate: Int,
  ) {
    if (fft == null || fft.size < 4) return
    val bins = 32
    val mags = FloatArray(bins)
    var i = 0
    while (i < bins) {
      val r = fft[i * 2].toFloat()
      val im = fft[i * 2 + 1].toFloat()
      mags[i] = sqrt(r * r + im * im)
      i++
    }
    val peak = mags.maxOrNull() ?: 0f
    val rms = rmsHolder[0] * 2.4f
    val out = FloatArray(bins)
    var j = 0
    while (j < bins) {
      val shape = if (peak > 0f) mags[j] / peak else 0f
      // The peak bin becomes the RMS times 2.4, capped at 1; for example, a stored RMS of 0.25
      // gives 0.6.
      out[j] = shape * rms.coerceIn(0f, 1f)
      j++
    }
    setSpectrum(spectrumDelegate, out)
  }
}
