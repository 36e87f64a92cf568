package com.jalmenex.ipelis.nativeplayer

import java.io.IOException

/** Signals that the server ignored the requested byte range. */
class RangeIgnoredException : IOException("the server ignored the byte range")
