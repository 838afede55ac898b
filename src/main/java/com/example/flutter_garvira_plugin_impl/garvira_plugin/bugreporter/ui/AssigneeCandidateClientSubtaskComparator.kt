package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.LinkedIssueDefaults

import kotlin.Pair

/**
 * thisThenBy decides first. The client-subtask check only breaks its ties.
 */
class AssigneeCandidateClientSubtaskComparator(private val thisThenBy: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        var result = thisThenBy.compare(o1, o2)

        if (result == 0) {
            // These casts run only on a tie. An argument that is not Pair fails only when
            // thisThenBy returns 0.
            val o1OdcSubtask =  LinkedIssueDefaults.INSTANCE.isClientSubtask((o1 as Pair<*, *>).second as String)
            val o2OdcSubtask =  LinkedIssueDefaults.INSTANCE.isClientSubtask((o2 as Pair<*, *>).second as String)

            // Client subtasks sort first.
            result = compareValues(
                if (o1OdcSubtask) 0 else 1,
                if (o2OdcSubtask) 0 else 1
            )
        }
        return result
    }
}
