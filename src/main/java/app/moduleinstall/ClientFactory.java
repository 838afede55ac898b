/*
 * Builds a new ModuleInstallClient on each d call from the context, looper, settings, callbacks
 * and listener it receives.
 */
package app.moduleinstall;

import android.content.Context;
import android.os.Looper;

public final class ClientFactory extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 d(Context context, Looper looper, to.e_2 settings, Object options, po.d_2 callbacks, po.j_2 listener) {
        return new ModuleInstallClient(context, looper, settings, callbacks, listener);
    }
}
