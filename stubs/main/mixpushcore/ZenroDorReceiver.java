// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): the base
// class of the app's push receivers. ZenroDorClient calls these on the thread that delivers.
package mixpushcore;

import android.content.Context;

import com.zenrodor.core.ZenroDorMessage;

public abstract class ZenroDorReceiver {
    /** A message reached the device. */
    public void onNotificationArrived(Context context, ZenroDorMessage message) {
    }

    /** The user tapped the notification of a message. */
    public void onNotificationClicked(Context context, ZenroDorMessage message) {
    }

    /** The device registered on a platform. */
    public abstract void onRegisterSucceed(Context context, ZenroDorPlatform platform);

    /** A tap that carries no message asks for the app to be opened. */
    public void openApp(Context context) {
    }
}
