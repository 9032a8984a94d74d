/*
 * A React Native module that gives JS three microphone and audio features: recording to an AAC
 * file, streaming raw PCM as events, and playing audio from a URI. File recording keeps its state
 * in recorder, file and active. PCM streaming keeps its state in stream, streaming and a worker
 * thread. Playback keeps its state in player. A recording starts with start and ends with stop,
 * which hands the file's URI to JS, or with cancel, which deletes the file. getAmplitude can be
 * polled while recording is active, and invalidate tears down all three features.
 */
package com.zenrabex.assistant.recorder

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File

import kotlin.math.max

class RecorderModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  private var recorder: MediaRecorder? = null
  private var file: File? = null
  /**
   * True only from a successful start until stop, cancel or release; stop and getAmplitude both
   * check it.
   */
  private var active = false
  private var player: MediaPlayer? = null
  private var stream: AudioRecord? = null
  /**
   * Volatile because the worker thread polls this flag on every loop pass while other threads
   * clear it.
   */
  @Volatile private var streaming = false
  private var streamThread: Thread? = null

  /**
   * The name JS uses to look up this module.
   */
  override fun getName(): String = "LaizRecorder"

  @ReactMethod
  fun start(promise: Promise) {
    if (
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("E_PERMISSION", "需要麦克风权限")
      return
    }

    // File recording, stop, cancel and playback all run on the UI queue thread, so recorder, file
    // and active change on one thread only. The permission check runs earlier, on the calling
    // thread.
    reactContext.runOnUiQueueThread {
      if (active) {
        promise.reject("E_BUSY", "正在录音")
        return@runOnUiQueueThread
      }

      try {
        // Each recording gets a fresh file in the cache's asr folder, named from a millisecond
        // timestamp.
        val dir = File(reactContext.cacheDir, "asr").apply { mkdirs() }
        val out = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        val next =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(reactContext)
          } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
          }
        recorder = next
        // MediaRecorder needs this order: source, format, encoder, settings, output file, prepare,
        // start. Here that gives 16 kHz mono AAC at 64 kbps.
        next.setAudioSource(MediaRecorder.AudioSource.MIC)
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        next.setAudioSamplingRate(16000)
        next.setAudioEncodingBitRate(64000)
        next.setAudioChannels(1)
        next.setOutputFile(out.absolutePath)
        next.prepare()
        next.start()

        // The file and active are set only once start() has succeeded.
        file = out
        active = true
        promise.resolve(true)
      } catch (error: Exception) {
        // The new recorder is already stored, so release() frees it and resets active; no file is
        // recorded in this case.
        release()
        promise.reject("E_RECORD", error.message ?: "无法开始录音", error)
      }
    }
  }

  @ReactMethod
  fun startStream(promise: Promise) {
    if (
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("E_PERMISSION", "需要麦克风权限")
      return
    }
    // This check runs on the calling thread, not on the UI queue.
    if (streaming) {
      promise.reject("E_BUSY", "正在录音")
      return
    }
    try {
      val sampleRate = 16000
      // A 3200-byte floor is 100 ms of audio: 16000 samples/s × 2 bytes × 0.1 s.
      val buffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      val next = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        max(buffer, 3200),
      )
      // A failed setup can show up as a bad state rather than an exception. The object is released
      // here because it is not stored in stream yet.
      if (next.state != AudioRecord.STATE_INITIALIZED) {
        next.release()
        throw IllegalStateException("麦克风初始化失败")
      }
      stream = next
      // The flag is set before the thread starts, so the loop does not exit at once.
      streaming = true
      next.startRecording()
      // Emits raw PCM chunks to JS as Base64 until streaming is turned off.
      val thread = Thread {
        val pcm = ByteArray(3200)
        while (streaming) {
          // read fills up to 3200 bytes. A zero or negative result sends nothing and the loop
          // reads again.
          val size = next.read(pcm, 0, pcm.size)
          if (size > 0) {
            // Trimming to the bytes actually read keeps stale data out: a read of 1600 bytes sends
            // a 1600-byte chunk.
            val chunk = pcm.copyOf(size)
            reactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit("LaizRecorderPcm", Base64.encodeToString(chunk, Base64.NO_WRAP))
          }
        }
      }
      streamThread = thread
      thread.start()
      promise.resolve(true)
    } catch (error: Exception) {
      // Undoes any partial setup; stream is still null if the failure came before it was stored.
      stopStreamInternal()
      promise.reject("E_STREAM", error.message ?: "无法开始实时录音", error)
    }
  }

  @ReactMethod
  fun stopStream(promise: Promise) {
    stopStreamInternal()
    promise.resolve(true)
  }

  private fun stopStreamInternal() {
    // Clearing the flag first ends the read loop after its current read, which stop() cuts short;
    // the thread is joined before the AudioRecord is released.
    streaming = false
    try { stream?.stop() } catch (_: Exception) {}
    // Blocks the caller until the read loop has exited.
    streamThread?.join()
    try { stream?.release() } catch (_: Exception) {}
    stream = null
    streamThread = null
  }

  @ReactMethod
  fun stop(promise: Promise) {
    reactContext.runOnUiQueueThread {
      if (!active) {
        promise.reject("E_NOT_RECORDING", "当前没有录音")
        return@runOnUiQueueThread
      }

      val out = file
      // The file now belongs to JS (or is deleted below), so a later cancel must not delete it.
      file = null
      try {
        // MediaRecorder.stop throws when no valid audio was captured, as in a very short
        // recording.
        recorder?.stop()
      } catch (error: Exception) {
        release()
        out?.delete()
        promise.reject("E_STOP", "录音太短，请重试", error)
        return@runOnUiQueueThread
      }

      release()
      // The file is checked after release, when the recording has ended.
      if (out == null || !out.exists() || out.length() == 0L) {
        out?.delete()
        promise.reject("E_EMPTY", "没有录到声音，请重试")
        return@runOnUiQueueThread
      }

      promise.resolve(
        Arguments.createMap().apply {
          putString("uri", Uri.fromFile(out).toString())
          putString("name", out.name)
          putString("type", "audio/mp4")
          putDouble("size", out.length().toDouble())
        },
      )
    }
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    reactContext.runOnUiQueueThread {
      try {
        // A stop error is ignored because the recording is thrown away anyway.
        recorder?.stop()
      } catch (_: Exception) {
      }
      release()
      // After a stop, file is already null, so the file handed to JS is kept.
      file?.delete()
      file = null
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun remove(uriString: String, promise: Promise) {
    try {
      val uri = Uri.parse(uriString)
      // Only file URIs are deleted, and the result of delete is not checked. A parse error or a
      // null path resolves false.
      if (uri.scheme == "file") File(checkNotNull(uri.path)).delete()
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun play(uriString: String, headers: ReadableMap?, promise: Promise) {
    reactContext.runOnUiQueueThread {
      try {
        // Any earlier playback is stopped first, so at most one player exists.
        stopPlayInternal()
        val next = MediaPlayer()
        player = next
        val uri = Uri.parse(uriString)
        if (uri.scheme == "file") {
          next.setDataSource(checkNotNull(uri.path))
        } else {
          val map = mutableMapOf<String, String>()
          // Headers apply only to non-file URIs. A null header value is sent as an empty string.
          headers?.keySetIterator()?.let { iterator ->
            while (iterator.hasNextKey()) {
              val key = iterator.nextKey()
              map[key] = headers.getString(key).orEmpty()
            }
          }
          next.setDataSource(reactContext, uri, map)
        }
        next.setOnPreparedListener { next.start(); promise.resolve(true) }
        // The player is released as soon as playback finishes.
        next.setOnCompletionListener { stopPlayInternal() }
        next.setOnErrorListener { _, _, _ ->
          promise.reject("E_PLAY", "音频播放失败")
          stopPlayInternal()
          // Returning true marks the error as handled, so the completion listener is not called as
          // well.
          true
        }
        next.prepareAsync()
      } catch (error: Exception) {
        stopPlayInternal()
        promise.reject("E_PLAY", error.message ?: "音频播放失败", error)
      }
    }
  }

  @ReactMethod
  fun stopPlay(promise: Promise) {
    reactContext.runOnUiQueueThread {
      stopPlayInternal()
      promise.resolve(true)
    }
  }

  private fun stopPlayInternal() {
    // Each call is guarded so a player in a bad state is still released and cleared.
    try { player?.stop() } catch (_: Exception) {}
    try { player?.release() } catch (_: Exception) {}
    player = null
  }

  @ReactMethod
  fun getAmplitude(promise: Promise) {
    try {
      // maxAmplitude is the peak since the previous call, so polling gives per-interval peaks. The
      // result is 0 when no recording is active.
      promise.resolve(if (active && recorder != null) recorder!!.maxAmplitude else 0)
    } catch (_: Exception) {
      promise.resolve(0)
    }
  }

  override fun invalidate() {
    // Teardown is queued on the UI queue thread, and super.invalidate runs without waiting for it.
    reactContext.runOnUiQueueThread { stopStreamInternal(); stopPlayInternal(); release() }
    super.invalidate()
  }

  private fun release() {
    // Shared by start's failure path, stop, cancel and invalidate. It clears active first and
    // never touches file.
    active = false
    try {
      recorder?.release()
    } catch (_: Exception) {
    }
    recorder = null
  }
}
