/*
 * On accept, wraps the second argument as the task source of a RequestStatusCallback. It sends
 * requestInstallStatus, transaction 4, with that callback in the IStatusCallback slot and the
 * stored request.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class RequestStatusExecutor implements po.m_2 {
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;

    public RequestStatusExecutor(ModuleInstallService moduleInstallService, ApiFeatureRequest apiFeatureRequest) {
        this.service = moduleInstallService;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        // The callback fills an IStatusCallback slot, so it must implement that type.
        RequestStatusCallback requestStatusCallback = new RequestStatusCallback(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).requestInstallStatus(requestStatusCallback, this.request);
    }
}
