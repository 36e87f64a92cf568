package com.jalmenex.ipelis.nativeplayer

import android.content.Context
import android.net.Uri

import androidx.media3.exoplayer.ExoPlayer

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Protocol

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import com.google.common.collect.ImmutableList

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
        rebase: ResolvingDataSource.Resolver?,
    ): DataSource.Factory {
        // Wraps an HTTP factory with the rebase hook when one is given.
        fun renewable(factory: HttpDataSource.Factory): DataSource.Factory =
            if (rebase != null) ResolvingDataSource.Factory(factory, rebase) else factory

        val userAgent = request.headers.entries
            .firstOrNull { it.key.equals("user-agent", ignoreCase = true) }
            ?.value
        val reqHeaders = request.headers.filterKeys { !it.equals("user-agent", ignoreCase = true) }
        var leafFactory: HttpDataSource.Factory = if (request.skipSsl) {
            val leaf = OkHttpDataSource.Factory(trustAllClient)
            leaf.setUserAgent(userAgent)
            leaf.setDefaultRequestProperties(reqHeaders)
            leaf
        } else {
            val leaf = DefaultHttpDataSource.Factory()
            leaf.setAllowCrossProtocolRedirects(true)
            leaf.setConnectTimeoutMs(if (request.torrent) TORRENT_CONNECT_TIMEOUT_MS else CONNECT_TIMEOUT_MS)
            leaf.setReadTimeoutMs(if (request.torrent) TORRENT_READ_TIMEOUT_MS else READ_TIMEOUT_MS)
            leaf.setUserAgent(userAgent)
            leaf.setDefaultRequestProperties(reqHeaders)
            leaf
        }
        var dataSourceFactory: DataSource.Factory = renewable(leafFactory)
        if (!request.torrent && request.drmLicenseUrl == null) {
            if (request.skipSsl) {
                // The second leg of the parallel ranges uses HTTP/1.1.
                val leaf = OkHttpDataSource.Factory(trustAllHttp1Client)
                leaf.setUserAgent(userAgent)
                leaf.setDefaultRequestProperties(reqHeaders)
                leafFactory = leaf
            }
            dataSourceFactory = ParallelRangeDataSource.Factory(dataSourceFactory, renewable(leafFactory))
        }
        // Repair HLS playlists before ExoPlayer parses them.
        val fixed = HlsPlaylistFixDataSource.Factory(dataSourceFactory)
        val upstream = DefaultDataSource.Factory(context, fixed)
        if (request.drmLicenseUrl != null) {
            return DataSource.Factory { NativePlayerDrm.InjectingDataSource(upstream.createDataSource()) }
        }
        return upstream
    }

    /** The default extractors with constant-bitrate seeking switched on. */
    private fun extractorsFactory(): DefaultExtractorsFactory {
        val factory = DefaultExtractorsFactory()
        factory.setConstantBitrateSeekingEnabled(true)
        return factory
    }

    fun createPlayer(
        context: Context,
        request: NativePlayerRequest,
        trackSelector: DefaultTrackSelector,
        boost: NativePlayerVolumeBoost,
    ): ExoPlayer {
        // Extension renderers on (mode 1), with decoder fallback.
        val rf = BoostRenderersFactory(context, boost)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        val builder = ExoPlayer.Builder(context, rf)
        builder.setTrackSelector(trackSelector)
        // Every network type starts from the same estimate.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
            .setInitialBitrateEstimate(INITIAL_BITRATE_ESTIMATE)
            .build()
        builder.setBandwidthMeter(bandwidthMeter)
        // 10 s seek back / forward increments.
        builder.setSeekBackIncrementMs(10000L)
        builder.setSeekForwardIncrementMs(10000L)
        if (request.background) {
            builder.setWakeMode(C.WAKE_MODE_NETWORK)
        }
        builder.setLoadControl(loadControl(request.buffer))
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()
        builder.setAudioAttributes(audioAttributes, true)
        builder.setHandleAudioBecomingNoisy(true)
        return builder.build()
    }

    /**
     * Builds the buffer policy from [NativePlayerRequest.Buffer], clamping
     * each value to a sane range relative to the others.
     */
    fun loadControl(buffer: NativePlayerRequest.Buffer): DefaultLoadControl {
        val minBufferMs = buffer.minBufferMs.coerceAtLeast(1000)
        val maxBufferMs = buffer.maxBufferMs.coerceAtLeast(minBufferMs)
        val bufferForPlaybackMs =
            buffer.bufferForPlaybackMs.coerceIn(100, minBufferMs)
        val bufferForPlaybackAfterRebufferMs =
            buffer.bufferForPlaybackAfterRebufferMs.coerceIn(bufferForPlaybackMs, minBufferMs)
        val builder = DefaultLoadControl.Builder()
        builder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        // At least 8 MiB of buffer.
        val maxBufferBytes = buffer.maxBufferBytes.coerceAtLeast(8388608)
        builder.setTargetBufferBytes(maxBufferBytes)
        return builder.build()
    }

    /**
     * The media item handed to ExoPlayer: title, subtitle and artwork as
     * metadata, the container from the format hint, Widevine DRM when a
     * license URL is given, and the sidecar subtitles that
     * [NativePlayerSubtitles] does not handle itself.
     */
    fun mediaItem(request: NativePlayerRequest): MediaItem {
        val metadataBuilder = MediaMetadata.Builder()
        metadataBuilder.setTitle(request.title)
        metadataBuilder.setSubtitle(request.subtitle)
        val artwork = request.artwork
        if (artwork != null) {
            metadataBuilder.setArtworkUri(Uri.parse(artwork))
        }
        val metadata = metadataBuilder.build()
        val clipping = MediaItem.ClippingConfiguration.Builder()
        var drm: MediaItem.DrmConfiguration? = null
        var subtitleConfigurations: ImmutableList<MediaItem.SubtitleConfiguration> = ImmutableList.of()
        val live = MediaItem.LiveConfiguration.Builder()
        val requestMetadata = MediaItem.RequestMetadata.EMPTY
        val uri = Uri.parse(request.uri)
        val drmLicenseUrl = request.drmLicenseUrl
        if (drmLicenseUrl != null) {
            val widevine = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
            widevine.setLicenseUri(Uri.parse(drmLicenseUrl))
            widevine.setLicenseRequestHeaders(request.drmHeaders)
            widevine.setPlayClearContentWithoutKey(false)
            drm = widevine.build()
        }
        val mimeType = when (request.formatHint) {
            "hls" -> "application/x-mpegURL"
            "dash" -> "application/dash+xml"
            else -> null
        }
        val sideloaded = request.subtitles.filter { !NativePlayerSubtitles.handles(it.uri) }
        if (sideloaded.isNotEmpty()) {
            subtitleConfigurations = ImmutableList.copyOf(
                sideloaded.map { subtitle ->
                    val config = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.uri))
                    val subtitleMime = subtitle.mimeType ?: subtitleMimeType(subtitle.uri)
                    config.setMimeType(subtitleMime)
                    config.setLanguage(subtitle.language)
                    config.setLabel(subtitle.label)
                    config.build()
                },
            )
        }
        val itemBuilder = MediaItem.Builder()
        if (uri != null) {
            itemBuilder
                .setUri(uri)
                .setMimeType(mimeType)
                .setDrmConfiguration(drm)
                .setSubtitleConfigurations(subtitleConfigurations)
        }
        return itemBuilder
            .setClippingConfiguration(clipping.build())
            .setLiveConfiguration(live.build())
            .setMediaMetadata(metadata)
            .setRequestMetadata(requestMetadata)
            .build()
    }

    fun mediaSource(
        context: Context,
        request: NativePlayerRequest,
        rebase: ResolvingDataSource.Resolver? = null,
        onAuthFailure: (Int) -> Unit = {},
    ): MediaSource {
        val item = mediaItem(request)
        val factory = DefaultMediaSourceFactory(dataSourceFactory(context, request, rebase), extractorsFactory())
        factory.setLoadErrorHandlingPolicy(AuthFailurePolicy(onAuthFailure))
        return factory.createMediaSource(item)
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
    ) : DefaultRenderersFactory(context) {
        public override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink {
            val sinkBuilder = DefaultAudioSink.Builder(context)
            sinkBuilder.setEnableFloatOutput(enableFloatOutput)
            sinkBuilder.setEnableAudioOutputPlaybackParameters(enableAudioTrackPlaybackParams)
            sinkBuilder.setAudioProcessors(arrayOf(boost))
            return sinkBuilder.build()
        }
    }
}
