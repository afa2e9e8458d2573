// Stand-in for Firebase Remote Config, not the real SDK or its server. The server is a local JSON
// template ({"parameters": {key: {"defaultValue": {"value": ...}}}}) at the path that the system
// property remoteconfig.template gives; its changes are pushed to the update listeners.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.io.File
import org.json.JSONObject
import kotlin.concurrent.thread

class FirebaseRemoteConfigException(message: String, cause: Throwable) : FirebaseException(message, cause)

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults = mapOf<String, String>()
    @Volatile private var fetched: Map<String, String>? = null
    @Volatile private var active = mapOf<String, String>()
    private var lastFetchMillis = 0L
    private val listeners = mutableListOf<ConfigUpdateListener>()
    private var watcher: Thread? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Fetches the template, unless a fetch within the minimum interval is still held, and activates it. */
    fun fetchAndActivate(): Task<Boolean> {
        val now = System.currentTimeMillis()
        if (fetched == null || now - lastFetchMillis >= settings.minimumFetchIntervalInSeconds * 1000) {
            fetched = try {
                readTemplate()
            } catch (e: Exception) {
                return Tasks.forException(FirebaseRemoteConfigException("Fetch failed: ${e.message}", e))
            }
            lastFetchMillis = now
        }
        return activate()
    }

    /** Makes the last fetched values active; true when they differ from the active ones. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        val changed = values != active
        active = values
        return Tasks.forResult(changed)
    }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        synchronized(listeners) {
            listeners += listener
            if (watcher == null) watcher = thread(isDaemon = true, name = "remote-config-watcher") { watch() }
        }
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String): Double = (active[key] ?: defaults[key])?.toDoubleOrNull() ?: 0.0

    fun getLong(key: String): Long = (active[key] ?: defaults[key])?.toLongOrNull() ?: 0L

    /** Polls the template and pushes each change, with the keys that changed, to every listener. */
    private fun watch() {
        while (true) {
            Thread.sleep(500)
            val latest = try {
                readTemplate()
            } catch (e: Exception) {
                continue
            }
            val previous = fetched.orEmpty()
            val changed = (latest.keys + previous.keys).filter { latest[it] != previous[it] }.toSet()
            if (changed.isEmpty()) continue
            fetched = latest
            synchronized(listeners) { listeners.toList() }.forEach { it.onUpdate(ConfigUpdate(changed)) }
        }
    }

    private fun readTemplate(): Map<String, String> {
        val path = System.getProperty(TEMPLATE_PROPERTY) ?: throw IllegalStateException("No template set in $TEMPLATE_PROPERTY")
        val parameters = JSONObject(File(path).readText()).getJSONObject("parameters")
        return parameters.keys().asSequence().associateWith {
            parameters.getJSONObject(it).getJSONObject("defaultValue").getString("value")
        }
    }

    companion object {
        const val TEMPLATE_PROPERTY = "remoteconfig.template"
        private val instances = mutableMapOf<FirebaseApp, FirebaseRemoteConfig>()

        /** The instance of the default app; fails when no default app exists. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = FirebaseApp.getInstance().let { app ->
            synchronized(instances) { instances.getOrPut(app) { FirebaseRemoteConfig() } }
        }
    }
}
