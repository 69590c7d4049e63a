package com.cyretia.xbox360launcher

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertArrayEquals
import org.junit.Test

public class WmpVisualizerListenerTest {
  @Test
  public fun scalesTheWaveAndTheBarsAsItsCommentsSay() {
    val wave = mutableStateOf(FloatArray(0))
    val bars = mutableStateOf(FloatArray(0))
    val listener = WmpVisualizerListener(FloatArray(1), wave, bars)
    // Every 16th byte is read, a quarter giving -1: an RMS of 0.5 caps the peak bar at 1.
    listener.onWaveFormDataCapture(null, ByteArray(1024) { if (it % 64 == 0) 0 else -128 }, 0)
    listener.onFftDataCapture(null, byteArrayOf(3, 4, 0, 10) + ByteArray(60), 0)
    assertArrayEquals(floatArrayOf(-1f, 0f, 0f, 0f, -1f, 0.5f, 1f, 0f), wave.value.sliceArray(0..4) + bars.value.sliceArray(0..2), 0f)
  }
}
