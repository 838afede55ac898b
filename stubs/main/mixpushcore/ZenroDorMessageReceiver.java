// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): the vendor
// side's system receiver (declared in the app's manifest). The push service delivers a message as a
// broadcast whose extras carry it; this builds the message and hands it to ZenroDorClient. A tap
// also opens the app; a tap whose extras carry no message only asks for the app to be opened.
package mixpushcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrodor.core.ZenroDorMessage;

public class ZenroDorMessageReceiver extends BroadcastReceiver {
    /** A message reached the device. */
    public static final String ACTION_ARRIVED = "mixpushcore.action.MESSAGE_ARRIVED";
    /** The user tapped the notification of a message. */
    public static final String ACTION_CLICKED = "mixpushcore.action.MESSAGE_CLICKED";
    // The extras that carry the message.
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_PLATFORM = "platform";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_PASS_THROUGH = "passThrough";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String description = intent.getStringExtra(EXTRA_DESCRIPTION);
        String payload = intent.getStringExtra(EXTRA_PAYLOAD);
        ZenroDorMessage message = title == null && description == null && payload == null ? null
                : new ZenroDorMessage(title, description, intent.getStringExtra(EXTRA_PLATFORM), payload,
                        intent.getBooleanExtra(EXTRA_PASS_THROUGH, false));
        ZenroDorClient client = ZenroDorClient.getInstance();
        if (ACTION_ARRIVED.equals(intent.getAction())) {
            if (message != null) {
                client.notifyMessageArrived(message);
            }
            return;
        }
        if (!ACTION_CLICKED.equals(intent.getAction())) {
            return;
        }
        if (message != null) {
            client.notifyMessageClicked(message);
        } else {
            client.notifyOpenApp();
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
