// Stand-in for Firebase (FirebaseApp and FirebaseOptions), not the real SDK: a local registry of
// the apps that were initialized.
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(val applicationId: String, val apiKey: String?, val projectId: String?) {
    class Builder {
        private var applicationId = ""
        private var apiKey: String? = null
        private var projectId: String? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setProjectId(value: String) = apply { projectId = value }
        /**
         * build() here accepts an empty application id, while the real FirebaseOptions.Builder
         * throws IllegalStateException("ApplicationId must be set.").
         */
        fun build() = FirebaseOptions(applicationId, apiKey, projectId)
    }
}

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        /** The default app; fails when none was initialized. */
        internal fun getInstance(): FirebaseApp = synchronized(apps) { apps.firstOrNull() }
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")

        /** Reads the options from the app's string resources; null when they are absent. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            fun string(name: String) = context.resources.getIdentifier(name, "string", context.packageName)
                .takeIf { it != 0 }?.let { context.getString(it) }
            val appId = string("google_app_id") ?: return null
            val builder = FirebaseOptions.Builder().setApplicationId(appId)
            string("google_api_key")?.let { builder.setApiKey(it) }
            string("project_id")?.let { builder.setProjectId(it) }
            return initializeApp(context, builder.build())
        }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(apps.isEmpty()) { "FirebaseApp name [DEFAULT] already exists!" }
            FirebaseApp(options).also { apps += it }
        }
    }
}
