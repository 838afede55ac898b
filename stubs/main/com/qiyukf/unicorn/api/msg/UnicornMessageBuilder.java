// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// builds chat messages; here only the id of the current consultation session is read.
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.unicorn.api.Unicorn;

public final class UnicornMessageBuilder {
    private UnicornMessageBuilder() {
    }

    public static String getSessionId() {
        return Unicorn.currentSessionIdForMessages();
    }
}
