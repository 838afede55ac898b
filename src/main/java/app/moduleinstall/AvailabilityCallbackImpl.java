/*
 * Relays an availability reply: o1 hands the status, the response and the task source fixed at
 * construction to po.r_2.d.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.internal.zaa;

import t.q0_2;

public final class AvailabilityCallbackImpl extends zaa {
    /**
     * Set once in the constructor and reused for every o1 call.
     */
    public final xp.k_2 taskSource;

    public AvailabilityCallbackImpl(ModuleInstallService moduleInstallService, xp.k_2 taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void o1(Status status, @q0_2 ModuleAvailabilityResponse moduleAvailabilityResponse) {
        po.r_2.d(status, moduleAvailabilityResponse, this.taskSource);
    }
}
