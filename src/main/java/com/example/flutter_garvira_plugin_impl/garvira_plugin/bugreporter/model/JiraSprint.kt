package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** A sprint of the project's board; state is "active", "future" or "closed". */
data class JiraSprint(val id: Int, val name: String, val state: String)
