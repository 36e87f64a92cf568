package com.jalmenex.ipelis.nativeplayer

import androidx.media3.datasource.HttpDataSource

object PlaybackErrorInfo {
    /** The HTTP status of the first invalid response in [error]'s cause chain, or null. */
    fun httpStatus(error: Throwable?): Int? {
        var cause = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
        }
        return null
    }
}
