// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// SDK events; here the satisfaction evaluation of a session, which needs an open session of the current user.
package com.qiyukf.unicorn.api.event;

import android.content.Context;
import android.util.Log;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;

public final class EventService {
    private EventService() {
    }

    public static void openEvaluation(Context context, String sessionId, RequestCallback<Void> callback) {
        boolean open = context != null && sessionId != null && sessionId.equals(UnicornMessageBuilder.getSessionId());
        if (!open) {
            Log.w("Unicorn", "openEvaluation: no open session " + sessionId);
            if (callback != null) {
                callback.onFailed(-1);
            }
            return;
        }
        Log.i("Unicorn", "openEvaluation: session " + sessionId);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
