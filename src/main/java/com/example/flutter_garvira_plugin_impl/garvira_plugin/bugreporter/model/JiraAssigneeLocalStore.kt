package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import java.util.Locale

/**
 * The team directory the reporter offers before asking JIRA: who works on the client, web and
 * server side. Entries without an account id are resolved through a JIRA user search by email or
 * name. The directory ships with the app in [entries].
 */
object JiraAssigneeLocalStore {

    enum class Team { CLIENT, WEB, SERVER }

    data class LocalAssignee(
        val accountId: String?,
        val name: String,
        val email: String?,
        val team: Team
    ) {
        val displayLabel: String
            get() = if (email.isNullOrBlank()) name else "$name ($email)"
    }

    /** The directory; none of its members is in this build. */
    private val entries: List<LocalAssignee> = emptyList()

    fun findByAccountId(accountId: String?): LocalAssignee? {
        if (accountId.isNullOrBlank()) return null
        return entries.firstOrNull { it.accountId == accountId }
    }

    /** True when the account belongs to a client-team member. */
    fun isClientAccount(accountId: String?): Boolean {
        return findByAccountId(accountId)?.team == Team.CLIENT
    }

    fun findByTeam(team: Team): List<LocalAssignee> = entries.filter { it.team == team }

    /** Matches the keyword against names and emails, ignoring case. */
    fun search(keyword: String): List<LocalAssignee> {
        val query = keyword.trim().lowercase(Locale.ROOT)
        if (query.isEmpty()) return emptyList()
        return entries.filter {
            it.name.lowercase(Locale.ROOT).contains(query) ||
                it.email?.lowercase(Locale.ROOT)?.contains(query) == true
        }
    }
}
