package com.norvotro.mobile

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app as Android does: LiveService bound for the activity's MediaController, MainActivity from the
 * launcher's intent. After each test its servers stop and the service ends, which releases LiveTV's player: it
 * lives as long as the process, and so across tests.
 */
class App : ExternalResource() {
    val app = RuntimeEnvironment.getApplication()
    lateinit var service: ServiceController<LiveService>
    lateinit var controller: ActivityController<MainActivity>
    private val servers = mutableListOf<HttpServer>()

    public override fun before() {
        LiveTV.background = false
        LiveTV.pip = true
        service = Robolectric.buildService(LiveService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LiveService::class.java), service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        controller = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
        idle()
    }

    override fun after() {
        service.destroy()
        servers.forEach { it.stop(0) }
    }

    /** Serves [handler] on 127.0.0.1 until the test ends, and gives its address. */
    fun serve(handler: HttpHandler): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/", handler)
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    val activity: MainActivity get() = controller.get()
    private val frame get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val web get() = frame.getChildAt(0) as WebView
    val video get() = frame.getChildAt(1) as PlayerView
    /** What the app last evaluated into the page. */
    val js: String? get() = shadowOf(web).lastEvaluatedJavascript

    /** Calls the bridge as the page does; call() then runs what that posted to the main looper. */
    fun bridge(name: String, vararg args: Any): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("TVMDAndroid")
        return bridge.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .invoke(bridge, *args)
    }

    fun call(name: String, vararg args: Any): Any? = bridge(name, *args).also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
