/*
 * Tests the recorder module: permission and state refusals around a file recording, what stop
 * reports and what cancel deletes, a PCM stream fed by a shadow audio source, and playback and
 * removal by URI. The file the recorder would fill is reached through JsSide.recording and written
 * by hand.
 */
package com.zenrabex.assistant

import android.Manifest
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RecorderTest {
    private val js = JsSide()

    /**
     * Set by the reader thread around each read and checked by the test thread, hence volatile.
     */
    @Volatile private var reading = false

    private fun allowMicrophone() = shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun recordsAFile() {
        assertEquals("reject" to "E_PERMISSION", js.call("LaizRecorder", "start")())
        allowMicrophone()
        assertEquals("reject" to "E_NOT_RECORDING", js.call("LaizRecorder", "stop")())
        // Before any recording the amplitude is 0.
        assertEquals("resolve" to 0, js.call("LaizRecorder", "getAmplitude")())
        assertEquals("resolve" to true, js.call("LaizRecorder", "start")())
        assertEquals("reject" to "E_BUSY", js.call("LaizRecorder", "start")())
        val file = js.recording()!!
        file.writeBytes(ByteArray(10))
        val (outcome, map) = js.call("LaizRecorder", "stop")()!!
        assertEquals("resolve", outcome)
        map as ReadableMap
        assertEquals(
            listOf(Uri.fromFile(file).toString(), file.name, "audio/mp4", 10.0),
            listOf(map.getString("uri"), map.getString("name"), map.getString("type"), map.getDouble("size")),
        )
        // Cancel after stop resolves true and keeps the finished file.
        assertEquals("resolve" to true, js.call("LaizRecorder", "cancel")())
        assertTrue(file.exists())
    }

    @Test
    fun emptyOrCancelledRecordingLeavesNoFile() {
        allowMicrophone()
        js.call("LaizRecorder", "start")
        val empty = js.recording()!!.apply { createNewFile() }
        // A zero-length file is rejected as E_EMPTY and deleted.
        assertEquals("reject" to "E_EMPTY", js.call("LaizRecorder", "stop")())
        assertFalse(empty.exists())
        js.call("LaizRecorder", "start")
        val cancelled = js.recording()!!.apply { writeBytes(ByteArray(10)) }
        // Cancelling mid-recording deletes the file.
        assertEquals("resolve" to true, js.call("LaizRecorder", "cancel")())
        assertFalse(cancelled.exists())
    }

    @Test
    fun streamsTheBytesReadUntilStopped() {
        allowMicrophone()
        ShadowAudioRecord.setSource(
            object : ShadowAudioRecord.AudioRecordSource {
                // Each read takes 20 ms and yields the bytes 1, 2, 3.
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    reading = true
                    Thread.sleep(20)
                    byteArrayOf(1, 2, 3).copyInto(audioData, offset)
                    reading = false
                    return 3
                }
            },
        )
        assertEquals("resolve" to true, js.call("LaizRecorder", "startStream")())
        // Waits up to 200 × 10 ms, two seconds, for the first event.
        for (i in 1..200) if (js.events.isEmpty()) Thread.sleep(10)
        assertEquals("resolve" to true, js.call("LaizRecorder", "stopStream")())
        // When stopStream resolves no read is in flight, and no event follows within 50 ms.
        assertFalse(reading)
        val count = js.events.size
        Thread.sleep(50)
        assertEquals(count, js.events.size)
        // Bytes 1, 2, 3 encode to AQID under the event name LaizRecorderPcm.
        assertEquals("LaizRecorderPcm" to Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), js.events.first())
    }

    @Test
    fun playsAndRemovesFiles() {
        val file = File(js.app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(10)) }
        val uri = Uri.fromFile(file).toString()
        // Registers a 1000 ms clip with no preparation delay under the file's path so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals("resolve" to true, js.call("LaizRecorder", "play", uri, null)())
        assertEquals("resolve" to true, js.call("LaizRecorder", "stopPlay")())
        // A missing file rejects with E_PLAY.
        assertEquals("reject" to "E_PLAY", js.call("LaizRecorder", "play", "file:///missing.m4a", null)())

        assertEquals("resolve" to true, js.call("LaizRecorder", "remove", uri)())
        assertFalse(file.exists())
        assertEquals("resolve" to true, js.call("LaizRecorder", "remove", "content://media/1")())
        assertEquals("resolve" to false, js.call("LaizRecorder", "remove", "file:")())
    }
}
