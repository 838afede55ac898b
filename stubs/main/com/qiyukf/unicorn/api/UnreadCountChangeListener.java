// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// told when the number of unread chat messages changes.
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
