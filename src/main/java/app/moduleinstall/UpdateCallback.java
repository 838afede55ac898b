/*
 * Carries one status update. a(obj) casts obj to yo.a_2 and hands it the update, so other types
 * throw ClassCastException; b does nothing.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.internal.e_2;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public final class UpdateCallback implements e_2.b_2 {
    public final ModuleInstallStatusUpdate update;

    public UpdateCallback(InstallStatusStub stub, ModuleInstallStatusUpdate update) {
        this.update = update;

    }

    @Override
    public final void a(Object obj) {
        ((yo.a_2) obj).a(update);
    }

    @Override
    public final void b() {
    }
}
