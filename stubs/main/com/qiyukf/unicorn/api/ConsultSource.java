// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// where a consultation was opened from, and the group, staff and VIP level it is routed with.
package com.qiyukf.unicorn.api;

import java.io.Serializable;

public class ConsultSource implements Serializable {
    public final String uri;
    public final String title;
    public final String custom;
    public long groupId;
    public long staffId;
    public int vipLevel;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
