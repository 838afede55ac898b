// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// what a notification's intent carries: the message itself, or a JSON array of messages.
package com.qiyukf.nimlib.sdk.msg.constant;

public enum NotificationExtraTypeEnum {
    MESSAGE,
    JSON_ARR_STR
}
