package com.norvotro.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * In-app updates through Android's own PackageInstaller: download the APK,
 * verify it, hand it to the installer, and report the installer's answer.
 */
class Updater(private val activity: ComponentActivity) {
    /**
     * One thread runs all installs in order, and keeps download and hashing off the UI thread.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val action = activity.packageName + ".UPDATE_STATUS"
    private var report: ((String) -> Unit)? = null

    // The installer's status broadcast — drives the page's UI.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status counts as a failure and reaches the else branch.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    confirm?.let {
                        tell("confirm")
                        activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> tell("installed")
                PackageInstaller.STATUS_FAILURE_ABORTED -> tell("cancelled")
                else -> tell("failed:" +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "the installer refused it"))
            }
        }
    }

    init {
        // Not exported: the status arrives through this app's own package-scoped intent.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Statuses come from the worker thread and from broadcasts; report is always called on the UI
     * thread.
     */
    private fun tell(status: String) { activity.runOnUiThread { report?.invoke(status) } }

    /**
     * Reports through [report]: "latest" | "permission" | "downloading" |
     * "confirm" | "installed" | "cancelled" | "failed:<why>".
     */
    fun install(url: String, versionCode: Int, sha256: String, report: (String) -> Unit) {
        // Replaced on every call; later installer broadcasts go to the newest callback.
        this.report = report
        // 4 is the version code of this build
        if (versionCode <= 4) return tell("latest")
        // After granting the permission in settings, install must be called again; nothing resumes
        // automatically.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            tell("permission")
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName)),
                )
            } catch (_: Exception) {}
            return
        }
        tell("downloading")
        work.execute {
            try {
                // A fixed name means each download overwrites the previous one.
                val apk = File(activity.cacheDir, "update.apk")
                download(url, apk)
                // When a hash is given it must match what's on disk — a corrupted
                // download is refused here, before it reaches Android.
                if (sha256.isNotEmpty() && !hash(apk).equals(sha256, ignoreCase = true))
                    throw Exception("the download is damaged")
                // Never hand the installer something that isn't this app at the
                // expected version.
                val info = activity.packageManager.getPackageArchiveInfo(apk.path, 0)
                    ?: throw Exception("not an app")
                // toInt() keeps the low 32 bits, which equal versionCode.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
                    else @Suppress("DEPRECATION") info.versionCode
                if (info.packageName != activity.packageName || code != versionCode)
                    throw Exception("not this app's version $versionCode")
                commit(apk)
                // "installed" / "failed" / "cancelled" arrive via the receiver,
                // as does "confirm" once Android shows its own install dialog.
            } catch (e: Exception) {
                tell("failed:" + (e.message ?: "couldn’t download it"))
            }
        }
    }

    private fun download(url: String, to: File) {
        var conn = URL(url).openConnection() as HttpURLConnection
        var hops = 0
        while (true) {
            // Set on every hop because each redirect opens a new connection.
            conn.connectTimeout = 20000
            conn.readTimeout = 60000
            // Redirects between http and https are not followed automatically, so hops are also
            // handled by hand.
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            // After five hops a further 3xx falls through to the check below and fails.
            if (code in 300..399 && hops < 5) {
                // Follow up to five redirects by hand, resolving relative locations.
                val next = conn.getHeaderField("Location") ?: break
                conn.disconnect()
                conn = URL(conn.url, next).openConnection() as HttpURLConnection
                hops++
                continue
            }
            if (code != 200) { conn.disconnect(); throw Exception("the server answered $code") }
            break
        }
        conn.inputStream.use { input -> to.outputStream().use { input.copyTo(it) } }
        conn.disconnect()
    }

    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { s ->
            val buf = ByteArray(65536)
            while (true) { val n = s.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
        }
        // 32 digest bytes become 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun commit(apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Installs over this app's own package.
        params.setAppPackageName(activity.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // From Android 12 an update may install without a prompt; if a prompt is still needed,
            // STATUS_PENDING_USER_ACTION arrives instead.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                session.openWrite("app.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                session.abandon() // a failed write leaves no staged session behind
                throw e
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // Android 12 requires the mutability to be stated; a mutable intent lets the
                // installer add its extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Package-scoped and mutable: the installer appends the status to
            // this intent before it reaches the receiver.
            val callback = PendingIntent.getBroadcast(activity, id,
                Intent(action).setPackage(activity.packageName), flags)
            session.commit(callback.intentSender)
        }
    }

    fun close() {
        // Unregistering twice throws, so repeated close() calls are tolerated.
        try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        // A download already running still finishes and may still report.
        work.shutdown()
    }
}
