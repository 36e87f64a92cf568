// Stand-in for the mediation SDK's (ironSource's) interstitial adapter listener, a shrunk class
// of the ad SDK: the load and click callbacks an adapter forwards.
package unnamed

interface InterstitialListener : AdListener {
    fun onAdLoadSuccess()
    fun onAdLoadSuccessWithExtraData(extraData: Map<String, Any>)
    fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String)
    fun onAdShowFailed(errorCode: Int, errorMessage: String)
    fun onAdClicked()
}
