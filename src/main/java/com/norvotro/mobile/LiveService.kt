package com.norvotro.mobile

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Carries the media session of LiveTV's player, so that playback can go on in the background; the
 * activity's MediaController and the system's media notification connect to it.
 */
class LiveService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, LiveTV.get(this)).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.release()
        session = null
        LiveTV.release()
        super.onDestroy()
    }
}
