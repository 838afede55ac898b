/*
 * Orders dynamic fields by ascending BugReporterActivity.fieldSortIndex, so a field with index 2
 * comes before one with index 5, and equal indexes compare as equal.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraDynamicField

class DynamicFieldSortComparator : Comparator<JiraDynamicField> {

    override fun compare(a: JiraDynamicField, b: JiraDynamicField): Int =
        compareValues(BugReporterActivity.fieldSortIndex(a), BugReporterActivity.fieldSortIndex(b))
}
