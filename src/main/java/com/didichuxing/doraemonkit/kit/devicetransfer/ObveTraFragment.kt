/*
 * Opens the device transfer screen. Once the view exists, it applies the safe-area insets, sets up
 * the title bar and starts the native transfer services. It then hands off to the plugin's
 * transfer page and closes itself. The services are started before openObveTra so they are already
 * running when that page appears.
 */
package com.didichuxing.doraemonkit.kit.devicetransfer

import android.os.Bundle
import android.view.View
import com.didichuxing.doraemonkit.kit.core.BaseFragment
import com.didichuxing.doraemonkit.kit.obvetra.ObveTraManager
import com.didichuxing.doraemonkit.widget.titlebar.HomeTitleBar
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea

class ObveTraFragment : BaseFragment() {
    override fun onRequestLayout(): Int {
        return R.layout.dk_fragment_webview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DokitSafeArea.applyRootInsets(view)
        val titleBar = findViewById<HomeTitleBar>(R.id.title_bar)
        titleBar.setTitle(R.string.device_transfer)
        titleBar.setListener(object : HomeTitleBar.OnTitleBarClickListener {
            override fun onRightClick() {
                // The right-hand title bar button only closes this fragment.
                finish()
            }
        })

        // 初始化 ObveTraManager
        initNativeServices()
        // 打开设备传输
        FlutterGarviraPluginImpl.openObveTra()
        // 关闭当前页面
        finish()
    }

    /**
     * 初始化原生端基础服务
     */
    private fun initNativeServices() {
        // If the fragment has no context, nothing is set up here, but openObveTra and finish below
        // still run.
        context?.let { ctx ->
            // 初始化 ObveTraManager
            ObveTraManager.getInstance().init(ctx)

            // 确保传输服务已启动
            ObveTraManager.getInstance().startTransferService()

            // 开始设备发现
            if (!ObveTraManager.getInstance().isDiscoveryRunning) {
                ObveTraManager.getInstance().startDiscovery()
            }
        }
    }
}
