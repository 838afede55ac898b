/*
 * On accept, sends installModules, transaction 1, with the stored request and an
 * AvailabilityCallbackImpl. Its o1 forwards the reply, together with the task source taken from
 * the second argument, to po.r_2.d.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class InstallModulesExecutor implements po.m_2 {
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;

    public InstallModulesExecutor(ModuleInstallService moduleInstallService, ApiFeatureRequest apiFeatureRequest) {
        this.service = moduleInstallService;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // The first argument must be a ModuleInstallClient whose L() result is a
        // ModuleInstallServiceProxy, or a cast fails.
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        AvailabilityCallbackImpl availabilityCallbackImpl = new AvailabilityCallbackImpl(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).installModules(availabilityCallbackImpl, this.request);
    }
}
