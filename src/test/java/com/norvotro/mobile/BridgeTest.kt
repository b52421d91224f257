/*
 * Drives the page's bridge through App's reflection helper and checks what each call leaves behind
 * in Robolectric's shadows: the parsed config JSON, the device id and model strings, the
 * clipboard, the activities started, toasts, permission requests and the WebViewClient's
 * navigation decisions. Each test gets a fresh activity and service from the App rule, and each
 * shadow read such as nextStartedActivity consumes what it returns, so the order of the asserts
 * matters.
 */
package com.norvotro.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** What the page asks the app through its bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The rule must be a public property for JUnit to run its before() and after() around every
     * test.
     */
    @get:Rule val a = App()

    /** Job 2. */
    @Test fun asksTheApp() {
        // config answers with a JSON string, so the result is parsed before its fields are read.
        val c = JSONObject(a.call("config") as String)
        // Joining the three fields with slashes lets one assert show all of them, e.g. "0.2.1/4/"
        // followed by the shadow's Build.VERSION.RELEASE.
        assertEquals("0.2.1/4/${Build.VERSION.RELEASE}", "${c["versionName"]}/${c["versionCode"]}/${c["android"]}")
        assertTrue(c.getBoolean("live") && !c.getBoolean("debug"))

        // With no ANDROID_ID stored, deviceId is expected to answer an empty string rather than
        // null.
        Settings.Secure.putString(a.app.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals("", a.call("deviceId"))
        Settings.Secure.putString(a.app.contentResolver, Settings.Secure.ANDROID_ID, "9F8E7D6C5B4A3921")
        // A mixed-case id is expected back in lower case.
        assertEquals("9f8e7d6c5b4a3921", a.call("deviceId"))

        // A model that doesn't begin with the maker gets the maker put in front, capitalised:
        // "google" and "Pixel 8" give "Google Pixel 8".
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 8")
        assertEquals("Google Pixel 8", a.call("model"))
        // A model that already begins with the maker, here in another case, is expected back
        // unchanged, with no maker added.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SAMSUNG-SM-G960")
        assertEquals("SAMSUNG-SM-G960", a.call("model"))
    }

    /** Job 3: on Android 13 and later the system confirms a copy, so the app shows no toast. */
    @Test fun copyAndShare() {
        a.call("copy", "MOB-4711")
        assertEquals("MOB-4711", a.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A count of zero shows that copy raised no toast of its own.
        assertEquals(0, ShadowToast.shownToastCount())

        a.call("share", "Look at this")
        // The share is expected to start a chooser, with the real ACTION_SEND intent carried in
        // its EXTRA_INTENT.
        val chooser = shadowOf(a.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${Intent.ACTION_SEND} text/plain Look at this",
            "${send.action} ${send.type} ${send.getStringExtra(Intent.EXTRA_TEXT)}")
    }

    /**
     * A minimal request for shouldOverrideUrlLoading: only the URL and whether it is for the main
     * frame vary, the rest is fixed.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Job 4. */
    @Test fun links() {
        // An https URL is expected to leave the app as an ACTION_VIEW intent carrying the same
        // URL.
        a.call("openUrl", "https://example.org/offer")
        val view = shadowOf(a.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/offer", view.dataString)
        a.call("openUrl", "javascript:alert(1)")
        a.call("openUrl", "file:///data/local/tmp/x.html")
        // nextStartedActivity pops each intent it returns, so null here shows that neither the
        // javascript: nor the file: URL started anything.
        assertNull(shadowOf(a.activity).nextStartedActivity)

        // A navigation of the page itself: file: stays, anything else leaves the app; frames are the page's.
        val client = a.web.webViewClient
        // false keeps a main-frame file: navigation inside the WebView, and a non-main-frame
        // request stays with the page whatever its scheme.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("file:///android_asset/www/next.html", true)))
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://example.org/frame", false)))
        assertNull(shadowOf(a.activity).nextStartedActivity)
        // true means the WebView won't load this main-frame http URL; the app hands it to the
        // system instead.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("http://example.org/away", true)))
        assertEquals("http://example.org/away", shadowOf(a.activity).nextStartedActivity.dataString)

        // With checkActivities on, Robolectric throws when no activity resolves an intent, which
        // drives openUrl into its toast.
        shadowOf(a.app).checkActivities(true) // no app on this device opens links
        a.call("openUrl", "https://example.org/offer")
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
    }

    /** Job 5. */
    @Test fun toast() {
        a.call("toast", "Saved to your list")
        assertEquals("Saved to your list", ShadowToast.getTextOfLatestToast())
    }

    /** Job 13: asked for only while not granted. */
    @Test fun notifications() {
        shadowOf(a.app).grantPermissions(POST_NOTIFICATIONS)
        // Permission already granted, so lastRequestedPermission stays null.
        a.call("requestNotifications")
        assertNull(shadowOf(a.activity).lastRequestedPermission)
        shadowOf(a.app).denyPermissions(POST_NOTIFICATIONS)
        a.call("requestNotifications")
        // Once denied, the app is expected to ask for exactly POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a.activity).lastRequestedPermission.requestedPermissions)
    }
}
