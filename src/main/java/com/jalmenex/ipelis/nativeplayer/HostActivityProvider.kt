package com.jalmenex.ipelis.nativeplayer

import android.app.Activity

/** Gives the activity the app currently shows, or null. */
typealias HostActivityProvider = () -> Activity?
