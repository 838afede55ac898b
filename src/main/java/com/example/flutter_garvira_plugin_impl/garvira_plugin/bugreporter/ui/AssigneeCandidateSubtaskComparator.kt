package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.LinkedIssueDefaults

import o10.r0_2

class AssigneeCandidateSubtaskComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be r0_2 with a String f(), or the cast throws.
        val o1Subtask = LinkedIssueDefaults.isTestSubtask((o1 as r0_2<*, *>).f() as String)
        val o2Subtask = LinkedIssueDefaults.isTestSubtask((o2 as r0_2<*, *>).f() as String)
        // Test subtasks map to 1 and sort last. Two test entries, or two non-test entries, compare
        // equal.
        return compareValues(
            if(o1Subtask) 1 else 0,
            if(o2Subtask) 1 else 0
        )
    }
}
