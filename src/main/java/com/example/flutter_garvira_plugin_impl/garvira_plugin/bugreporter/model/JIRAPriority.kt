package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import java.util.Locale

/**
 * A JIRA priority. [displayName] maps JIRA's standard names to P0..P4; other names are shown as
 * they are.
 */
data class JIRAPriority(val id: String, val name: String) {

    val displayName: String
        get() = when (name.lowercase(Locale.ROOT)) {
            "highest" -> "P0"
            "high" -> "P1"
            "medium" -> "P2"
            "low" -> "P3"
            "lowest" -> "P4"
            else -> name
        }

    companion object {
        val highest = JIRAPriority("1", "Highest")
        val high = JIRAPriority("2", "High")
        val medium = JIRAPriority("3", "Medium")
        val low = JIRAPriority("4", "Low")
    }
}
