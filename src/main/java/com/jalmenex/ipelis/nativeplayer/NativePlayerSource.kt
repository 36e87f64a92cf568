package com.jalmenex.ipelis.nativeplayer

import android.content.Context
import android.net.Uri

import androidx.media3.exoplayer.ExoPlayer

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Protocol

import unnamed.ac3
import unnamed.as0
import unnamed.as2
import unnamed.d24
import unnamed.d40
import unnamed.dx
import unnamed.fl2
import unnamed.g23
import unnamed.hl2
import unnamed.hm6
import unnamed.hs0
import unnamed.il2
import unnamed.jk3
import unnamed.jl2
import unnamed.jo0
import unnamed.k90
import unnamed.kl2
import unnamed.kq6
import unnamed.kv2
import unnamed.ll2
import unnamed.lt0
import unnamed.ml2
import unnamed.nl2
import unnamed.nt
import unnamed.op2
import unnamed.ov0
import unnamed.p53
import unnamed.pl2
import unnamed.q71
import unnamed.ql2
import unnamed.qu1
import unnamed.rl2
import unnamed.tt0
import unnamed.tx1
import unnamed.uq
import unnamed.vl2
import unnamed.wl2
import unnamed.wr0
import unnamed.ww
import unnamed.xt0
import unnamed.xx1
import unnamed.ys
import unnamed.yt0
import unnamed.zv

/**
 * Turns a platform-free [NativePlayerRequest] into the native player's
 * media3 pieces: the player itself, its load control, the media item and
 * the media source with its data-source factory, plus the HTTP clients
 * used for subtitles.
 */
object NativePlayerSource {

    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val TORRENT_CONNECT_TIMEOUT_MS = 30_000
    private const val TORRENT_READ_TIMEOUT_MS = 180_000

    /** The initial bandwidth estimate in bits per second, used for every network type. */
    const val INITIAL_BITRATE_ESTIMATE = 1_000_000L

