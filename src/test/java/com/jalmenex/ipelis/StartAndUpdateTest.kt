/*
 * Drives the app under Robolectric through AppHost and checks start-up diagnostics and the
 * imovie/app_update channel. Each test builds its own host, calls a channel method as the Dart
 * side would, then checks the reply's value or error and the intents the host recorded in opened.
 * The install tests share apk, which writes a small file and returns its SHA-256 hex digest, so
 * each test can make the hash check pass or fail.
 */
package com.jalmenex.ipelis

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StartAndUpdateTest {
    /**
     * Channel name used by every update call below.
     */
    private val update = "imovie/app_update"

    @Test
    fun startWritesTheDiagnosticsLogAndBothChannelsAnswer() {
        // Each test shares the process' statics: let the diagnostics install as in a new process.
        NativeStartupDiagnostics::class.java.getDeclaredField("installed").apply { isAccessible = true }
            .setBoolean(NativeStartupDiagnostics, false)
        // The host is built only after the flag is reset, so its start runs the diagnostics
        // install and writes startup.log.
        val host = AppHost()
        val log = File(host.app.filesDir, "diagnostics/startup.log").readText()
        assertTrue(log, log.contains("[NATIVE_PROCESS_START] pid="))
        assertEquals(true, host.call("imovie/native_player", "isSupported").value)
        val info = host.call(update, "info").value as Map<*, *>
        assertEquals(setOf("versionCode", "versionName", "abi", "sdk", "installer"), info.keys)
        // The info map reports the SDK level the test runs under, which this assertion pins at 35.
        assertEquals(35, info["sdk"])
    }

    private fun apk(host: AppHost): Pair<File, String> {
        val file = File(host.app.filesDir, "update.apk").apply { writeText("apk bytes") }
        // Lower-case hex, two digits a byte: the digest of "apk bytes" becomes a 64-character
        // string to send as sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        return file to sha
    }

    @Test
    fun installStartsTheInstallerThroughTheFileProvider() {
        val host = AppHost()
        // With install permission granted, install goes straight to the installer intent.
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        val (file, sha) = apk(host)
        assertEquals("started", host.call(update, "install", mapOf("path" to file.path, "sha256" to sha)).value)
        val intent = host.opened.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The apk under filesDir is exposed through the app's FileProvider authority as
        // updates/update.apk, not as a file URI.
        assertEquals("content://com.jalmenex.ipelis.appupdate.fileprovider/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun installWithoutThePermissionOpensTheUnknownAppsSettings() {
        val host = AppHost()
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(false)
        val (file, sha) = apk(host)
        // The hash arrives padded with a space and a newline and still matches, so install trims
        // it before comparing; the missing permission then opens the settings screen and leaves
        // the file in place.
        assertEquals("needsPermission", host.call(update, "install", mapOf("path" to file.path, "sha256" to " $sha\n")).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.opened.single().action)
        assertTrue(file.exists())
    }

    @Test
    fun installRefusesWrongHashesMissingFilesAndMissingPaths() {
        val host = AppHost()
        val (file, _) = apk(host)
        // A wrong hash deletes the downloaded file, so the next call finds no file and answers
        // failed rather than hashMismatch.
        assertEquals("hashMismatch", host.call(update, "install", mapOf("path" to file.path, "sha256" to "00")).value)
        assertFalse(file.exists())
        assertEquals("failed", host.call(update, "install", mapOf("path" to file.path)).value)
        // A call without path comes back as an error reply, not as a value.
        assertEquals("bad_args", host.call(update, "install", mapOf("sha256" to "00")).error)
        assertTrue(host.opened.isEmpty())
    }

    @Test
    fun openInstallSettingsOpensTheSettingsScreen() {
        val host = AppHost()
        assertEquals(null, host.call(update, "openInstallSettings").value)
        // The settings intent targets this app's own package URI.
        assertEquals("package:com.jalmenex.ipelis", host.opened.single().data.toString())
    }
}
