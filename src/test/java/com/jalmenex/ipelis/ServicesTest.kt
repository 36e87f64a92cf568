/*
 * Drives the cast gateway and the torrent and web download services through AppHost. Each service
 * is started with intent extras, and its notification is read as the text AppHost logs. Actions
 * are tapped by sending their pending intents, then the locks and the foreground state are
 * checked. advance runs timed behaviour on the looper clock, so windows of hours pass at once.
 * setUp clears the gateway's static stop flag and builds a fresh host; end clears the torrent
 * callback and shuts the host down.
 */
package com.jalmenex.ipelis

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.jalmenex.best_player5.TorrentDownloadService
import com.jalmenex.best_player5.WebDownloadService
import com.jalmenex.imovie_cast.CastGatewayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val gateway = CastGatewayService::class.java
    /**
     * The id under which the gateway posts its notification and runs in the foreground.
     */
    private val castId = 1128354644
    /**
     * Every line AppHost prints, in order; shown takes the latest line for one notification from
     * it.
     */
    private val log = ArrayList<String>()
    private lateinit var host: AppHost

    @Before fun setUp() {
        CastGatewayService.stopRequested = false
        host = AppHost { log += it }
    }

    @After fun end() {
        TorrentDownloadService.callback = null
        host.shutdown()
    }

    /**
     * The action is null; AppHost.bundleOf stores Int extras with putInt, lists as string array
     * lists and null as a null string.
     */
    private fun start(cls: Class<*>, extras: Map<String, Any?>) = host.startService(cls.name, null, extras)

    /** What the host printed last for notification [id]. */
    private fun shown(id: Int) = log.last { it.startsWith("notification $id") }.substringAfter(": ", "removed")

    /**
     * getValue and first throw if the notification or the titled action is absent. settle then
     * lets the host carry out the service start or stop that the pending intent requested.
     */
    private fun tap(id: Int, title: String) {
        host.notifications.getValue(id).actions.first { it.title == title }.actionIntent.send()
        host.settle()
    }

    /**
     * Moves the main looper's clock without sleeping, unlike AppHost.waitMs, so delayed work hours
     * away runs at once.
     */
    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host.settle()
    }

    /** The session the Cast framework hands in; without a CastContext the gateway never reads it. */
    private val session = Collections.singletonList<CastSession>(null)[0]

    /**
     * Read while the service runs, so held can still check the same lock objects after the service
     * is destroyed.
     */
    private fun CastGatewayService.locks() = listOf<Any>(cpuLock, wifiLock, multicastLock)

    /**
     * Anything that is neither a wake lock nor a Wi-Fi lock is cast to MulticastLock, so any other
     * type throws ClassCastException.
     */
    private fun held(locks: List<Any>) = locks.map {
        when (it) {
            is PowerManager.WakeLock -> it.isHeld
            is WifiManager.WifiLock -> it.isHeld
            else -> (it as WifiManager.MulticastLock).isHeld
        }
    }

    @Test
    fun castGatewayRunsInTheForegroundWithItsLocksUntilTheStopAction() {
        start(gateway, mapOf("mediaTitle" to "Peli", "receiverName" to "Sala"))
        val service = host.service(gateway)!!
        val locks = service.locks()
        // AppHost joins the title, the text and the action titles with a middle dot, so this is
        // title Peli, a text naming Sala, and one action.
        assertEquals("Peli · Transmitiendo en Sala · actions: Detener transmisión", shown(castId))
        assertEquals(castId, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf(true, true, true), held(locks))
        // Blank or missing extras keep what was shown; the held locks are kept, not renewed.
        start(gateway, mapOf("mediaTitle" to "  ", "receiverName" to null))
        assertEquals("Peli · Transmitiendo en Sala · actions: Detener transmisión", shown(castId))
        assertEquals(locks, service.locks())
        // Without Play services stopping the receiver fails; the gateway stops all the same.
        tap(castId, "Detener transmisión")
        // After the stop action the service is gone, its running flag is false, its notification
        // is removed and all three locks are released.
        assertNull(host.service(gateway))
        assertFalse(CastGatewayService.isRunning)
        assertEquals("removed", shown(castId))
        assertEquals(listOf(false, false, false), held(locks))
    }

    @Test
    fun sessionStatusStopsAtZeroAndOtherwiseArmsOneBoundedGuardThatAResumeClears() {
        start(gateway, emptyMap())
        assertEquals("Transmisión activa · Transmitiendo en el televisor · actions: Detener transmisión", shown(castId))
        // A status of zero stops the gateway as soon as the host settles.
        host.service(gateway)!!.handleSessionStatus(null, 0)
        host.settle()
        assertNull(host.service(gateway))
        // Screen on: 75 s from the first non-zero status; a resumed session closes the window.
        start(gateway, emptyMap())
        val service = host.service(gateway)!!
        val locks = service.locks()
        // The session is suspended at 0 ms and resumed at 30,000 ms. At 90,000 ms, past 75 s, the
        // service is still in the foreground because the resume cleared the guard.
        service.castListener.onSessionSuspended(session, 7)
        advance(30_000)
        service.castListener.onSessionResumed(session, true)
        advance(60_000)
        assertEquals(service, host.service(gateway))
        assertEquals(castId, shadowOf(service).lastForegroundNotificationId)
        assertFalse(shadowOf(service).isForegroundStopped)
        // A second drop gets a window of its own; a later status does not extend it.
        service.castListener.onSessionSuspended(session, 7)
        advance(30_000)
        // The suspend's guard ends 75,000 ms after it. At 30,000 plus 44,999 ms the service still
        // runs; one more millisecond stops it and frees the locks, so the status at 30,000 ms did
        // not restart the count.
        service.handleSessionStatus(null, 2)
        advance(44_999)
        assertNotNull(host.service(gateway))
        advance(1)
        assertNull(host.service(gateway))
        assertEquals(listOf(false, false, false), held(locks))
        // Screen off: four hours more.
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        start(gateway, emptyMap())
        // With the screen off before the start, the service is still running at 14,414,999 ms and
        // gone at 14,415,000 ms, which is four hours plus 15 s.
        host.service(gateway)!!.handleSessionStatus(null, 15)
        advance(14_414_999)
        assertNotNull(host.service(gateway))
        advance(1)
        assertNull(host.service(gateway))
    }

    @Test
    fun taskRemovalWithoutACastSessionKeepsTheGatewayAndClearsThePlayerNotifications() {
        val manager = host.app.getSystemService(NotificationManager::class.java)
        val other = Notification.Builder(host.app, "other").setSmallIcon(R.drawable.np_ic_play).build()
        // Two notifications on channel other, one of them tagged, are posted first. After
        // onTaskRemoved and 5 s only the gateway's notification remains, and the gateway keeps
        // running with its locks held.
        manager.notify(20772077, other)
        manager.notify("ranker_group", Int.MAX_VALUE, other)
        start(gateway, mapOf("mediaTitle" to "Peli"))
        val service = host.service(gateway)!!
        service.onTaskRemoved(Intent())
        advance(5_000)
        assertEquals(listOf(castId), shadowOf(manager).activeNotifications.map { it.id })
        assertEquals(service, host.service(gateway))
        assertEquals(listOf(true, true, true), held(service.locks()))
    }

    @Test
    fun castOptionsProviderNamedInTheManifestGivesTheReceiverOptions() {
        // Reads the provider class from the manifest meta-data, builds it through its no-argument
        // constructor and checks the receiver id and session options it returns.
        val meta = host.app.packageManager.getApplicationInfo(host.app.packageName, PackageManager.GET_META_DATA).metaData
        val name = meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        val options = (Class.forName(name!!).getDeclaredConstructor().newInstance() as OptionsProvider)
            .getCastOptions(host.app)
        assertEquals("CC1AD845", options.receiverApplicationId)
        assertTrue(options.launchOptions.relaunchIfRunning)
        assertTrue(options.enableReconnectionService)
        assertFalse(options.resumeSavedSession)
        assertTrue(options.stopReceiverApplicationWhenEndingSession)
    }

    @Test
    fun torrentDownloadsShowTheirNotificationAndAnswerPausarAndCerrar() {
        val calls = ArrayList<String>()
        // Records each command the service passes to the callback.
        TorrentDownloadService.callback = { calls += it }
        val torrent = TorrentDownloadService::class.java
        // Two active downloads give the plural title, the lines are joined by a vertical bar, and
        // progress 0/0 shows that a maximum of 0 is set.
        start(torrent, mapOf("active" to 2, "completed" to 5, "speed" to "1,2 MB/s", "lines" to listOf("a 10%", "b 80%")))
        assertEquals("Descargando 2 torrents · ↓ 1,2 MB/s · 2 activas · 5 finalizadas · a 10% | b 80% · progress 0/0 · " +
            "actions: Pausar, Cerrar", shown(42872))
        val service = host.service(torrent)!!
        val locks = listOf<Any>(service.wakeLock, service.wifiLock)
        assertEquals(listOf(true, true), held(locks))
        // Pausar sends pauseAll and keeps the service. Cerrar sends stopAll, stops the service,
        // removes its notification and releases both locks.
        tap(42872, "Pausar")
        assertEquals(listOf("pauseAll"), calls)
        assertEquals(service, host.service(torrent))
        tap(42872, "Cerrar")
        assertEquals(listOf("pauseAll", "stopAll"), calls)
        assertNull(host.service(torrent))
        assertEquals("removed", shown(42872))
        assertEquals(listOf(false, false), held(locks))
        // A start with one active download and then one with zero active leaves no service and no
        // notification.
        start(torrent, mapOf("active" to 1))
        start(torrent, mapOf("active" to 0, "completed" to 3))
        assertNull(host.service(torrent))
        assertEquals("removed", shown(42872))
    }

    @Test
    fun webDownloadsShowProgressAndWithoutCallbackPausarDoesNothingAndCerrarStops() {
        val web = WebDownloadService::class.java
        // Progress 500 is shown against a maximum of 1000.
        start(web, mapOf("active" to 3, "completed" to 0, "speed" to "300 KB/s", "lines" to listOf("x.mp4"),
            "progress" to 500, "indeterminate" to false))
        assertEquals("Descargando 3 archivos · ↓ 300 KB/s · 3 activas · 0 finalizadas · x.mp4 · progress 500/1000 · " +
            "actions: Pausar, Cerrar", shown(42873))
        val service = host.service(web)!!
        val locks = listOf<Any>(service.wakeLock, service.wifiLock)
        // No callback is set for this service, so Pausar changes nothing: the service and both
        // locks stay.
        tap(42873, "Pausar")
        assertEquals(service, host.service(web))
        assertEquals(listOf(true, true), held(locks))
        tap(42873, "Cerrar")
        assertNull(host.service(web))
        assertEquals(listOf(false, false), held(locks))
        start(web, mapOf("active" to 2))
        start(web, mapOf("active" to 0))
        assertNull(host.service(web))
    }

    @Test
    fun downloadTitlesAreSingularForOneLinesCapAtFiveAndProgressClamps() {
        val lines = (1..7).map { "f$it" }
        // Seven lines show as the first five, a blank speed gives fallback text in place of a
        // rate, and one active download gives the singular title.
        start(TorrentDownloadService::class.java, mapOf("active" to 1, "speed" to " ", "lines" to lines))
        assertEquals("Descargando 1 torrent · Descarga en segundo plano · 1 activas · 0 finalizadas · " +
            "f1 | f2 | f3 | f4 | f5 · progress 0/0 · actions: Pausar, Cerrar", shown(42872))
        val web = WebDownloadService::class.java
        // Progress 1500 is clamped to 1000. With -4 and no indeterminate extra, the bar shows
        // 0/1000 as indeterminate; each assertion message is the shown text.
        start(web, mapOf("active" to 1, "progress" to 1500, "indeterminate" to false))
        assertTrue(shown(42873), shown(42873).startsWith("Descargando 1 archivo · "))
        assertTrue(shown(42873), shown(42873).contains("progress 1000/1000 ·"))
        start(web, mapOf("active" to 1, "progress" to -4))
        assertTrue(shown(42873), shown(42873).contains("progress 0/1000 indeterminate"))
    }
}
