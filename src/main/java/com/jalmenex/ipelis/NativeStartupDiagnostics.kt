/*
 * Keeps a plain-text diagnostic log in the app's files directory. Each entry is stamped in UTC and
 * written under one lock, and the log is rotated into ".1" and ".2" files once it passes 1 MiB.
 * install runs once per process: it logs a start line and chains an uncaught-exception handler
 * that logs the stack trace before handing off to any earlier handler. It also starts a worker
 * thread that, on API 30 (R) and later, logs the newest recorded exit of an earlier process. A
 * saved timestamp stops the same exit from being logged twice, and write errors are swallowed, so
 * append never throws to its callers.
 */
package com.jalmenex.ipelis

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeStartupDiagnostics {
    private const val PREFS_NAME = "imovie_startup_diagnostics"
    private const val LAST_EXIT_TIMESTAMP = "last_exit_timestamp"
    /**
     * 1 MiB size limit; it is checked before each write, so the file can grow past it by one entry
     * before it is rotated.
     */
    private const val MAX_LOG_BYTES = 1024L * 1024L
    /**
     * At most 64 KiB of each exit trace is kept; the rest is dropped.
     */
    private const val MAX_TRACE_BYTES = 64 * 1024
    private val lock = Any()

    /**
     * Reading this without the lock skips locking on repeat calls, and the second check inside the
     * lock stops two racing callers from both installing.
     */
    @Volatile
    private var installed = false

    fun install(context: Context) {
        if (this.installed) return

        synchronized(lock) {
            if (this.installed) return
            this.installed = true

            append(context, "NATIVE_PROCESS_START", "pid=${Process.myPid()} sdk=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER} model=${Build.MODEL}")

            // The earlier handler is captured before it is replaced, so a crash still reaches it
            // after being logged; if none was set, the lambda just returns after logging.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                append(
                    context = context,
                    category = "NATIVE_UNCAUGHT_EXCEPTION",
                    message = "thread=${thread.name}\n${throwable.stackTraceToString()}",
                )
                previousHandler?.uncaughtException(thread, throwable)
            }

            // Reports previous process exits on a worker thread.
            Thread({ reportPreviousProcessExit(context.applicationContext) }, "imovie-exit-report").start()
        }
    }

    /**
     * Uses the same lock as install, so entries from the crash handler, the worker thread and
     * other callers never interleave, and rotation plus write act as one step. trimEnd drops
     * trailing newlines so each entry ends with exactly one.
     */
    fun append(context: Context, category: String, message: String) {
        synchronized(lock) {
            try {
                val file = logFile(context)
                // Rotating before the write puts the new entry at the start of a fresh file.
                rotateIfNeeded(file)
                val timestamp = utcNow()
                file.appendBytes("$timestamp [$category] ${message.trimEnd()}\n".toByteArray(Charsets.UTF_8))
            } catch (_: Throwable) {
            }
        }
    }

    private fun reportPreviousProcessExit(context: Context) {
        // getHistoricalProcessExitReasons only exists from API 30 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        runCatching {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            // pid 0 asks for records from every process of this package, at most 8, newest first.
            val exits = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
            // Skips the current process's own record; the bare return exits
            // reportPreviousProcessExit without logging anything.
            val exit = exits.firstOrNull { it.pid != Process.myPid() } ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastReported = prefs.getLong(LAST_EXIT_TIMESTAMP, 0L)
            // The default of 0 lets the first run report any exit; after that, only strictly newer
            // exits are logged.
            if (exit.timestamp <= lastReported) return

            append(
                context = context,
                category = "PREVIOUS_ANDROID_EXIT",
                message = buildString {
                    append("timestamp=").append(formatUtc(exit.timestamp))
                    append(" reason=").append(exitReasonName(exit.reason))
                    append(" status=").append(exit.status)
                    append(" importance=").append(exit.importance)
                    append(" pssKb=").append(exit.pss)
                    append(" rssKb=").append(exit.rss)
                    append(" process=").append(exit.processName)
                    if (!exit.description.isNullOrBlank()) {
                        append(" description=").append(exit.description)
                    }
                },
            )

            // The trace gets its own entry, and only when readTrace returns text.
            readTrace(exit)?.let { trace ->
                append(context, "PREVIOUS_ANDROID_EXIT_TRACE", trace)
            }

            // Saved only after logging, so a failure earlier in this block leaves the exit to be
            // reported again on the next start.
            prefs.edit().putLong(LAST_EXIT_TIMESTAMP, exit.timestamp).apply()
        }.onFailure { error ->
            append(context, "ANDROID_EXIT_QUERY_ERROR", error.stackTraceToString())
        }
    }

    /**
     * Fills the buffer until it is full or the stream ends, then decodes the bytes as UTF-8.
     * Returns null if there is no trace stream, the stream is empty, or reading fails.
     */
    private fun readTrace(exit: ApplicationExitInfo): String? {
        return runCatching {
            exit.traceInputStream?.use { input ->
                val buffer = ByteArray(MAX_TRACE_BYTES)
                var offset = 0
                while (offset < buffer.size) {
                    val read = input.read(buffer, offset, buffer.size - offset)
                    // read returns -1 at end of stream; a 0 result also stops the loop.
                    if (read <= 0) break
                    offset += read
                }
                if (offset == 0) null else String(buffer, 0, offset, Charsets.UTF_8)
            }
        }.getOrNull()
    }

    private fun logFile(context: Context): File {
        val diagnosticsDirectory = File(context.filesDir, "diagnostics")
        diagnosticsDirectory.mkdirs()
        return File(diagnosticsDirectory, "startup.log")
    }

    private fun rotateIfNeeded(file: File) {
        // Rotates only when the file is strictly larger than MAX_LOG_BYTES.
        if (!file.exists() || file.length() <= MAX_LOG_BYTES) return
        val previous1 = File("${file.path}.1")
        val previous2 = File("${file.path}.2")
        // The oldest copy is removed first so ".1" can move into ".2". The current file then
        // becomes ".1", and the next append creates a new log.
        if (previous2.exists()) previous2.delete()
        if (previous1.exists()) previous1.renameTo(previous2)
        file.renameTo(previous1)
    }

    private fun utcNow(): String = formatUtc(System.currentTimeMillis())

    private fun formatUtc(timestampMillis: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(timestampMillis))
    }

    /**
     * Codes not listed map to "unknown_" plus the number, e.g. 99 gives "unknown_99".
     */
    private fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "java_crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
        else -> "unknown_$reason"
    }
}
