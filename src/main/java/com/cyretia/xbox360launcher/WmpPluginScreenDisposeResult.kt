/*
 * Releases the current visualizer, if any, and then the media player when the Compose effect is
 * disposed.
 */
package com.cyretia.xbox360launcher

import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

public class WmpPluginScreenDisposeResult(
  private val player: MediaPlayer,
  private val visualizerFxDelegate: MutableState<Visualizer?>,
) : DisposableEffectResult {
  public override fun dispose() {
    try {
      currentVisualizer(visualizerFxDelegate)?.release()
    } catch (_: Exception) {
    }
    // This is a separate try, so a failed visualizer release still frees the player.
    try {
      player.release()
    } catch (_: Exception) {
    }
  }
}
