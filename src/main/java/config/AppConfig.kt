/*
 * Keeps one process-wide app id in a volatile field, so a value set on one thread is seen by the
 * others.
 */
package config

/**
 * Holds the WeChat app id that the plugin's Register stored, for the WeChat callback activities.
 */
class AppConfig private constructor() {
    @Volatile
    private var appId: String? = null

    companion object {
        val instance = AppConfig()
    }

    fun appId(): String? = appId

    fun setAppId(appId: String) {
        this.appId = appId
    }
}
