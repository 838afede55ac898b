/*
 * Starts an install that reports progress. accept sends deferInstall, transaction 2, with the
 * stored request, an InstallResponseCallback and the InstallStatusStub as status listener. The
 * callback is built from the shared AtomicReference, the task source and the yo.a_2 callback.
 * Status updates reaching the stub's G1 are relayed through UpdateCallback.
 */
package app.moduleinstall;

import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.concurrent.atomic.AtomicReference;

public final class InstallRequestExecutor implements po.m_2 {
    public final yo.a_2 callback;
    public final InstallStatusStub stub;
    public final ApiFeatureRequest request;
    public final ModuleInstallService service;
    /**
     * Shared with the InstallResponseCallback; a ResponseTaskMapper over the same reference turns
     * what it holds into the task result.
     */
    public final AtomicReference responseRef;

    public InstallRequestExecutor(ModuleInstallService moduleInstallService, AtomicReference atomicReference, yo.a_2 listener, ApiFeatureRequest apiFeatureRequest, InstallStatusStub installStatusStub) {
        this.service = moduleInstallService;
        this.responseRef = atomicReference;
        this.callback = listener;
        this.request = apiFeatureRequest;
        this.stub = installStatusStub;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        InstallResponseCallback installResponseCallback = new InstallResponseCallback(this.service, this.responseRef, (xp.k_2) obj2, this.callback);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).deferInstall(installResponseCallback, this.request, this.stub);
    }
}
