/*
 * Shows a switch that starts or stops the shared SandboxViewerManager web server, plus a line of
 * text with the server's address. The switch is first set from the manager's current state, and
 * only then is the listener attached. Each toggle is followed by a text refresh that reads the
 * manager rather than the switch, so a failed start still shows as not running.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.didichuxing.doraemonkit.kit.core.BaseFragment
import com.didichuxing.doraemonkit.widget.titlebar.HomeTitleBar
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea

class SandboxViewerFragment : BaseFragment() {

    private lateinit var switchServer: Switch
    private lateinit var tvServerMessage: TextView

    override fun onRequestLayout(): Int = R.layout.fragment_sandbox_viewer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DokitSafeArea.applyRootInsets(view)
        val titleBar = findViewById<HomeTitleBar>(R.id.title_bar)
        titleBar.setTitle(R.string.sandbox_viewer)
        titleBar.setListener(object : HomeTitleBar.OnTitleBarClickListener {
            override fun onRightClick() {
                finish()
            }
        })
        switchServer = findViewById(R.id.switch_server)
        tvServerMessage = findViewById(R.id.tv_server_message)

        val manager = SandboxViewerManager.instance
        switchServer.isChecked = manager.isServerRunning()
        updateServerMessage()

        // Attached after the initial isChecked assignment, so setting that value does not start or
        // stop the server. With no context, the start is skipped.
        switchServer.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                context?.let { manager.startServer(it) }
            } else {
                manager.stopServer()
            }
            updateServerMessage()
        }
    }

    /**
     * An empty message means the manager reports no live server, so the not-started text is shown
     * instead of a URL.
     */
    private fun updateServerMessage() {
        val message = SandboxViewerManager.instance.serverMessage()
        if (message.isNotEmpty()) {
            tvServerMessage.text = "$message，在浏览器中打开链接开始工作吧"
        } else {
            tvServerMessage.text = "服务未启动"
        }
    }
}
