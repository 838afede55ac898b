// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the options given to Unicorn.config.
package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;

public class YSFOptions {
    public long templateId;
    public OnMessageItemClickListener onMessageItemClickListener;
    public boolean isPullMessageFromServer;
    public int pullMessageCount;
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UICustomization uiCustomization;
}
