// Stand-in for a shrunk class of the LevelPlay/ironSource SDK: wraps a LevelPlay impression
// listener for the SDK's older impression-listener registry. Two adapters of the same listener are
// equal, so removing a fresh adapter removes the one that was added.
package unnamed

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

data class ImpressionListenerAdapter(val listener: LevelPlayImpressionDataListener) {
    fun onImpressionSuccess(impressionData: ImpressionData) {
        listener.onImpressionSuccess(impressionData)
    }
}
