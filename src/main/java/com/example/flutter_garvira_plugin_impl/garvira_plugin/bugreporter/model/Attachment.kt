package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** A file uploaded to the created issue. */
class Attachment(
    val fileName: String,
    val data: ByteArray,
    val mimeType: String
)
