/*
 * On accept, wraps the second argument in a DeferInstallCallback and calls deferInstall on the
 * client's service proxy with the stored request, sending transaction 2.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class DeferInstallExecutor implements po.m_2 {
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;

    public DeferInstallExecutor(ModuleInstallService moduleInstallService, ApiFeatureRequest apiFeatureRequest) {
        this.service = moduleInstallService;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        // A null is written in the listener slot; InstallRequestExecutor fills that slot with an
        // InstallStatusStub on the same transaction.
        DeferInstallCallback deferInstallCallback = new DeferInstallCallback(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).deferInstall(deferInstallCallback, this.request, null);
    }
}
