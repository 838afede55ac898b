package com.cyvaza.pixcheese.channel.network

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * Made by MainActivity.configureFlutterEngine with the Activity and the engine's messenger. No
 * channel or method of it is named anywhere in the app, so it opens none.
 */
class NetworkChannel(activity: Activity, messenger: BinaryMessenger)
