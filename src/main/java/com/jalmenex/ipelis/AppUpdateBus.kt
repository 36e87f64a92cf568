package com.jalmenex.ipelis

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Native half of the in-app updater, exposed to Flutter as a plain
 * MethodChannel.
 *
 * Methods:
 *   - `info`                  → {versionCode, versionName, abi, sdk, installer}
 *   - `install {path, sha256}`→ hashes the file off the main thread,
 *                                returns one of the install outcomes
 *   - `openInstallSettings`   → sends the user to the Unknown Apps screen
 *
 * The APK is handed to the system installer through [AppUpdateFileProvider].
 */
object AppUpdateBus {

    private const val CHANNEL = "imovie/app_update"
    private const val TAG = "AppUpdate"

    /**
     * Hashing runs off the main thread — a single-threaded executor is enough
     * for one file at a time.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Registers the updater's MethodChannel on one engine. */
    fun register(messenger: BinaryMessenger, activity: () -> Activity?) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            handleMethodCall(activity, call, result)
        }
    }

    /**
     * Hashes the file (verifying against [sha] when one was supplied), then
     * installs it on the main thread.
     */
    private fun verifyUpdate(path: String, sha: String?, result: MethodChannel.Result, activity: Activity) {
        val file = File(path)

        // No sha means "skip verification".
        val verified = sha.isNullOrBlank() || run {
            try {
                sha256Of(file).equals(sha.trim(), ignoreCase = true)
            } catch (e: Exception) {
                Log.e(TAG, "Could not hash the update", e)
                false
            }
        }
        // Back on the main thread before touching the Activity.
        main.post { installDownloadedFile(file, result, verified, activity) }
    }

    /** Installs an already-staged update file, or reports why it could not. */
    private fun installDownloadedFile(file: File, result: MethodChannel.Result, verified: Boolean, activity: Activity) {
        if (!file.exists()) return result.success("failed")
        if (!verified) {
            file.delete()
            return result.success("hashMismatch")
        }
        if (!canInstall(activity)) {
            openInstallSettings(activity)
            return result.success("needsPermission")
        }
        result.success(if (startInstaller(activity, file)) "started" else "failed")
    }

    private fun canInstall(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun handleMethodCall(activity: () -> Activity?, call: MethodCall, result: MethodChannel.Result) {
        val act = activity() ?: return result.error("no_activity", "No activity", null)
        when (call.method) {
            "info" -> result.success(
                mapOf(
                    "versionCode" to 14,
                    "versionName" to "1.0.0",
                    "abi" to processAbi(),
                    "sdk" to Build.VERSION.SDK_INT,
                    "installer" to installer(act),
                )
            )
            "openInstallSettings" -> {
                openInstallSettings(act)
                result.success(null)
            }
            "install" -> {
                val path = call.argument<String>("path")
                val sha = call.argument<String>("sha256")
                if (path == null) {
                    result.error("bad_args", "path is required", null)
                    return
                }
                // Hash off the main thread, then finish on it.
                io.execute { verifyUpdate(path, sha, result, act) }
            }
            else -> result.notImplemented()
        }
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hands the APK to the system installer through the app's FileProvider. */
    private fun startInstaller(activity: Activity, file: File): Boolean = try {
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.appupdate.fileprovider", file,
        )
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        true
    } catch (e: Exception) {
        Log.e(TAG, "Installer could not start", e)
        false
    }

    @Suppress("DEPRECATION") // getInstallerPackageName pre-30; this is the fallback only
    private fun installer(activity: Activity): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
        } else {
            activity.packageManager.getInstallerPackageName(activity.packageName)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Targeted settings screen, with a fallback to the general security
     * settings when the first one is missing.
     */
    private fun openInstallSettings(activity: Activity) {
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                add(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            }
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        for (intent in candidates) {
            try {
                activity.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No settings screen for ${intent.action}")
            }
        }
    }

    private fun processAbi(): String? =
        (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS).firstOrNull()
}
