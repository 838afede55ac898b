/*
 * Turns a stored install response into a task. If the shared reference holds a
 * ModuleInstallResponse, a calls xp.m_2.g with it; otherwise it calls xp.m_2.f with an
 * ApiException built from Status.h.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicReference;

public final class ResponseTaskMapper implements xp.j_2 {
    public final AtomicReference responseRef;


    public ResponseTaskMapper(AtomicReference atomicReference) {
        this.responseRef = atomicReference;
    }

    @Override
    public final Task a(Object obj) {
        int flags = ModuleInstallService.FLAGS;
        // The reference is read when a runs, so a response stored later is not seen by an earlier
        // call.
        return this.responseRef.get() != null ? xp.m_2.g((ModuleInstallResponse) this.responseRef.get()) : xp.m_2.f(new ApiException(Status.h));
    }
}
