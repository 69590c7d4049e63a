/*
 * Plays the audio files of a folder, or hands a video to another app, starting from the file or
 * folder an intent points at. MainActivity picks that path and passes its name and path to
 * WmpPluginScreen, which asks for media and recording permissions. permissionResult turns the
 * grant into a screen mode, and each mode change reloads the audio track list, attaches a
 * Visualizer to the player's session and, for a single audio file, starts it.
 * WmpPluginScreen_playTrack drives the shared MediaPlayer and Compose state, and the visualizer
 * arrays feed the canvas drawing.
 */
package com.cyretia.xbox360launcher

import android.Manifest.permission
import android.content.*
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.*
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

public class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without a data URI, or without a path in it, the public Music directory is opened as a
    // folder.
    val item = intent.data?.path?.let(::File) ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    setContent { WmpPluginScreen(item.name, item.path) }
  }
}

public data class WmpTrack(val name: String, val path: String)

public enum class WmpScreenMode { Denied, Audio, Folder, Video }

public enum class WmpVisualizerStyle { Bars, Line }

private fun mimeType(file: File) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension).orEmpty()

@Composable
public fun WmpPluginScreen(name: String, path: String) {
  val context = LocalContext.current
  val screenMode = remember { mutableStateOf(WmpScreenMode.Denied) }
  val lastTrack = remember { mutableStateOf<WmpTrack?>(null) }
  val isPlaying = remember { mutableStateOf(false) }
  val lastWasVideo = remember { mutableStateOf(false) }
  val currentTrack = remember { mutableStateOf<WmpTrack?>(null) }
  val durationMs = remember { mutableIntStateOf(0) }
  val errorMessage = remember { mutableStateOf<String?>(null) }
  val tracks = remember { mutableStateOf(emptyList<WmpTrack>()) }
  val visualizerFx = remember { mutableStateOf<Visualizer?>(null) }
  val waveform = remember { mutableStateOf(FloatArray(0)) }
  val spectrum = remember { mutableStateOf(FloatArray(0)) }
  val style = remember { mutableStateOf(WmpVisualizerStyle.Bars) }
  val player = remember { MediaPlayer() }
  // Read once, so every track is given this same session, which is also the one the Visualizer
  // attaches to.
  val audioSessionId = remember { player.audioSessionId }
  // Each call only builds an action for the track; it runs later, as a click handler or through
  // play(track)().
  val play = { track: WmpTrack ->
    WmpPlayTrackAction(track, player, audioSessionId, context, currentTrack, isPlaying, durationMs, errorMessage, tracks)
  }
  val launcher = rememberLauncherForActivityResult(
    RequestMultiplePermissions(), WmpPermissionCallback(name, path, context, screenMode, lastTrack, isPlaying, lastWasVideo))
  // Keyed on Unit, so the request is launched once and not again on recomposition.
  LaunchedEffect(Unit) { launcher.launch(arrayOf(permission.READ_MEDIA_AUDIO, permission.READ_MEDIA_VIDEO, permission.RECORD_AUDIO)) }
  // Re-runs whenever permissionResult sets a new mode; Denied and Video load nothing.
  LaunchedEffect(screenMode.value) {
    if (screenMode.value == WmpScreenMode.Denied || screenMode.value == WmpScreenMode.Video) return@LaunchedEffect
    // A single file lists its parent folder; the !! throws if the path has no parent.
    val folder = File(path).let { if (it.isDirectory) it else it.parentFile!! }
    // Only files whose extension maps to an audio/ MIME type are kept, sorted by path; playback
    // advances in this order.
    tracks.value = folder.listFiles().orEmpty().filter { mimeType(it).startsWith("audio/") }.sorted().map { WmpTrack(it.name, it.path) }
    // If the Visualizer can't be created, for example without recording permission, it stays null
    // and the drawing shows a flat line.
    visualizerFx.value = runCatching {
      Visualizer(audioSessionId).apply {
        captureSize = 1024
        // The rate is in milliHertz, so 10_000 asks for about ten captures a second. The
        // one-element array carries the waveform RMS over to the FFT callback.
        setDataCaptureListener(WmpVisualizerListener(FloatArray(1), waveform, spectrum), 10_000, true, true)
        enabled = true
      }
    }.getOrNull()
    // permissionResult sets lastTrack before the mode, so it is non-null here.
    if (screenMode.value == WmpScreenMode.Audio) play(lastTrack.value!!)()
  }
  DisposableEffect(player) { WmpPluginScreenDisposeResult(player, visualizerFx) }
  Column(Modifier.fillMaxSize().padding(16.dp)) {
    // 185000 ms gives 185 seconds, shown as 3:05.
    val seconds = durationMs.intValue / 1000
    BasicText(when (screenMode.value) {
      WmpScreenMode.Denied -> "Permission to read media is needed"
      WmpScreenMode.Video -> "Opened video: $name"
      else -> name
    })
    currentTrack.value?.let { BasicText("${it.name}  %d:%02d".format(seconds / 60, seconds % 60)) }
    errorMessage.value?.let { BasicText(it) }
    LazyColumn(Modifier.weight(1f)) {
      val key = WmpPluginScreenItemKeyLambda({ _, track -> (track as WmpTrack).path }, tracks.value)
      items(tracks.value.size, key, WmpPluginScreenItemTypeLambda(tracks.value)) {
        BasicText(tracks.value[it].name, Modifier.fillMaxWidth().clickable(onClick = play(tracks.value[it])))
      }
    }
    // ordinal 0 (Bars) gives index 1 (Line) and 1 gives 0, which holds only while the enum has two
    // entries.
    val modifier = Modifier.fillMaxWidth().height(96.dp).clickable { style.value = WmpVisualizerStyle.values()[1 - style.value.ordinal] }
    wmpVisualizerContent(style.value, isPlaying.value, waveform.value, spectrum.value, visualizerFx.value != null,
      modifier, 0, 0, currentComposer, 0)
  }
}

