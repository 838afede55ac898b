/*
 * Forwards each edit of the assignee search text to BugReporterActivity.performSearch, passing the
 * items, labels, adapter, status and list views, the handler and the searchVersion value it was
 * built with. The watcher keeps no state of its own, so the activity does all the searching and
 * updating.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import n20.k1_2

class AssigneeKeywordSearchWatcher(
    private val handler: Handler,
    private val searchVersion: k1_2.f_2,
    private val activity: BugReporterActivity,
    private val items: MutableList<BugReporterActivity.AssigneeSearchItem>,
    private val labels: MutableList<String>,
    private val adapter: ArrayAdapter<String>,
    private val statusView: TextView,
    private val listView: ListView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence becomes an empty query rather than being skipped.
        val query = s?.toString() ?: ""
        activity.performSearch(handler, searchVersion, items, labels, adapter, statusView, listView, query)
    }
}
