/*
 * Hosts a bundled web page in a WebView and lays a native video player over a rectangle that the
 * page reports, so the page drives live playback through a JavaScript bridge. The page calls
 * Bridge methods on a WebView background thread, and each one moves to the UI thread to update the
 * shared fields slot, full, youTubePlaying and userKeepAwake. It then re-runs placeVideo,
 * updatePip or updateKeepAwake. Playback state flows back from LiveTV through its listener into
 * the page via js(). Lifecycle callbacks tell the page when it becomes visible or hidden, and
 * picture-in-picture delays the hidden signal until the PiP window is closed.
 */
package com.norvotro.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView

import com.google.common.util.concurrent.ListenableFuture

import java.util.Locale
import java.util.concurrent.FutureTask

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var video: PlayerView
    private lateinit var frame: FrameLayout

    /**
     * Pending connection to the LiveService media session, released in onDestroy.
     */
    private var controller: ListenableFuture<MediaController>? = null
    /**
     * Created in onCreate and closed in onDestroy; appUpdate does nothing while it is null.
     */
    private var updater: Updater? = null

    /**
     * Keep-awake request from the page, combined with both playback flags in updateKeepAwake.
     */
    private var userKeepAwake = false
    /**
     * Set by the page while its embedded iframe plays; it counts as playing for PiP and
     * keep-awake, and livePlay clears it.
     */
    private var youTubePlaying = false
    /**
     * True while the player fills the screen; the insets listener then drops all padding.
     */
    private var full = false
    /**
     * The page's player slot in physical pixels, relative to the WebView; an empty rect hides the
     * player outside PiP.
     */
    private var slot = Rect()

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with transparent bars is set before super.onCreate; the insets listener
        // below pads the frame instead.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // Remote debugging of the WebView stays off.
        WebView.setWebContentsDebuggingEnabled(false)

        web = WebView(this).apply {
            setBackgroundColor(BACKGROUND)
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            configure(settings)
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    // Only the file name of the source is logged, and returning true marks the
                    // message as handled.
                    val source = m.sourceId().substringAfterLast('/')
                    Log.d(TAG, "${m.messageLevel()} $source:${m.lineNumber()} ${m.message()}")
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    // Subframe navigations, such as embedded iframes, always load inside the
                    // WebView.
                    if (!r.isForMainFrame) return false
                    val url = r.url
                    // Pages of the local bundle stay in the WebView; any other main-frame scheme
                    // goes to openExternal.
                    if (url.scheme == "file") return false
                    openExternal(url) // links leave the app; our screens stay inside
                    return true
                }
            }
            // Exposes Bridge to page scripts as window.TVMDAndroid.
            addJavascriptInterface(Bridge(), "TVMDAndroid")
        }

        // Inflated without a parent; the frame adds it with zero size, so it shows nothing until
        // placeVideo sizes it.
        video = layoutInflater.inflate(R.layout.live_player, null) as PlayerView
        // Touches on the player are passed through to the page beneath it.
        video.setOnTouchListener { v, event ->
            val copy = MotionEvent.obtain(event)
            // Event coordinates are relative to the player, and adding its offset from the WebView
            // turns them into WebView coordinates: a touch at x 10 in a player whose left is 40
            // reaches the page at x 50. The copy is recycled because the original event still
            // belongs to the caller.
            copy.offsetLocation((v.left - web.left).toFloat(), (v.top - web.top).toFloat())
            web.dispatchTouchEvent(copy)
            copy.recycle()
            true
        }

        // The player sits above the WebView, and both are laid out inside the frame's padding, so
        // the player's margins line up with page coordinates.
        frame = FrameLayout(this).apply {
            setBackgroundColor(BACKGROUND)
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(video, FrameLayout.LayoutParams(0, 0))
        }
        // Pads the frame by the system bars, the cutout and the keyboard, taking whichever bottom
        // is larger, so the page never lies under them; fullscreen and PiP use the whole window.
        // Returning CONSUMED stops the insets from reaching the children.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, insets ->
            if (full || isInPictureInPictureMode) {
                v.setPadding(0, 0, 0, 0)
            } else {
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            }
            WindowInsetsCompat.CONSUMED
        }
        setContentView(frame)

        // Back is offered to the page first. evaluateJavascript reports the result as JSON text,
        // so only the string true counts as handled. Otherwise the app shrinks into PiP when
        // allowed, or moves to the background instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                web.evaluateJavascript(
                    "(function(){try{return !!(window.MPMBack&&window.MPMBack())}catch(e){return false}})()"
                ) { handled ->
                    if (handled == "true") return@evaluateJavascript
                    if (canPip()) enterPip() else moveTaskToBack(true)
                }
            }
        })

        // The shared LiveTV player is attached here and detached in onDestroy.
        video.player = LiveTV.get(this)
        // State is written straight into the script text. PiP params and keep-awake are then
        // recomputed, since both depend on LiveTV.playing.
        LiveTV.listener = { state ->
            js("window.MPMLive&&MPMLive.native($state)")
            updatePip()
            updateKeepAwake()
        }

        controller = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, LiveService::class.java))
        ).buildAsync()

        updater = Updater(this)

        // A fresh start loads the bundled page; a recreation restores the WebView history saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) web.loadUrl(START_PAGE) else web.restoreState(savedInstanceState)
    }

    @Suppress("SetJavaScriptEnabled")
    private fun configure(s: WebSettings) {
        // Scripts and DOM storage are needed by the page; the asset URL still loads with file
        // access off.
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = false
        // The page is a local bundle; it reaches its remote server through CORS, not file: access.
        s.allowFileAccessFromFileURLs = false
        s.allowUniversalAccessFromFileURLs = false
        // Lets the page start media without a tap; textZoom 100 keeps the system font scale from
        // resizing page text.
        s.mediaPlaybackRequiresUserGesture = false
        s.textZoom = 100
    }

    /**
     * Runs script on the UI thread from any caller, and is skipped if onCreate has not yet built
     * the WebView.
     */
    private fun js(code: String) = runOnUiThread {
        if (::web.isInitialized) web.evaluateJavascript(code, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Reports visibility to the page; the matching hidden call is in left().
        js("window.MPMApp&&MPMApp.visible(true)")
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onPause() {
        // The page keeps running while it shrinks into a PiP window.
        if (!isInPictureInPictureMode) web.onPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Outside PiP, stopping means the user left the app.
        if (!isInPictureInPictureMode) left()
    }

    /**
     * Tells the page it is hidden and stops live playback, unless background play was switched on
     * through liveSettings.
     */
    private fun left() {
        js("window.MPMApp&&MPMApp.visible(false)")
        if (!LiveTV.background) LiveTV.stop()
    }

    override fun onDestroy() {
        // The listener is cleared first so LiveTV no longer calls into this activity; the WebView
        // is detached from the frame before it is destroyed.
        LiveTV.listener = null
        video.player = null
        controller?.let(MediaController::releaseFuture)
        updater?.close()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    // -- the player rides over its slot in the page ---------------------------

    private fun placeVideo() {
        // Hides the player when there is no slot outside PiP. In PiP or fullscreen it fills the
        // window, otherwise it is sized and offset by margins to match slot, and PiP shows it even
        // with an empty slot.
        val lp = video.layoutParams as FrameLayout.LayoutParams
        val pip = isInPictureInPictureMode
        if (slot.isEmpty && !pip) {
            video.visibility = View.GONE
            return
        }
        if (pip || full) {
            lp.width = MATCH_PARENT
            lp.height = MATCH_PARENT
            lp.leftMargin = 0
            lp.topMargin = 0
        } else {
            lp.width = slot.width()
            lp.height = slot.height()
            lp.leftMargin = slot.left
            lp.topMargin = slot.top
        }
        video.layoutParams = lp
        video.visibility = View.VISIBLE
    }

    private fun setFull(on: Boolean) {
        // Repeating the current state returns early, so orientation and bars are not reset.
        if (full == on) return
        full = on
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            // Hidden bars can still be shown briefly by a swipe.
            ic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ic.hide(WindowInsetsCompat.Type.systemBars())
            // Fullscreen is landscape, either way up.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ic.show(WindowInsetsCompat.Type.systemBars())
            // UNSPECIFIED hands the choice of orientation back to the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Re-running the insets listener drops or restores the padding before the player is
        // placed.
        ViewCompat.requestApplyInsets(frame)
        placeVideo()
    }

    // -- picture-in-picture ---------------------------------------------------

    private fun canPip(): Boolean =
        LiveTV.pip && (LiveTV.playing || youTubePlaying) && !isInPictureInPictureMode

    private fun pipParams(): PictureInPictureParams {
        // PiP always uses a 16:9 window.
        val b = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
        if (!slot.isEmpty) {
            // The slot in window coordinates, as the source of the transition.
            val hint = Rect(slot).apply { offset(frame.paddingLeft, frame.paddingTop) }
            b.setSourceRectHint(hint)
        }
        // From Android 12, auto-enter is refreshed each time the params are rebuilt, so it follows
        // canPip; older versions go through onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(canPip()) // leaving by gesture also enters PiP
            b.setSeamlessResizeEnabled(true)
        }
        return b.build()
    }

    private fun updatePip() {
        // Any exception is swallowed, which leaves the earlier params in place.
        try {
            setPictureInPictureParams(pipParams())
        } catch (_: Exception) {
        }
    }

    private fun enterPip() {
        // If PiP cannot be entered, the app still leaves the screen, as back does.
        try {
            enterPictureInPictureMode(pipParams())
        } catch (_: Exception) {
            moveTaskToBack(true)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Android 12 and later enter PiP through auto-enter, so this manual path runs only below
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && canPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Padding and player placement are redone for the new window, and the page is told the
        // mode.
        ViewCompat.requestApplyInsets(frame)
        placeVideo()
        js("window.MPMLive&&MPMLive.pip($isInPictureInPictureMode)")
        // PiP was closed back to the app: left() was deferred while it ran.
        if (!isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.CREATED) left()
    }

    // -- keeping the screen on ------------------------------------------------

    private fun updateKeepAwake() {
        // The screen stays on if any of the three sources wants it, and the flag is cleared when
        // none does.
        if (userKeepAwake || LiveTV.playing || youTubePlaying) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun openExternal(uri: Uri) {
        try {
            // NEW_TASK opens the link in its own task; when no app can handle it, a toast appears
            // instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show()
        }
    }

    // -- the bridge: exactly what the page asks for, nothing more -----------

    private inner class Bridge {

        /**
         * Returns a fixed JSON settings object for the page; only the Android release is read at
         * runtime.
         */
        @JavascriptInterface
        fun config(): String = JSONObject()
            .put("appName", "MarketProMobile")
            .put("file", "MarketProMobile")
            .put("idPrefix", "MOB-")
            .put("server", "https://mpm-server.example")
            .put("versionName", "0.2.1")
            .put("versionCode", 4)
            .put("android", Build.VERSION.RELEASE)
            .put("debug", false)
            .put("live", true)
            .toString()

        // The platform's Android ID, lower-cased.
        @JavascriptInterface
        fun deviceId(): String =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?.lowercase(Locale.ROOT)
                ?: ""

        // Manufacturer and model, without naming the manufacturer twice.
        @JavascriptInterface
        fun model(): String {
            // The maker gets an upper-case first letter; a model that already starts with the
            // maker, ignoring case, is returned alone.
            val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
            return if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
            else "$maker ${Build.MODEL}"
        }

        @JavascriptInterface
        fun copy(text: String) {
            // Bridge calls arrive on a background thread, so the clipboard and toast work is
            // posted to the UI thread.
            runOnUiThread {
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("MarketProMobile", text))
                // Android 13 confirms every copy by itself - a second toast
                // would only double the message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(this@MainActivity, "Copied", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun share(text: String) {
            runOnUiThread {
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                // A chooser with no title lets the user pick the target app each time.
                startActivity(Intent.createChooser(intent, null))
            }
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            val uri = url.toUri()
            // Only http and https links leave the app; anything else is dropped without a message.
            if (uri.scheme != "https" && uri.scheme != "http") return
            runOnUiThread { openExternal(uri) }
        }

        @JavascriptInterface
        fun toast(text: String) {
            runOnUiThread { Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show() }
        }

        @JavascriptInterface
        fun keepScreenOn(on: Boolean) {
            // Stored and applied on the UI thread, where updateKeepAwake also reads the playback
            // flags.
            runOnUiThread {
                userKeepAwake = on
                updateKeepAwake()
            }
        }

        @JavascriptInterface
        fun liveChannels(json: String) {
            runOnUiThread {
                // A malformed list is ignored: the channels stay as they were.
                try {
                    // The full list is built before setChannels, so one entry missing id, name or
                    // url throws and drops the whole update. A missing logo becomes an empty
                    // string.
                    val arr = JSONArray(json)
                    val list = (0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        LiveTV.Channel(o.getString("id"), o.getString("name"), o.getString("url"), o.optString("logo"))
                    }
                    LiveTV.setChannels(this@MainActivity, list, "MarketProMobile")
                } catch (_: JSONException) {
                }
            }
        }

        @JavascriptInterface
        fun livePlay(id: String, muted: Boolean) {
            runOnUiThread {
                // The native player takes over from any iframe playback.
                youTubePlaying = false
                LiveTV.mute(muted) // before the item exists, not after
                LiveTV.play(this@MainActivity, id)
            }
        }

        @JavascriptInterface
        fun liveStop() = runOnUiThread { LiveTV.stop() }

        @JavascriptInterface
        fun liveMute(muted: Boolean) = runOnUiThread { LiveTV.mute(muted) }

        /**
         * The bridge thread blocks on get() while the state is read on the UI thread, so the page
         * receives a synchronous string.
         */
        @JavascriptInterface
        fun liveState(): String = FutureTask { LiveTV.state().toString() }.also { runOnUiThread(it) }.get()

        // Where the HTML slot is, in CSS pixels. An empty rect hides the player.
        @JavascriptInterface
        fun liveRect(x: Double, y: Double, w: Double, h: Double) {
            runOnUiThread {
                // Converts CSS pixels to physical ones, and right and bottom come from rounding
                // x+w and y+h so the edges stay aligned. With density 2.75, (0, 56, 360, 202.5)
                // gives Rect(0, 154, 990, 711).
                val d = resources.displayMetrics.density
                slot = if (w <= 0 || h <= 0) Rect()
                else Rect(
                    (x * d).roundToInt(),
                    (y * d).roundToInt(),
                    ((x + w) * d).roundToInt(),
                    ((y + h) * d).roundToInt(),
                )
                placeVideo()
                // PiP params are refreshed so the source hint follows the new slot.
                updatePip()
            }
        }

        /**
         * Fullscreen switching goes through setFull on the UI thread.
         */
        @JavascriptInterface
        fun liveFull(on: Boolean) = runOnUiThread { setFull(on) }

        // While a YouTube iframe plays, the WebView is the one playing - the
        // screen must stay awake and PiP must keep working for it.
        @JavascriptInterface
        fun liveYouTube(playing: Boolean) {
            runOnUiThread {
                youTubePlaying = playing
                updatePip()
                updateKeepAwake()
            }
        }

        @JavascriptInterface
        fun liveSettings(background: Boolean, pip: Boolean) {
            runOnUiThread {
                // These flags decide whether left() stops playback and whether canPip allows PiP.
                LiveTV.background = background
                LiveTV.pip = pip
                updatePip()
            }
        }

        @JavascriptInterface
        fun requestNotifications() = runOnUiThread {
            // Notification permission is requested only on Android 13 and later, where it is a
            // runtime permission, and only if it is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1
                )
            }
        }

        @JavascriptInterface
        fun appUpdate(url: String, versionCode: Int, sha256: String) {
            runOnUiThread {
                // Each status from the install is quoted into a JavaScript string literal before
                // it is passed to the page.
                updater?.install(url, versionCode, sha256) { status ->
                    js("window.MPMApp&&MPMApp.updateStatus(${JSONObject.quote(status)})")
                }
            }
        }
    }

    companion object {
        /**
         * Loaded from the app's assets, which is why file URLs are kept inside the WebView.
         */
        private const val START_PAGE = "file:///android_asset/www/index.html"

        private const val TAG = "MPM"

        // Background of the WebView and its frame, shown before the first paint.
        private val BACKGROUND: Int = "#0B1118".toColorInt()
    }
}
