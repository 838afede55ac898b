// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// how a chat message is shown in the status bar and which activity its notification opens.
package com.qiyukf.nimlib.sdk;

import android.app.Activity;

import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum;

import java.io.Serializable;

public class StatusBarNotificationConfig implements Serializable {
    public Class<? extends Activity> notificationEntrance;
    public NotificationExtraTypeEnum notificationExtraType = NotificationExtraTypeEnum.MESSAGE;
    public int notificationSmallIconId;
}
