/*
 * Binder listener with one method taking a ModuleInstallStatusUpdate; deferInstall and
 * registerStatusListener write it into their parcels.
 */
package app.moduleinstall;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public interface StatusUpdateListener extends IInterface {
    void onStatusUpdate(ModuleInstallStatusUpdate moduleInstallStatusUpdate) throws RemoteException;
}
