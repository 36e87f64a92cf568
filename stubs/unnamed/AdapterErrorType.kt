// Stand-in for the mediation SDK's (ironSource's) adapter load-error type, a shrunk class of the
// ad SDK. No file names it; it is the type of VungleAdapter.getLoadErrorType and of
// InterstitialListener.onAdLoadFailed's first argument.
package unnamed

enum class AdapterErrorType { NO_FILL, INTERNAL }
