// Stand-in for the mediation SDK's (ironSource's) base adapter listener, a shrunk class of the ad
// SDK. A real listener also implements InterstitialListener and ShowListener.
package unnamed

interface AdListener
