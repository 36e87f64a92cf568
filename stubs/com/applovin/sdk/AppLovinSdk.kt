// Stand-in for AppLovin's SDK entry point (com.applovin.sdk.AppLovinSdk): its version only.
package com.applovin.sdk

object AppLovinSdk {
    const val VERSION = "13.1.0"
}
