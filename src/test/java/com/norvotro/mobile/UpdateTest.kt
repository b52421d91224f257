/*
 * Tests the in-app update: a local server serves APKs that aapt packs from the app's own manifest,
 * and the test follows each status the app reports to the page through updateStatus. The download
 * runs off the main thread, so update() calls the bridge without idling and then polls.
 * Robolectric's installer answers every commit at once and without a status, so installerSays then
 * sends the outcome the test wants as the broadcast the app listens for. Each test checks the
 * statuses heard, the request count or the installer's sessions.
 */
package com.norvotro.mobile

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14, with an APK that the test packs with aapt and serves on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val a = App()
    /**
     * Atomic, because the server's handler runs on its own threads.
     */
    private val requests = AtomicInteger()
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Lazy, so the server starts the first time a test uses base.
     */
    private val base by lazy {
        a.serve { ex ->
            requests.incrementAndGet()
            val body = files[ex.requestURI.path]
            // /moved answers 302 with a relative Location of app.apk, which resolves to /app.apk.
            if (ex.requestURI.path == "/moved") ex.responseHeaders.add("Location", "app.apk")
            // A length of -1 tells HttpExchange that there is no body, as for a 404.
            ex.sendResponseHeaders(if (ex.requestURI.path == "/moved") 302 else if (body == null) 404 else 200,
                body?.size?.toLong() ?: -1)
            ex.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
    }
    private val installer get() = a.app.packageManager.packageInstaller

    /**
     * An APK that aapt packs from this app's manifest at another version code or package. Robolectric keeps what
     * it parsed of an APK by its path, and the app always downloads to the same one: a test parses one APK.
     */
    private fun apk(versionCode: Int, pkg: String = "com.norvotro.mobile"): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        // Rewrites the manifest's versionCode of 4 and its package, so the APK differs only in
        // these.
        File(dir, "AndroidManifest.xml").writeText(File("src/main/AndroidManifest.xml").readText()
            .replace("android:versionCode=\"4\"", "android:versionCode=\"$versionCode\"")
            .replace("package=\"com.norvotro.mobile\"", "package=\"$pkg\""))
        val aapt = ProcessBuilder("aapt", "package", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk").inheritIO().start()
        // aapt must exit with 0, or the test fails before anything is served.
        assertEquals(0, aapt.waitFor())
        return File(dir, "app.apk").readBytes()
    }

    /**
     * Lower-case hex, two digits per byte, giving 64 characters.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * The argument of the last updateStatus call, e.g. "downloading"; with no such call it is an
     * empty string.
     */
    private val status get() = a.js?.substringAfter("updateStatus(\"", "")?.substringBefore("\")")

    /** Asks for an update and follows what the page hears, until [last]. */
    private fun update(url: String, versionCode: Int, sha256: String, last: (String) -> Boolean): List<String> {
        // bridge rather than call: the download runs on other threads, and the loop below idles
        // and polls.
        a.bridge("appUpdate", url, versionCode, sha256)
        // The first status is expected at once.
        val heard = mutableListOf(status!!)
        repeat(2000) {
            if (last(heard.last())) return heard
            a.idle()
            Thread.sleep(5)
            // Records only changes, so each distinct status appears once in order.
            status?.let { if (it != heard.last()) heard += it }
        }
        return heard
    }

    /**
     * The installer's answer, as it adds it to the intent that the app handed it. Robolectric's installer answers
     * each commit at once, and without a status, which the app takes for a refusal: the real answer comes after it.
     */
    private fun installerSays(status: Int, extras: Intent.() -> Unit = {}) {
        // Sent only to this package, with the action the app listens for and the installer's
        // status code.
        a.app.sendBroadcast(Intent("com.norvotro.mobile.UPDATE_STATUS").setPackage("com.norvotro.mobile")
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        a.idle()
    }

    @Test fun update() {
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        files["/app.apk"] = apk(5)
        val heard = update("$base/app.apk", 5, sha256(files["/app.apk"]!!)) { it != "downloading" }
        // "failed:the installer refused it" is the instant statusless answer; the real one
        // follows.
        assertEquals(listOf("downloading", "failed:the installer refused it"), heard)
        installerSays(PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", status)
    }

    @Test fun notNewerOrNotAllowed() {
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(false)
        // Version 4 is the app's own, so it is already the latest and nothing is downloaded.
        assertEquals(listOf("latest"), update("$base/app.apk", 4, "") { true })
        assertEquals(0, requests.get())
        // Without leave to install, the app reports permission and opens the system setting for
        // its own package, still before any request.
        assertEquals(listOf("permission"), update("$base/app.apk", 5, "") { true })
        val settings = shadowOf(a.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.norvotro.mobile", settings.dataString)
        assertEquals(0, requests.get())
    }

    @Test fun installerAnswers() {
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        files["/app.apk"] = apk(5)
        // A relative redirect is followed to the APK, which is committed.
        assertEquals("failed:the installer refused it", update("$base/moved", 5, "") { it != "downloading" }.last())
        val confirm = Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
        // Pending user action with an EXTRA_INTENT: the status becomes confirm, and that intent is
        // started.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("confirm", status)
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(a.activity).nextStartedActivity.action)
        installerSays(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("cancelled", status)
        // A failure with a message is reported as failed: followed by that message.
        installerSays(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        assertEquals("failed:no space", status)
    }

    @Test fun refusedDownloads() {
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        files["/other.apk"] = apk(5, "com.example.other")
        files["/text.apk"] = "not an archive".toByteArray()
        val failed: (String) -> Boolean = { it.startsWith("failed:") }
        assertEquals("failed:the server answered 404", update("$base/gone.apk", 5, "", failed).last())
        // A digest that differs from the file's is reported as damaged.
        assertEquals("failed:the download is damaged", update("$base/text.apk", 5, "0".repeat(64), failed).last())
        // Text that is not an archive is reported as not an app.
        assertEquals("failed:not an app", update("$base/text.apk", 5, "", failed).last())
        assertEquals("failed:not this app's version 5", update("$base/other.apk", 5, "", failed).last())
        // None of these downloads left an installer session open.
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test fun otherVersion() {
        shadowOf(a.app.packageManager).setCanRequestPackageInstalls(true)
        files["/six.apk"] = apk(6)
        // An APK at version 6 is refused when version 5 was asked for.
        assertEquals(listOf("downloading", "failed:not this app's version 5"),
            update("$base/six.apk", 5, "") { it.startsWith("failed:") })
        assertTrue(installer.allSessions.isEmpty())
    }
}
