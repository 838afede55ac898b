/*
 * Adds an inner GarviRa kit that opens the TSImportPresetFragment page through
 * startUniversalActivity when clicked, hosted by the clicked activity. Nothing runs at app start.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.didichuxing.doraemonkit.kit.importpreset.TSImportPresetFragment
import com.example.flutter_garvira_plugin_impl.R

/**
 * 导入预设内置工具入口
 * 通过 AbstractKit 打开 GarviRa 的导入预设页面。
 */
class ImportPresetPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.import_preset_enter

    override val isInnerKit: Boolean get() = true

    override fun onAppInit(context: Context?) {
    }

    override fun onClickWithReturn(activity: Activity): Boolean {
        startUniversalActivity(TSImportPresetFragment::class.java, activity, null, true)
        // Returning true reports the click as handled by this kit.
        return true
    }
}
