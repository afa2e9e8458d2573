/*
 * Holds the assistant's system prompt, model name, sampling settings and welcome text as
 * observable state flows, seeded with built-in values and later overwritten from Firebase Remote
 * Config. initialize makes sure a FirebaseApp exists, registers the current flow values as Remote
 * Config defaults, starts one fetch-and-activate and then listens for real-time updates. Both the
 * fetch callback and the update listener lead into applyConfigValues, the only code that changes
 * the six setting flows after they are created. isFetched turns true only after the first
 * successful fetch, and nothing here sets it back to false.
 */
package com.example

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RemoteConfigManager {
    private const val TAG = "RemoteConfigManager"

    /**
     * Each built-in value is what collectors see until a remote value is applied, and initialize
     * also registers it as the Remote Config default for its key.
     */
    private val _systemPrompt = MutableStateFlow("You are TravelEye AI, an elite virtual travel concierge and autonomous logistics guide. You help travelers explore live streams, find flight or hotel recommendations, discover local hidden gems, culture, languages, and plan their dream itineraries. Keep your answers exciting, elegant, and highly professional!")
    val systemPrompt: StateFlow<String> = _systemPrompt.asStateFlow()

    private val _modelName = MutableStateFlow("gemini-3.5-flash")
    val modelName: StateFlow<String> = _modelName.asStateFlow()

    private val _temperature = MutableStateFlow(0.7f)
    val temperature: StateFlow<Float> = _temperature.asStateFlow()

    private val _topP = MutableStateFlow(0.95f)
    val topP: StateFlow<Float> = _topP.asStateFlow()

    private val _topK = MutableStateFlow(40)
    val topK: StateFlow<Int> = _topK.asStateFlow()

    private val _welcomeMessage = MutableStateFlow("Welcome to TravelEye elite concierge. How may I elevate your global exploration today?")
    val welcomeMessage: StateFlow<String> = _welcomeMessage.asStateFlow()

    /**
     * Stays false if the first fetch fails, even when a later real-time update applies new values.
     */
    private val _isFetched = MutableStateFlow(false)
    val isFetched: StateFlow<Boolean> = _isFetched.asStateFlow()

    /**
     * Every exception is caught, so a failure is only logged and the flows keep their current
     * values. Calling this again repeats the setup and adds another update listener.
     */
    fun initialize(context: Context) {
        try {
            var isInitialized = false
            try {
                // An existing app counts as initialized. Otherwise initializeApp is tried, and it
                // returns null when it finds no configuration resources.
                val apps = FirebaseApp.getApps(context)
                if (apps.isNotEmpty()) {
                    isInitialized = true
                } else {
                    val app = FirebaseApp.initializeApp(context)
                    if (app != null) {
                        isInitialized = true
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Standard FirebaseApp initialization failed: ${e.message}")
            }

            // Reached when no app exists and the resource-based setup threw or returned null, so
            // options are built in code instead.
            if (!isInitialized) {
                Log.w(TAG, "Initializing FirebaseApp with manual/programmatic options fallback.")
                try {
                    val options = FirebaseOptions.Builder()
                        .setApplicationId("1:1234567890:android:abcdef1234567890")
                        .setApiKey("placeholder_api_key_for_remote_config")
                        .setProjectId("placeholder-project-id")
                        .build()
                    FirebaseApp.initializeApp(context, options)
                    isInitialized = true
                } catch (innerE: Exception) {
                    Log.e(TAG, "Programmatic FirebaseApp initialization failed: ${innerE.message}", innerE)
                }
            }

            // FirebaseRemoteConfig.getInstance throws when there is no default app, so setup stops
            // here and the built-in values stay in place.
            if (!isInitialized) {
                Log.e(TAG, "FirebaseApp could not be initialized. Remote Config is unavailable.")
                return
            }

            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // A minimum fetch interval of zero means each fetch asks the server instead of reusing
            // cached values.
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)

            // The numbers are widened to Double and Long so they match the getDouble and getLong
            // reads in applyConfigValues.
            val defaults = mapOf(
                "gemini_system_prompt" to _systemPrompt.value,
                "gemini_model" to _modelName.value,
                "gemini_temperature" to _temperature.value.toDouble(),
                "gemini_top_p" to _topP.value.toDouble(),
                "gemini_top_k" to _topK.value.toLong(),
                "ai_assistant_welcome_message" to _welcomeMessage.value
            )
            remoteConfig.setDefaultsAsync(defaults)

            fetchAndActivate(remoteConfig)

            // Real-time updates only fetch new values. Reads do not see them until activate
            // completes, which is why applyConfigValues runs inside its callback.
            remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
                override fun onUpdate(configUpdate: ConfigUpdate) {
                    Log.d(TAG, "Config updated keys: ${configUpdate.updatedKeys}")
                    remoteConfig.activate().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d(TAG, "Real-time config activated successfully")
                            applyConfigValues(remoteConfig)
                        }
                    }
                }

                override fun onError(error: FirebaseRemoteConfigException) {
                    Log.e(TAG, "Config update listener error: ${error.message}", error)
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Remote Config: ${e.message}", e)
        }
    }

    /**
     * On failure no flow changes and isFetched stays false.
     */
    private fun fetchAndActivate(remoteConfig: FirebaseRemoteConfig) {
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d(TAG, "Fetch and activate succeeded")
                applyConfigValues(remoteConfig)
                _isFetched.value = true
            } else {
                Log.e(TAG, "Fetch and activate failed")
            }
        }
    }

    /**
     * Reads every key from the active config. An empty string or a numeric zero is treated as no
     * value and keeps the current one.
     */
    private fun applyConfigValues(remoteConfig: FirebaseRemoteConfig) {
        try {
            val promptValue = remoteConfig.getString("gemini_system_prompt")
            _systemPrompt.value = promptValue.ifEmpty { _systemPrompt.value }

            val modelValue = remoteConfig.getString("gemini_model")
            _modelName.value = modelValue.ifEmpty { _modelName.value }

            // For example, a remote temperature of 0.0 leaves 0.7 in place, while 0.2 replaces it.
            val tempValue = remoteConfig.getDouble("gemini_temperature")
            if (tempValue != 0.0) {
                _temperature.value = tempValue.toFloat()
            }

            val topPValue = remoteConfig.getDouble("gemini_top_p")
            if (topPValue != 0.0) {
                _topP.value = topPValue.toFloat()
            }

            val topKValue = remoteConfig.getLong("gemini_top_k")
            if (topKValue != 0L) {
                // toInt keeps only the low 32 bits, so a remote value outside the Int range turns
                // into a different number.
                _topK.value = topKValue.toInt()
            }

            val welcomeValue = remoteConfig.getString("ai_assistant_welcome_message")
            _welcomeMessage.value = welcomeValue.ifEmpty { _welcomeMessage.value }

            Log.d(TAG, "Applied Remote Config values: modelName=${_modelName.value}, temp=${_temperature.value}, welcomeMessage=${_welcomeMessage.value}")
        } catch (e: Exception) {
            Log.e(TAG, "Error applying config values: ${e.message}", e)
        }
    }
}
