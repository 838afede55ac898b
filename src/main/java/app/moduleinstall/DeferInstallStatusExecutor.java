/*
 * Sends deferInstall, transaction 2, with the stored request and a null listener, like
 * DeferInstallExecutor. The only difference is that a DeferInstallStatusCallback built around the
 * second accept argument receives the reply.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class DeferInstallStatusExecutor implements po.m_2 {
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;

    public DeferInstallStatusExecutor(ModuleInstallService moduleInstallService, ApiFeatureRequest apiFeatureRequest) {
        this.service = moduleInstallService;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        // The second argument is cast to xp.k_2 unchecked; any other type throws
        // ClassCastException here.
        DeferInstallStatusCallback deferInstallStatusCallback = new DeferInstallStatusCallback(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).deferInstall(deferInstallStatusCallback, this.request, null);
    }
}
