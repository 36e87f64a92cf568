package com.jalmenex.ipelis.nativeplayer

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource

/**
 * The rebase hook of the media data sources. Requests of the current source go to its URL and
 * headers of the moment, so after [renew] its next requests reach the renewed URL with the
 * renewed headers. Requests under the source's base path (segments next to a playlist) move to
 * the renewed base as well.
 */
class UrlRebase : ResolvingDataSource.Resolver {
    /** The URL the source was loaded with, where its requests go now, and their headers. */
    private class Source(val origin: String, val target: String, val headers: Map<String, String>)

    @Volatile
    private var source: Source? = null

    /** The source about to be loaded; an earlier renewal no longer applies. */
    fun setSource(uri: String, headers: Map<String, String>) {
        source = Source(uri, uri, headers)
    }

    /** Points the current source at [uri] with [headers]; "failed" when no source is set. */
    fun renew(uri: String, headers: Map<String, String>): String {
        val current = source ?: return "failed"
        source = Source(current.origin, uri, headers)
        return "ok"
    }

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val current = source ?: return dataSpec
        val requested = dataSpec.uri.toString()
        val from = base(current.origin)
        val to = base(current.target)
        val rebased = when {
            requested == current.origin -> current.target
            from != null && to != null && requested.startsWith(from) -> to + requested.removePrefix(from)
            else -> return dataSpec
        }
        return dataSpec.withUri(Uri.parse(rebased)).withAdditionalHeaders(current.headers)
    }

    /** The renewed URL is reported as the original, so relative URLs keep resolving under it. */
    override fun resolveReportedUri(uri: Uri): Uri {
        val current = source ?: return uri
        return if (uri.toString() == current.target) Uri.parse(current.origin) else uri
    }

    /** The URL up to and with its last path slash, without the query; null when it has no path. */
    private fun base(uri: String): String? {
        val plain = uri.substringBefore('?')
        val slash = plain.lastIndexOf('/')
        return if (slash > plain.indexOf("://") + 2) plain.substring(0, slash + 1) else null
    }
}
