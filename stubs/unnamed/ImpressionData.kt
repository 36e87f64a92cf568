// Stand-in for LevelPlay's (ironSource's) impression data, a shrunk class of the ad SDK: an
// impression's JSON and the fields read from it (the served mediation-sdk 9.0.0 has no such type
// on its listener).
package unnamed

import org.json.JSONObject

class ImpressionData(val json: JSONObject) {
    val auctionId: String? get() = string("auctionId")
    val mediationAdUnitId: String? get() = string("mediationAdUnitId")
    val adFormat: String? get() = string("adFormat")
    val adNetwork: String? get() = string("adNetwork")
    val instanceId: String? get() = string("instanceId")
    val creativeId: String? get() = string("creativeId")
    val instanceName: String? get() = string("instanceName")
    val precision: String? get() = string("precision")
    /** Null when absent or not a number. */
    val revenue: Double? get() = json.optDouble("revenue").takeUnless { it.isNaN() }

    private fun string(key: String): String? = if (json.isNull(key)) null else json.optString(key)

    override fun toString() = json.toString()
}
