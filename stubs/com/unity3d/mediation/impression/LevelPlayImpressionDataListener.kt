// Stand-in for LevelPlay's impression listener (com.unity3d.mediation.impression; the served
// mediation-sdk 9.0.0 passes LevelPlayImpressionData, the code reads ImpressionData).
package com.unity3d.mediation.impression

import unnamed.ImpressionData

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: ImpressionData)
}
