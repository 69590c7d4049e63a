package com.cyretia.xbox360launcher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Compose restart callback that re-runs wmpVisualizerContent with the captured arguments and
 * forwards the composer and change flags.
 */
public class WmpVisualizerRestartLambda(
  private val style: WmpVisualizerStyle,
  private val playing: Boolean,
  private val waveform: FloatArray,
  private val spectrum: FloatArray,
  private val active: Boolean,
  private val modifier: Modifier,
  private val changedFlags: Int,
  private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, changed: Int) {
    wmpVisualizerContent(
      style, playing, waveform, spectrum, active,
      modifier, changedFlags, defaultFlags, composer, changed)
  }
}
