package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.LinkedIssueDefaults

import kotlin.Pair

class AssigneeCandidateSubtaskComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be Pair with a String second, or the cast throws.
        val o1Subtask = LinkedIssueDefaults.INSTANCE.isTestSubtask((o1 as Pair<*, *>).second as String)
        val o2Subtask = LinkedIssueDefaults.INSTANCE.isTestSubtask((o2 as Pair<*, *>).second as String)
        // Test subtasks map to 1 and sort last. Two test entries, or two non-test entries, compare
        // equal.
        return compareValues(
            if(o1Subtask) 1 else 0,
            if(o2Subtask) 1 else 0
        )
    }
}
