package com.jalmenex.ipelis.nativeplayer

import java.util.Locale

/** Loopback hosts keep the plain path; parallel reads need a remote HTTP origin. */
fun isRemoteHttp(scheme: String?, host: String?): Boolean {
    if ((!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) || host == null) return false
    // Brackets are stripped so "[::1]" matches. Any host starting with "127." counts as loopback.
    val resolved = host.lowercase(Locale.ROOT).removeSurrounding("[", "]")
    return resolved.isNotEmpty() && resolved != "localhost" && resolved != "::1" &&
        resolved != "0.0.0.0" && !resolved.startsWith("127.")
}