internal fun permissionResult(
  name: String, path: String, context: Context, screenMode: MutableState<WmpScreenMode>, lastTrack: MutableState<WmpTrack?>,
  isPlaying: MutableState<Boolean>, lastWasVideo: MutableState<Boolean>, result: Map<String, Boolean>,
) {
  val file = File(path)
  lastTrack.value = WmpTrack(name, path)
  lastWasVideo.value = mimeType(file).startsWith("video/")
  isPlaying.value = false
  // A missing or false READ_MEDIA_AUDIO entry means Denied before anything else; a directory is a
  // Folder even if its name has a video extension.
  screenMode.value = when {
    result[permission.READ_MEDIA_AUDIO] != true -> WmpScreenMode.Denied
    file.isDirectory -> WmpScreenMode.Folder
    lastWasVideo.value -> WmpScreenMode.Video
    else -> WmpScreenMode.Audio
  }
  if (screenMode.value != WmpScreenMode.Video) return
  // The authority must match a FileProvider declared under the application id; getUriForFile
  // throws if the file lies outside that provider's paths.
  val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
  context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

/**
 * State changes only after start() succeeds; any exception clears isPlaying and sets the error
 * text, leaving currentTrack as it was.
 */
internal fun WmpPluginScreen_playTrack(
  player: MediaPlayer, audioSessionId: Int, context: Context, currentTrackDelegate: MutableState<WmpTrack?>,
  isPlayingDelegate: MutableState<Boolean>, durationMsDelegate: MutableIntState, errorMessageDelegate: MutableState<String?>,
  tracksDelegate: MutableState<List<WmpTrack>>, track: WmpTrack,
) {
  try {
    player.reset()
    // The session has to be set while the player is idle, which reset() ensures, before the data
    // source.
    player.audioSessionId = audioSessionId
    player.setDataSource(context, Uri.fromFile(File(track.path)))
    player.prepare()
    player.setOnCompletionListener {
      isPlayingDelegate.value = false
      // The track is found by equality on name and path: the last track gives no next item, and
      // one no longer listed gives -1 + 1 = 0, the first track.
      tracksDelegate.value.getOrNull(tracksDelegate.value.indexOf(track) + 1)?.let {
        WmpPlayTrackAction(it, player, audioSessionId, context, currentTrackDelegate, isPlayingDelegate, durationMsDelegate,
          errorMessageDelegate, tracksDelegate)()
      }
    }
    player.start()
    currentTrackDelegate.value = track
    isPlayingDelegate.value = true
    durationMsDelegate.intValue = player.duration
    errorMessageDelegate.value = null
  } catch (_: Exception) {
    isPlayingDelegate.value = false
    errorMessageDelegate.value = "Can't play ${track.name}"
  }
}

internal fun setWaveform(waveformDelegate: MutableState<FloatArray>, value: FloatArray) { waveformDelegate.value = value }

internal fun setSpectrum(spectrumDelegate: MutableState<FloatArray>, value: FloatArray) { spectrumDelegate.value = value }

internal fun currentVisualizer(visualizerFxDelegate: MutableState<Visualizer?>) = visualizerFxDelegate.value

/**
 * Line mode maps v = 1 to the top and -1 to the bottom. Bars mode splits the width into equal
 * slots, each bar rising from the bottom, 0.8 of a slot wide; a width of 320 with 32 bins gives
 * slots of 10, the first bar centred at x 5 and 8 wide.
 */
private val visualizerDrawing = @Composable { style: WmpVisualizerStyle, playing: Boolean, waveform: FloatArray,
  spectrum: FloatArray, active: Boolean, modifier: Modifier ->
  Canvas(modifier) {
    val (width, height) = size
    val color = Color(0xFF1E88E5)
    if (!playing || !active) drawLine(color, Offset(0f, height / 2), Offset(width, height / 2), 4f)
    else if (style == WmpVisualizerStyle.Line) drawPoints(
      waveform.mapIndexed { i, v -> Offset(i * width / (waveform.size - 1), height / 2 * (1 - v)) }, PointMode.Polygon, color, 4f)
    else spectrum.forEachIndexed { i, v ->
      val x = (i + 0.5f) * width / spectrum.size
      drawLine(color, Offset(x, height), Offset(x, height * (1 - v)), 0.8f * width / spectrum.size)
    }
  }
}

internal fun wmpVisualizerContent(
  style: WmpVisualizerStyle, playing: Boolean, waveform: FloatArray, spectrum: FloatArray, active: Boolean,
  modifier: Modifier, changedFlags: Int, defaultFlags: Int, composer: Composer, changed: Int,
) {
  // When Compose returns a scope, it gets a restart lambda that calls this function again with the
  // same arguments.
  val group = composer.startRestartGroup(0x57a4c011)
  (visualizerDrawing as ComposableLambda).invoke(style, playing, waveform, spectrum, active, modifier, group, changedFlags)
  group.endRestartGroup()?.updateScope(
    WmpVisualizerRestartLambda(style, playing, waveform, spectrum, active, modifier, changedFlags, defaultFlags))
}
