package com.jalmenex.ipelis.nativeplayer

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Media3's default load-error handling, which also reports an HTTP 401 or 403 response
 * through [onAuthFailure] with its code.
 */
class AuthFailurePolicy(private val onAuthFailure: (Int) -> Unit) : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val status = PlaybackErrorInfo.httpStatus(loadErrorInfo.exception)
        if (status == 401 || status == 403) onAuthFailure(status)
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
