/*
 * Checks the app as it first starts, with the page loaded from the assets, a player view over it
 * holding LiveTV's player, and the activity's MediaController connected to LiveService. It then
 * checks that recreating the activity restores the page's history instead of loading it again, and
 * that ending the service releases the player.
 */
package com.norvotro.mobile

import androidx.media3.session.MediaController
import androidx.media3.ui.R as UiR
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val a = App()

    /** Job 1; also the README's start command, which prints what came up. */
    @Test fun start() {
        // The printed lines are the start command's output; they are kept ahead of the asserts, so
        // they appear even if one fails.
        println("page: " + shadowOf(a.web).lastLoadedUrl)
        println("player: " + a.video.javaClass.name + " over the page, holding " + a.video.player)
        println("config(): " + a.call("config"))
        assertEquals("file:///android_asset/www/index.html", shadowOf(a.web).lastLoadedUrl)
        assertNotNull(a.video.findViewById(UiR.id.exo_content_frame))
        assertSame(LiveTV.player, a.video.player)
        // controller is private, and reflection reads its ListenableFuture; done and connected
        // means the bind set up by the App rule reached LiveService.
        val field = MainActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
        val future = field.get(a.activity) as ListenableFuture<*>
        assertTrue(future.isDone && (future.get() as MediaController).isConnected)

        // A recreation restores where the page was instead of loading it again.
        val here = "file:///android_asset/www/index.html#/live"
        // Gives the WebView a history entry, which the recreated activity is expected to restore
        // as its last loaded URL.
        shadowOf(a.web).pushEntryToHistory(here)
        a.controller.recreate()
        a.idle()
        assertEquals(here, shadowOf(a.web).lastLoadedUrl)
    }

    /** Job 12: LiveService serves LiveTV's player, and releases it when it ends. */
    @Test fun backgroundPlayback() {
        val player = LiveTV.player!!
        // single() also asserts that the service holds exactly one session.
        assertSame(player, a.service.get().sessions.single().player)
        a.service.destroy()
        assertTrue(player.isReleased)
        // The release also clears the shared reference, so LiveTV.player is null afterwards.
        assertNull(LiveTV.player)
    }
}
