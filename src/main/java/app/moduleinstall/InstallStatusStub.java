/*
 * Receives status updates as a listener. Each G1 call wraps the update in an UpdateCallback and
 * passes it to the held e_2 through d; UpdateCallback.a later hands it to a yo.a_2.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.internal.e_2;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.zag;

public final class InstallStatusStub extends zag {
    public final e_2 callback;

    public InstallStatusStub(e_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void G1(ModuleInstallStatusUpdate moduleInstallStatusUpdate) {
        UpdateCallback updateCallback = new UpdateCallback(this, moduleInstallStatusUpdate);
        e_2 holder = this.callback;
        holder.d(updateCallback);
    }
}
