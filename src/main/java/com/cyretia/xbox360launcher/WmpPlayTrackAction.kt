/*
 * Wraps a track and its playback dependencies in a no-argument callback, so that invoking it runs
 * WmpPluginScreen_playTrack on that track.
 */
package com.cyretia.xbox360launcher

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class WmpPlayTrackAction(
  private val track: WmpTrack,
  private val player: MediaPlayer,
  private val audioSessionId: Int,
  private val context: Context,
  private val currentTrackDelegate: MutableState<WmpTrack?>,
  private val isPlayingDelegate: MutableState<Boolean>,
  private val durationMsDelegate: MutableIntState,
  private val errorMessageDelegate: MutableState<String?>,
  private val tracksDelegate: MutableState<List<WmpTrack>>,
) : () -> Unit {
  public override operator fun invoke() {
    // The track goes last, after the player, session id, context and the five state holders,
    // matching that function's parameter order.
    WmpPluginScreen_playTrack(
      player, audioSessionId, context, currentTrackDelegate,
      isPlayingDelegate, durationMsDelegate, errorMessageDelegate, tracksDelegate,
      track)
  }
}
