/*
 * Plays the live player against a local HLS server and follows what the app reports to the page by
 * polling the last evaluated JavaScript, while stepping the main looper and giving the player's
 * own threads real time to run. The tests cover the channel playlist, mute, stop and retry on an
 * unreachable stream, the keep-screen-on flag, the player's placement over the page,
 * picture-in-picture, the back key and what happens when the activity is hidden. LiveTV's player
 * outlives each test, and only the App rule's service teardown releases it.
 */
package com.norvotro.mobile

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.InsetsController
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.FrameLayout
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val a = App()

    /** A live HLS stream on 127.0.0.1: a playlist of three 2 s segments of ADTS (AAC) frames. */
    private fun stream(): String {
        // Each of the 86 repeats writes a 7-byte header and then this 6-byte frame, so n, the
        // whole frame's length, is 13.
        val frame = byteArrayOf(0x21, 0x10, 0x04, 0x60, 0x8C.toByte(), 0x1C)
        val n = 7 + frame.size
        val segment = ByteArrayOutputStream().apply {
            repeat(86) {
                // n is spread over three header bytes: 13 shr 11 is 0, 13 shr 3 is 1, and 13 and 7
                // is 5, shifted into the top three bits, so that byte is 0xBF.
                write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (n shr 11)).toByte(),
                    (n shr 3).toByte(), ((n and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()))
                write(frame)
            }
        }.toByteArray()
        // Lists 0.aac, 1.aac and 2.aac at 2.0 s each; with no #EXT-X-ENDLIST tag, HLS treats the
        // playlist as live.
        val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            (0..2).joinToString("") { "#EXTINF:2.0,\n$it.aac\n" }
        // Any path ending in .m3u8 gets the playlist, and every other path gets the same segment
        // bytes.
        return a.serve { ex ->
            val body = if (ex.requestURI.path.endsWith(".m3u8")) playlist.toByteArray() else segment
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        } + "/live.m3u8"
    }

    /**
     * Binds a free port and closes it at once, so the URL points at a port that nothing listens
     * on.
     */
    private fun unreachable() =
        "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }}/live.m3u8"

    /** Runs the looper's clock on in small steps until the page hears [what]. */
    private fun await(what: String): String {
        // Up to 2000 rounds of 5 ms of looper time plus 5 ms of real sleep: about 10 s of each, so
        // the loader threads can make progress between steps.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            a.js?.let { if (it.contains(what)) return it }
            Thread.sleep(5)
        }
        fail("the page never heard $what; last: ${a.js}")
        // Unreachable, since fail throws; Kotlin still needs a String here.
        return ""
    }

    /**
     * Read afresh on each use, so every assert sees the window's current flags.
     */
    private val flags get() = a.activity.window.attributes.flags
    private val player get() = LiveTV.player!!

    /**
     * Builds the JSON the page sends: news and sport give
     * [{"id":"news","name":"NEWS","url":…},{"id":"sport","name":"SPORT","url":…}].
     */
    private fun channels(vararg ids: String, url: String) = a.call("liveChannels",
        ids.joinToString(",", "[", "]") { """{"id":"$it","name":"${it.uppercase()}","url":"$url"}""" })

    /** Job 7, and job 6 while live TV plays. */
    @Test fun liveTv() {
        val url = stream()
        channels("news", "sport", url = url)
        val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }
        assertEquals(listOf("news", "sport"), items.map { it.mediaId })
        assertEquals(listOf("NEWS", "SPORT"), items.map { it.mediaMetadata.title.toString() })
        // The URL ends in .m3u8, and the item is expected to carry the HLS MIME type.
        assertEquals(MimeTypes.APPLICATION_M3U8, items[0].localConfiguration!!.mimeType)

        a.call("livePlay", "sport", true)
        // The status arrives as a call of native(...) with a JSON argument, so the text between
        // "native(" and the closing parenthesis is parsed.
        val ready = JSONObject(await("\"state\":\"ready\"").substringAfter("native(").removeSuffix(")"))
        assertEquals("sport", ready.getString("id"))
        assertTrue(ready.getBoolean("muted") && !ready.getBoolean("stopped"))
        // A real WebView calls the bridge on a thread of its own.
        val state = Executors.newSingleThreadExecutor().submit(Callable { a.bridge("liveState") })
        while (!state.isDone) a.idle()
        assertEquals("sport", JSONObject(state.get() as String).getString("id"))
        assertTrue(flags and FLAG_KEEP_SCREEN_ON != 0)

        // The same list leaves the playlist alone; a new one keeps the channel that plays.
        channels("news", "sport", url = url)
        // assertSame shows that an identical list left the very same item objects in the playlist.
        assertSame(items[1], player.currentMediaItem)
        channels("sport", "music", "news", url = url)
        // In the new order sport is first, and the current item is expected to be sport at index
        // 0, not whatever now sits at its old index 1.
        assertEquals("sport" to 0, player.currentMediaItem!!.mediaId to player.currentMediaItemIndex)
        // A list that isn't one, or an entry without its url, leaves the playlist as it was.
        for (bad in listOf("{", """[{"id":"x","name":"X"}]""")) a.call("liveChannels", bad)
        // Still 3, the count from the last valid list of sport, music and news.
        assertEquals(3, player.mediaItemCount)

        a.call("liveMute", false)
        assertTrue(a.js!!.contains("\"muted\":false"))
        a.call("liveStop")
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertTrue(a.js!!.contains("\"state\":\"idle\"") && a.js!!.contains("\"stopped\":true"))
        assertEquals(0, flags and FLAG_KEEP_SCREEN_ON)

        // weather is not in the playlist, and the player is expected not to be set to play.
        a.call("livePlay", "weather", false)
        assertFalse(player.playWhenReady)
    }

    /** Job 7: an unreachable stream is shown and prepared again after 5 s; liveStop ends the retries. */
    @Test fun streamUnreachable() {
        channels("news", url = unreachable())
        a.call("livePlay", "news", false)
        // The text includes a middle dot and a typographic apostrophe, so it must match exactly.
        assertTrue(await("trying again").contains("\"error\":\"Can’t reach the stream · trying again\""))
        val looper = shadowOf(Looper.getMainLooper())
        // At 4900 ms the player is still idle; the 100 ms that follow reach the 5 s retry, and it
        // is prepared again.
        looper.idleFor(Duration.ofMillis(4900))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        looper.idleFor(Duration.ofMillis(100))
        assertNotEquals(Player.STATE_IDLE, player.playbackState)

        // Waits until the retry has failed and another is pending, then shows that liveStop
        // cancels it: 6 s later the player is still idle.
        await("trying again")
        a.call("liveStop")
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    /**
     * requestedVisibleTypes is a bit mask, so the bars count as shown if either bit is set.
     */
    private fun barsShown() = (a.activity.window.insetsController as InsetsController).requestedVisibleTypes and
        (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) != 0

    /** Job 6. */
    @Test fun keepScreenOn() {
        a.call("keepScreenOn", true)
        assertTrue(flags and FLAG_KEEP_SCREEN_ON != 0)
        a.call("keepScreenOn", false)
        assertEquals(0, flags and FLAG_KEEP_SCREEN_ON)
        // A YouTube video playing in the page sets the same flag.
        a.call("liveYouTube", true)
        assertTrue(flags and FLAG_KEEP_SCREEN_ON != 0)
        a.call("liveYouTube", false)
        assertEquals(0, flags and FLAG_KEEP_SCREEN_ON)
    }

    /** Job 8, at a density of 2. */
    @Config(qualifiers = "xhdpi")
    @Test fun place() {
        // The later asserts read this object after each call, so they expect the app to change
        // these params in place.
        val lp = a.video.layoutParams as FrameLayout.LayoutParams
        // At a density of 2, the page's 10, 20, 160, 90 become margins of 20 and 40 and a size of
        // 320 by 180 pixels.
        a.call("liveRect", 10.0, 20.0, 160.0, 90.0)
        assertEquals(View.VISIBLE, a.video.visibility)
        assertEquals(listOf(20, 40, 320, 180), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))

        // A touch on the player reaches the page at the same place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        var touched: Pair<Float, Float>? = null
        a.web.setOnTouchListener { _, e -> touched = e.x to e.y; true }
        // A touch at 5,6 on the player is expected to reach the page at 25,46, shifted by the 20
        // and 40 pixel margins.
        a.video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 6f, 0))
        assertEquals(25f to 46f, touched)

        a.call("liveFull", true)
        // -1 is MATCH_PARENT, so in full screen the player covers the whole frame.
        assertEquals(listOf(0, 0, -1, -1), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.activity.requestedOrientation)
        assertEquals(false, barsShown())
        a.call("liveFull", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.activity.requestedOrientation)
        // Leaving full screen brings back the last rect, 320 pixels wide.
        assertEquals(320, lp.width)
        assertEquals(true, barsShown())

        // A rect of zero size hides the player.
        a.call("liveRect", 0.0, 0.0, 0.0, 0.0)
        assertEquals(View.GONE, a.video.visibility)
    }

    /** The system's back gesture, with the page's answer to MPMBack(). */
    private fun back(answer: String) {
        // Back is expected to ask the page with MPMBack(); the answer is then handed to the
        // callback of that evaluation.
        a.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.js!!.contains("MPMBack()"))
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }

    /** Whether leaving the app enters PiP: from Android 12 on the system does it, as the activity's params say. */
    private fun autoEnter() = (MainActivity::class.java.getDeclaredMethod("pipParams").apply { isAccessible = true }
        .invoke(a.activity) as PictureInPictureParams).isAutoEnterEnabled

    /** Job 9. */
    @Test fun pictureInPicture() {
        // Nothing plays yet, so back with the page answering false enters no PiP.
        a.call("liveSettings", false, true)
        back("false") // nothing plays
        assertFalse(a.activity.isInPictureInPictureMode || autoEnter())
        a.call("liveYouTube", true)
        // While YouTube plays but the second flag is false, leaving still enters no PiP.
        a.call("liveSettings", false, false)
        back("false")
        assertFalse(a.activity.isInPictureInPictureMode || autoEnter())

        a.call("liveSettings", false, true)
        assertTrue(autoEnter())
        back("false")
        // With the flag set and YouTube playing, back with the answer false enters PiP.
        assertTrue(a.activity.isInPictureInPictureMode)
        // The test announces the mode change itself, and the app is expected to tell the page with
        // MPMLive.pip(true).
        a.activity.onPictureInPictureModeChanged(true, a.activity.resources.configuration)
        assertEquals("window.MPMLive&&MPMLive.pip(true)", a.js)
        val lp = a.video.layoutParams
        // In PiP the player is expected to be shown at MATCH_PARENT in both directions.
        assertEquals(listOf(View.VISIBLE, -1, -1), listOf(a.video.visibility, lp.width, lp.height))
    }

    /** Job 10: the page's answer decides; else, with no PiP, the task moves to the back. */
    @Test fun backKey() {
        // true: the page handled back, and the task stays.
        back("true")
        assertFalse(shadowOf(a.activity).isTaskMovedToBack)
        back("false")
        // false with nothing playing: the task is moved to the back.
        assertTrue(shadowOf(a.activity).isTaskMovedToBack)
    }

    /** Job 11. */
    @Test fun visible() {
        channels("news", url = unreachable())
        a.call("livePlay", "news", true)
        // With the App rule's defaults, stopping the activity is expected to stop the player.
        a.controller.pause().stop()
        assertTrue(a.js!!.contains("\"stopped\":true"))

        a.controller.restart().resume()
        assertEquals("window.MPMApp&&MPMApp.visible(true)", a.js)
        // With the first flag set, stopping only tells the page it is hidden, and the player keeps
        // playing.
        a.call("liveSettings", true, true)
        a.call("livePlay", "news", true)
        a.controller.pause().stop()
        assertEquals("window.MPMApp&&MPMApp.visible(false)", a.js)
        assertTrue(player.playWhenReady)

        // Closing the PiP window stops the app in PiP, then leaves PiP.
        a.controller.restart().resume()
        a.call("liveSettings", false, true)
        // Stopping while in PiP is expected to keep playing.
        a.activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        a.controller.pause().stop()
        assertTrue(player.playWhenReady)
        // The shadow's field is cleared by hand, so the activity is stopped and out of PiP, as
        // after the PiP window is closed; playback is then expected to stop.
        ReflectionHelpers.setField(shadowOf(a.activity), "isInPictureInPictureMode", false)
        a.activity.onPictureInPictureModeChanged(false, a.activity.resources.configuration)
        assertTrue(a.js!!.contains("\"stopped\":true"))
    }
}
