// Stand-in for the mediation SDK's (ironSource's) show listener, a shrunk class of the ad SDK:
// the callbacks of an ad on screen.
package unnamed

interface ShowListener : AdListener {
    fun onAdImpression()
    fun onAdEnded()
}
