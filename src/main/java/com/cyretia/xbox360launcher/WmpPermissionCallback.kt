/*
 * Adapts a permission-request result map into a call to permissionResult, along with the captured
 * track name, path, context and Compose state holders.
 */
package com.cyretia.xbox360launcher

import android.content.Context
import androidx.compose.runtime.MutableState

public class WmpPermissionCallback(
  private val name: String,
  private val path: String,
  private val context: Context,
  private val screenMode: MutableState<WmpScreenMode>,
  private val lastTrack: MutableState<WmpTrack?>,
  private val isPlaying: MutableState<Boolean>,
  private val lastWasVideo: MutableState<Boolean>,
) : Function1<Map<String, Boolean>, Unit> {
  public override fun invoke(it: Map<String, Boolean>) {
    permissionResult(
      name, path, context, screenMode, lastTrack,
      isPlaying, lastWasVideo, it)
  }
}
