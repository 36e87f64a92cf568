// Stand-in for the Vungle SDK's remote configuration (com.vungle.ads.internal.ConfigManager):
// only the ILRD switches. Whoever plays the SDK sets them, as the downloaded config would.
package com.vungle.ads.internal

object ConfigManager {
    private val ilrdEnabled = HashMap<String, Boolean>()
    private val ilrdCategories = HashMap<String, String>()

    /** Whether impression-level revenue data is collected from [provider] ("max", "levelplay"). */
    @Synchronized
    fun isIlrdEnabled(provider: String): Boolean = ilrdEnabled[provider] == true

    /** The configured category (communicator id) for [provider], or null when none is set. */
    @Synchronized
    fun getIlrdCategory(provider: String): String? = ilrdCategories[provider]

    @Synchronized
    fun setIlrdEnabled(provider: String, enabled: Boolean) {
        ilrdEnabled[provider] = enabled
    }

    @Synchronized
    fun setIlrdCategory(provider: String, category: String?) {
        if (category == null) ilrdCategories.remove(provider) else ilrdCategories[provider] = category
    }
}
