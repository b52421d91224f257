/*
 * Keeps one shared ExoPlayer, built lazily by get, that holds every channel as a playlist item, so
 * choosing a channel seeks to its index instead of loading new media. setChannels replaces the
 * playlist, play seeks and starts, and stop halts playback. play, stop, mute and every player
 * event send a fresh JSON snapshot from state() to listener. The stopped flag and error text live
 * beside the player. A stream error schedules one retry on the main looper five seconds later.
 * release drops the player and the list, so the next get builds a new one.
 */
package com.norvotro.mobile

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject

/**
 * A small channel player: the channel list becomes one ExoPlayer playlist, so
 * switching channels is a seek within it.
 */
object LiveTV {
    data class Channel(val id: String, val name: String, val url: String, val logo: String)

    var player: ExoPlayer? = null
        private set
    var channels: List<Channel> = emptyList()
        private set
    var background = false
    var pip = true
    private val main = Handler(Looper.getMainLooper())
    var listener: ((JSONObject) -> Unit)? = null

    /**
     * Becomes false once play runs or playWhenReady is seen, and only stop sets it back to true.
     */
    private var stopped = true // until the page first plays something
    private var error = ""
    /**
     * Re-prepares only if playback is still wanted and the player has fallen to idle, so a stop
     * during the delay turns the retry into a no-op.
     */
    private val retry = Runnable {
        val p = player ?: return@Runnable
        if (p.playWhenReady && p.playbackState == Player.STATE_IDLE) p.prepare()
    }

    fun get(context: Context): ExoPlayer {
        player?.let { return it }
        val p = ExoPlayer.Builder(context.applicationContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Lets playback move past the last channel and wrap to the first.
        p.repeatMode = Player.REPEAT_MODE_ALL
        p.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Clears the error once any stream reaches ready, so the message lasts only until
                // recovery.
                if (player.playbackState == Player.STATE_READY) error = ""
                if (player.playWhenReady) stopped = false
                tell()
            }
            override fun onPlayerError(e: PlaybackException) {
                // Falling behind the live window is handled by jumping to the live edge and
                // re-preparing, with no error text and no delayed retry.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    p.seekToDefaultPosition(); p.prepare(); return
                }
                error = "Can’t reach the stream · trying again"
                // Removing first keeps at most one retry pending, so repeated errors restart the
                // 5000 ms wait instead of stacking retries.
                main.removeCallbacks(retry); main.postDelayed(retry, 5000)
                tell()
            }
        })
        player = p
        return p
    }

    fun setChannels(context: Context, list: List<Channel>, appName: String) {
        // Data-class equality means an identical list skips the rebuild, and playback is not
        // interrupted.
        if (list == channels) return
        channels = list
        val p = get(context)
        val playingId = p.currentMediaItem?.mediaId
        val items = list.map { c ->
            MediaItem.Builder()
                .setUri(c.url)
                .setMediaId(c.id)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(c.name)
                        .setArtist(appName)
                        .setStation(c.name)
                        .setArtworkUri(if (c.logo.isNotEmpty()) Uri.parse(c.logo) else null)
                        .setIsPlayable(true)
                        .build(),
                )
                .build()
        }
        // If channel b was playing and the new list is [a, b, c], keep is 1 and b restarts at its
        // default position; if b is gone or the player is idle, the list is swapped in unprepared.
        val keep = list.indexOfFirst { it.id == playingId }
        if (keep >= 0 && p.playbackState != Player.STATE_IDLE) {
            p.setMediaItems(items, keep, C.TIME_UNSET)
            p.prepare()
        } else {
            p.setMediaItems(items, false)
        }
    }

    /** Switch to (and start, if needed) a channel by id. */
    fun play(context: Context, id: String) {
        val p = get(context)
        val i = channels.indexOfFirst { it.id == id }
        // An unknown id changes nothing and reports nothing.
        if (i < 0) return
        main.removeCallbacks(retry)
        error = ""
        stopped = false
        // Seeks only when another channel is current or the player is idle or ended; otherwise
        // only playWhenReady is set.
        if (p.currentMediaItemIndex != i || p.playbackState == Player.STATE_IDLE ||
            p.playbackState == Player.STATE_ENDED) {
            p.seekTo(i, C.TIME_UNSET)
            p.prepare()
        }
        p.playWhenReady = true
        tell()
    }

    fun stop() {
        main.removeCallbacks(retry)
        stopped = true
        // The playlist stays loaded, so a later play can seek without calling setChannels again.
        player?.let { it.playWhenReady = false; it.stop() }
        error = ""; tell()
    }

    fun mute(on: Boolean) { player?.volume = if (on) 0f else 1f; tell() }

    /**
     * True while buffering as well, unlike isPlaying; state() reports it as "want".
     */
    val playing: Boolean get() = player?.let { it.playWhenReady && it.playbackState != Player.STATE_IDLE } ?: false

    fun state(): JSONObject {
        val p = player
        return JSONObject()
            .put("id", p?.currentMediaItem?.mediaId ?: "")
            .put("state", when (p?.playbackState) {
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            })
            .put("playing", p?.isPlaying ?: false)
            .put("want", playing)
            .put("stopped", stopped)
            .put("muted", (p?.volume ?: 1f) == 0f)
            .put("error", error)
    }

    private fun tell() { listener?.invoke(state()) }

    fun release() {
        main.removeCallbacks(retry)
        player?.release()
        player = null
        // Emptying the list stops the equality check in setChannels from skipping the same list on
        // a new player.
        channels = emptyList()
    }
}
