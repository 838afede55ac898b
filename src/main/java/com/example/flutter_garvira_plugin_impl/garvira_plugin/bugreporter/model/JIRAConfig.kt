package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import android.util.Base64

/**
 * Connection settings for one JIRA project. Email and apiToken may be null; [isConfigured] decides
 * whether the settings are usable.
 */
data class JIRAConfig(
    val baseURL: String,
    val projectKey: String,
    val email: String?,
    val apiToken: String?
) {
    /** REST API v3 base, always ending with "/" so endpoints are appended without one. */
    val apiBaseUrl: String
        get() = baseURL.trimEnd('/') + "/rest/api/3/"

    /** Agile API base, with the same slash rule. */
    val agileBaseUrl: String
        get() = baseURL.trimEnd('/') + "/rest/agile/1.0/"

    /** Basic auth from email and API token, encoded without line breaks. */
    val basicAuthHeader: String
        get() = "Basic " + Base64.encodeToString("$email:$apiToken".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** All four values must be non-blank. */
    val isConfigured: Boolean
        get() = baseURL.isNotBlank() && projectKey.isNotBlank() &&
            !email.isNullOrBlank() && !apiToken.isNullOrBlank()
}
