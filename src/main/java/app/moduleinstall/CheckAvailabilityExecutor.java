/*
 * Runs one availability check. accept wraps its second argument as the task source of a new
 * CheckAvailabilityCallback, then calls checkAvailability on the client's service proxy, which
 * sends the callback and stored request as transaction 3.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class CheckAvailabilityExecutor implements po.m_2 {
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;

    public CheckAvailabilityExecutor(ModuleInstallService moduleInstallService, ApiFeatureRequest apiFeatureRequest) {
        this.service = moduleInstallService;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // Both arguments are cast without checks, so any other types throw ClassCastException.
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        CheckAvailabilityCallback checkAvailabilityCallback = new CheckAvailabilityCallback(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).checkAvailability(checkAvailabilityCallback, this.request);
    }
}
