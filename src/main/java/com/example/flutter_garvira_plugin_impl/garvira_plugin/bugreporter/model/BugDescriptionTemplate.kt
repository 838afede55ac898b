package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/**
 * The description the reporter starts from: the extra info, empty sections for the tester to fill
 * in, and the device info at the end.
 */
fun defaultBugDescriptionTemplate(deviceInfo: String, extraInfo: String = ""): String {
    return """
附加信息：
$extraInfo


前置条件：



测试步骤：
1. 


实际结果：



预期结果：




设备信息：
$deviceInfo
""".trimIndent()
}
