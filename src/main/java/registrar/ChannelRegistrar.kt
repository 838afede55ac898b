package registrar

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * Attached by MainActivity.configureFlutterEngine with the Activity and the engine's messenger.
 * No channel or method of it is named anywhere in the app, so it opens none.
 */
class ChannelRegistrar {
    fun register(activity: Activity, messenger: BinaryMessenger): ChannelRegistrar = this
}
