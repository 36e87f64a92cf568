package com.jalmenex.ipelis.nativeplayer

import android.util.Log

object Logger {
    private const val TAG = "NativePlayer"

    fun log(message: String) {
        Log.w(TAG, message)
    }
}