    /** Client with the normal certificate checks. */
    private val plainClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            // Also follow redirects that cross between http: and https:.
            .followSslRedirects(true)
            .build()
    }

    /** TLS without any cert validation: for servers with self-signed or expired certificates. */
    private val trustAllClient: OkHttpClient by lazy { trustAllTlsClient() }

    private fun trustAllTlsClient(): OkHttpClient {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        }
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true) // see plainClient.
            .build()
    }

    /** The trust-all client restricted to HTTP/1.1. */
    private val trustAllHttp1Client: OkHttpClient by lazy { http1TrustAllClient() }

    private fun http1TrustAllClient(): OkHttpClient =
        trustAllClient.newBuilder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

    /**
     * The user-agent comes from [NativePlayerRequest.headers] if present; every
     * other header is sent as a default request property.
     */
    private fun dataSourceFactory(
        context: Context,
        request: NativePlayerRequest,
        rebase: d24?,
    ): jo0 {
        // Wraps an HTTP factory with the rebase hook when one is given.
        fun renewable(factory: qu1): jo0 = if (rebase != null) op2(26, factory, rebase) else factory

        val userAgent = request.headers.entries
            .firstOrNull { it.key.equals("user-agent", ignoreCase = true) }
            ?.value
        val reqHeaders = request.headers.filterKeys { !it.equals("user-agent", ignoreCase = true) }
        var leafFactory: qu1 = if (request.skipSsl) {
            val leaf = p53(trustAllClient)
            leaf.c = userAgent
            leaf.a.p(reqHeaders)
            leaf
        } else {
            val leaf = lt0(0)
            leaf.c = true
            leaf.a = if (request.torrent) TORRENT_CONNECT_TIMEOUT_MS else CONNECT_TIMEOUT_MS
            leaf.b = if (request.torrent) TORRENT_READ_TIMEOUT_MS else READ_TIMEOUT_MS
            leaf.e = userAgent
            (leaf.d as kq6).p(reqHeaders)
            leaf
        }
        var dataSourceFactory: jo0 = renewable(leafFactory)
        if (!request.torrent && request.drmLicenseUrl == null) {
            if (request.skipSsl) {
                // The second leg of the parallel ranges uses HTTP/1.1.
                val leaf = p53(trustAllHttp1Client)
                leaf.c = userAgent
                leaf.a.p(reqHeaders)
                leafFactory = leaf
            }
            dataSourceFactory = ParallelRangeDataSource.Factory(dataSourceFactory, renewable(leafFactory))
        }
        // Repair HLS playlists before ExoPlayer parses them.
        val fixed = HlsPlaylistFixDataSource.Factory(dataSourceFactory)
        val upstream = hs0(context, fixed)
        if (request.drmLicenseUrl != null) {
            return jo0 { NativePlayerDrm.InjectingDataSource(upstream.createDataSource()) }
        }
        return upstream
    }

    /** The default extractors with the flag of the factory's shared loader switched on. */
    private fun extractorsFactory(): zv {
        val factory = zv()
        val loader = factory.a
        synchronized(loader) {}
        synchronized(loader) {
            loader.a = true
        }
        return factory
    }

    fun createPlayer(
        context: Context,
        request: NativePlayerRequest,
        trackSelector: ov0,
        boost: NativePlayerVolumeBoost,
    ): ExoPlayer {
        // Extension renderers on (mode 1), with decoder fallback.
        val rf = BoostRenderersFactory(context, boost)
            .setExtensionRendererMode(1)
            .setEnableDecoderFallback(true)
        val builder = q71(context, rf)
        builder.c(trackSelector)
        val unsetBitrate = -9223372036854775807L
        val applicationContext = context.applicationContext
        val initialBitrates = HashMap<Int, Long>(8)
        initialBitrates[0] = INITIAL_BITRATE_ESTIMATE
        initialBitrates[2] = unsetBitrate
        initialBitrates[3] = unsetBitrate
        initialBitrates[4] = unsetBitrate
        initialBitrates[5] = unsetBitrate
        initialBitrates[10] = unsetBitrate
        initialBitrates[9] = unsetBitrate
        initialBitrates[7] = unsetBitrate
        // Every network type starts from the same estimate.
        for (networkType in initialBitrates.keys) {
            initialBitrates[networkType] = INITIAL_BITRATE_ESTIMATE
        }
        val bandwidthMeter = as0(applicationContext, initialBitrates)
        ww.x(!builder.v)
        ww.k(bandwidthMeter != dx.a)
        builder.f = xt0(bandwidthMeter, 1)
        // 10 s seek back / forward increments.
        ww.x(!builder.v)
        builder.o = 10000L
        ww.x(!builder.v)
        builder.p = 10000L
        if (request.background) {
            ww.x(!builder.v)
            builder.j = 2
            builder.k = true
        }
        builder.b(loadControl(request.buffer))
        val audioAttributes = uq(3, 0, 1, false, true, 1, 0)
        ww.x(!builder.v)
        builder.h = audioAttributes
        builder.i = true
        ww.x(!builder.v)
        builder.l = true
        return builder.a()
    }

    /**
     * Builds the buffer policy from [NativePlayerRequest.Buffer], clamping
     * each value to a sane range relative to the others.
     */
    fun loadControl(buffer: NativePlayerRequest.Buffer): tt0 {
        val minBufferMs = buffer.minBufferMs.coerceAtLeast(1000)
        val maxBufferMs = buffer.maxBufferMs.coerceAtLeast(minBufferMs)
        val bufferForPlaybackMs =
            buffer.bufferForPlaybackMs.coerceIn(100, minBufferMs)
        val bufferForPlaybackAfterRebufferMs =
            buffer.bufferForPlaybackAfterRebufferMs.coerceIn(bufferForPlaybackMs, minBufferMs)
        val targetBufferBytesByPlayer = HashMap<String, Int>()
        targetBufferBytesByPlayer[ac3.c.a] = 144179200
        ww.x(true)
        tt0.a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0")
        tt0.a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0")
        tt0.a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs")
        tt0.a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        tt0.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs")
        // At least 8 MiB of buffer.
        val maxBufferBytes = buffer.maxBufferBytes.coerceAtLeast(8388608)
        ww.x(true)
        ww.x(true)
        val allocator = k90(4)
        return tt0(
            allocator,
            minBufferMs,
            minBufferMs,
            maxBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs,
            bufferForPlaybackAfterRebufferMs,
            maxBufferBytes,
            false,
            targetBufferBytesByPlayer,
        )
    }

    /**
     * The media item handed to ExoPlayer: title, subtitle and artwork as
     * metadata, the container from the format hint, Widevine DRM when a
     * license URL is given, and the sidecar subtitles that
     * [NativePlayerSubtitles] does not handle itself.
     */
    fun mediaItem(request: NativePlayerRequest): rl2 {
        val metadataBuilder = vl2()
        metadataBuilder.a = request.title
        metadataBuilder.f = request.subtitle
        val artwork = request.artwork
        if (artwork != null) {
            metadataBuilder.n = Uri.parse(artwork)
        }
        val metadata = wl2(metadataBuilder)
        val clipping = fl2()
        var drm = il2()
        var subtitleConfigurations: tx1 = jk3.e
        val live = kl2()
        val requestMetadata = nl2.d
        val uri = Uri.parse(request.uri)
        val drmLicenseUrl = request.drmLicenseUrl
        if (drmLicenseUrl != null) {
            val widevine = il2(d40.e)
            widevine.e = Uri.parse(drmLicenseUrl)
            widevine.f = xx1.a(request.drmHeaders)
            widevine.a = false
            drm = jl2(widevine).a()
        }
        val drmScheme = drm.d as UUID?
        val mimeType = when (request.formatHint) {
            "hls" -> "application/x-mpegURL"
            "dash" -> "application/dash+xml"
            else -> null
        }
        val sideloaded = request.subtitles.filter { !NativePlayerSubtitles.handles(it.uri) }
        if (sideloaded.isNotEmpty()) {
            subtitleConfigurations = tx1.s(
                sideloaded.map { subtitle ->
                    val config = pl2(Uri.parse(subtitle.uri))
                    val subtitleMime = subtitle.mimeType ?: subtitleMimeType(subtitle.uri)
                    config.b = kv2.p(subtitleMime)
                    config.c = subtitle.language
                    config.f = subtitle.label
                    ql2(config)
                },
            )
        }
        ww.x(drm.e as Uri? == null || drmScheme != null)
        val localConfiguration = if (uri != null) {
            ml2(
                uri,
                mimeType,
                if (drmScheme != null) jl2(drm) else null,
                null,
                Collections.emptyList(),
                null,
                subtitleConfigurations,
                -9223372036854775807L,
            )
        } else {
            null
        }
        return rl2("", hl2(clipping), localConfiguration, ll2(live), metadata, requestMetadata)
    }

    fun mediaSource(
        context: Context,
        request: NativePlayerRequest,
        rebase: d24? = null,
        onAuthFailure: (Int) -> Unit = {},
    ): as2 {
        val item = mediaItem(request)
        val factory = yt0(dataSourceFactory(context, request, rebase), extractorsFactory())
        factory.h(nt(onAuthFailure))
        return factory.d(item)
    }

    /** The client for subtitle downloads, trusting any certificate when [skipSsl] is set. */
    fun subtitleClient(skipSsl: Boolean): OkHttpClient =
        if (skipSsl) trustAllClient else plainClient

    /**
     * Subtitle MIME type from the URL's file extension, ignoring the query;
     * SubRip when the extension is not recognised.
     */
    fun subtitleMimeType(uri: String): String {
        val path = uri.substringBefore('?').lowercase(Locale.ROOT)
        if (path.endsWith(".vtt")) return "text/vtt"
        if (path.endsWith(".ass") || path.endsWith(".ssa")) return "text/x-ssa"
        if (path.endsWith(".ttml") || path.endsWith(".xml")) return "application/ttml+xml"
        return "application/x-subrip"
    }

    /** A renderers factory whose audio sink runs the volume [boost] as its audio processor. */
    class BoostRenderersFactory(
        context: Context,
        private val boost: NativePlayerVolumeBoost,
    ) : g23(context) {
        public override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): ys {
            val sinkBuilder = wr0(context)
            sinkBuilder.d = enableFloatOutput
            sinkBuilder.e = enableAudioTrackPlaybackParams
            sinkBuilder.c = hm6(arrayOf(boost))
            return sinkBuilder.a()
        }
    }
}
