/*
 * Builds and posts one app-update notification. Builder collects the application context, the
 * activity to reopen, the Flutter arguments and the permission flag; build copies them into the
 * helper, and show reads them. show creates the channel, takes title and text from the arguments
 * or from string resources, and posts under a fixed id, so a later show replaces the earlier
 * notice instead of adding another.
 */
package app.notify

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.cyvaza.pixcheese.R

/**
 * The app-update notice asked for by Flutter (APP_UPDATE_DEVICE). Its arguments may carry "title"
 * and "content"; tapping it brings the attached activity back. Without the notification
 * permission nothing is posted.
 */
class NotificationHelper private constructor(builder: Builder) {
    private val context: Context = builder.context
    private val activity: Activity? = builder.activity
    private val arguments: Any? = builder.arguments
    /**
     * False unless setShowNotification(true) was called on the Builder, so by default show posts
     * nothing.
     */
    private val showNotification: Boolean = builder.showNotification

    fun show() {
        if (!showNotification) {
            Log.i(TAG, "notification permission not granted, update notice not posted")
            return
        }
        // With no NotificationManager available, show returns without posting.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every show; creating a channel whose id already exists does not add a second
        // channel.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_update_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // Arguments that are not a Map, or values that are not Strings, fall back to the
        // resources: {"title": 5} gives the app name as title.
        val args = arguments as? Map<*, *>
        val title = args?.get("title") as? String ?: context.getString(R.string.app_name)
        val content = args?.get("content") as? String ?: context.getString(R.string.app_update_available)
        // An application icon of 0 means none is set, so the platform's download-done icon is used
        // as the small icon.
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_download_done
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
        // Without attach the notice gets no content intent, so tapping it opens nothing.
        activity?.let {
            // Targets the attached activity's class; SINGLE_TOP lets an instance already on top
            // take the intent instead of a new one being stacked.
            val intent = Intent(context, it.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * This activity only supplies the application context; the activity to reopen is set
     * separately through attach.
     */
    class Builder(activity: Activity) {
        internal val context: Context = activity.applicationContext
        internal var activity: Activity? = null
        internal var arguments: Any? = null
        internal var showNotification = false

        fun attach(activity: Activity) = apply { this.activity = activity }

        fun setArguments(arguments: Any?) = apply { this.arguments = arguments }

        fun setShowNotification(showNotification: Boolean) = apply { this.showNotification = showNotification }

        fun build() = NotificationHelper(this)
    }

    companion object {
        private const val TAG = "NotificationHelper"
        private const val CHANNEL_ID = "app_update"
        /**
         * Fixed id: each posted notice replaces the previous one.
         */
        private const val NOTIFICATION_ID = 0x5550
    }
}
