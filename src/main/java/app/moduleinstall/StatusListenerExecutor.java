/*
 * On accept, wraps the second argument in a StatusListenerCallback and sends
 * registerStatusListener, transaction 6, with that callback and the stored InstallStatusStub as
 * the listener.
 */
package app.moduleinstall;

import android.os.RemoteException;

public final class StatusListenerExecutor implements po.m_2 {
    /**
     * Written as the StatusUpdateListener argument of the registration.
     */
    public final InstallStatusStub statusStub;

    public final ModuleInstallService service;

    public StatusListenerExecutor(ModuleInstallService moduleInstallService, InstallStatusStub installStatusStub) {
        this.service = moduleInstallService;
        this.statusStub = installStatusStub;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        ModuleInstallClient moduleInstallClient = (ModuleInstallClient) obj;
        StatusListenerCallback statusListenerCallback = new StatusListenerCallback(this.service, (xp.k_2) obj2);
        ((ModuleInstallServiceProxy) moduleInstallClient.L()).registerStatusListener(statusListenerCallback, this.statusStub);
    }
}
