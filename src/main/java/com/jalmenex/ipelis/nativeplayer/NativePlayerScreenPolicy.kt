package com.jalmenex.ipelis.nativeplayer

/**
 * The decision logic for how the native player screen attaches to playback
 * when it is created and what happens to playback when it is destroyed,
 * with no Android types.
 */
object NativePlayerScreenPolicy {

    /** What [onCreate] should do with the requested/active playback. */
    enum class Start {
        /** Load the incoming request. */
        LOAD,

        /** Attach this screen to the existing playback. */
        ADOPT,

        /** The playback is in mini mode and no screen was requested: go back to the app. */
        BOUNCE_TO_APP,

        /** Nothing to attach: close the screen. */
        LEAVE,
    }

    /**
     * The decision table. Priority:
     *  1. An incoming request ([hasRequest]) is always loaded.
     *  2. No request but the playback is dead: close.
     *  3. In mini, and a screen was requested: attach to the playback.
     *  4. In mini alone: go back to the app.
     *  5. A screen was requested and the playback has none: attach to it.
     *  6. Otherwise: close.
     */
    fun onCreate(
        hasRequest: Boolean,
        playbackAlive: Boolean,
        playbackInMini: Boolean,
        screenRequested: Boolean,
        playbackHasScreen: Boolean,
    ): Start {
        if (hasRequest) return Start.LOAD
        if (!playbackAlive) return Start.LEAVE
        if (playbackInMini && screenRequested) return Start.ADOPT
        if (playbackInMini) return Start.BOUNCE_TO_APP
        if (screenRequested && !playbackHasScreen) return Start.ADOPT
        return Start.LEAVE
    }

    /** What [onDestroy] should do with the playback on teardown. */
    enum class End { KEEP_PLAYING, END_PLAYBACK, NOTHING }

    /**
     * Nothing to do if this screen was never attached; keep the playback
     * running if it was handed to mini mode, otherwise end it.
     */
    fun onDestroy(attached: Boolean, handedToMini: Boolean): End = when {
        !attached -> End.NOTHING
        handedToMini -> End.KEEP_PLAYING
        else -> End.END_PLAYBACK
    }
}
