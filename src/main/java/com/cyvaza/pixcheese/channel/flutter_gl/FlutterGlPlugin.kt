package com.cyvaza.pixcheese.channel.flutter_gl

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The engine plugin that the native image codec reaches through ImageCodec.updateTexture when it
 * has drawn a frame into a GL texture. MainActivity adds the one instance to the engine and hands
 * the same instance to ImageCodec.setGLPlugin. It keeps the latest texture the codec reported
 * (size and GL texture name); the GL drawing itself happens in the native code's context.
 */
class FlutterGlPlugin : FlutterPlugin {

    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    @Volatile
    var textureWidth = 0
        private set

    @Volatile
    var textureHeight = 0
        private set

    @Volatile
    var textureSize = 0
        private set

    @Volatile
    var textureId = 0
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = null
    }

    /**
     * Called from the native codec's thread (through ImageCodec.updateTexture) with the frame's
     * size, its byte size and the GL texture it was drawn into.
     */
    fun updateTexture(width: Int, height: Int, size: Int, textureId: Int) {
        Log.d(TAG, "updateTexture textureId=$textureId ${width}x$height size=$size attached=${binding != null}")
        textureWidth = width
        textureHeight = height
        textureSize = size
        this.textureId = textureId
    }

    companion object {
        private const val TAG = "FlutterGlPlugin"
    }
}
