package com.jalmenex.ipelis.nativeplayer

import android.util.Log

object ErrorReporter {
    private const val TAG = "NativePlayer"

    fun report(error: Throwable) {
        Log.w(TAG, "unexpected failure", error)
    }
}
